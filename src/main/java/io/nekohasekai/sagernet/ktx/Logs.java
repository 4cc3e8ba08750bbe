/*
 * Writes leveled log lines through Libcore.nekoLogPrintln, each prefixed with the level and a tag
 * taken from the calling class. Debug lines need a configured log level of at least 3, info at
 * least 2 and warning at least 1, while error lines are always written. The level is read from
 * DataStore on every call, so a changed setting applies to the very next line. The Throwable
 * variants append the full stack trace after a newline.
 */
package io.nekohasekai.sagernet.ktx;

import io.nekohasekai.sagernet.database.DataStore;

import kotlin.ExceptionsKt;
import kotlin.text.StringsKt;

import libcore.Libcore;

import org.jetbrains.annotations.NotNull;

public final class Logs {
   @NotNull
   public static final Logs INSTANCE = new Logs();

   private Logs() {
   }

   private static boolean enabled(int level) {
      boolean enabled;
      try {
         enabled = DataStore.INSTANCE.getLogLevel() >= level;
      } catch (Throwable e) {
         // Log by default when the configured level can't be read
         enabled = true;
      }
      return enabled;
   }

   private static String mkTag() {
      // The frame is picked at a fixed depth, so the tag names the right caller only when mkTag is
      // called directly from one of the public logging methods; adding another layer in between
      // shifts it to the wrong frame.
      StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
      String className = caller.getClassName();
      // Keeps the simple name after the last dot, so "a.b.MainActivity" gives "MainActivity"; a
      // name without dots is returned whole.
      return StringsKt.substringAfterLast(className, ".", className);
   }

   public static void d(@NotNull String message) {
      if (enabled(3)) {
         Libcore.nekoLogPrintln("[Debug] [" + mkTag() + "] " + message);
      }
   }

   public static void d(@NotNull String message, @NotNull Throwable throwable) {
      if (enabled(3)) {
         Libcore.nekoLogPrintln("[Debug] [" + mkTag() + "] " + message + '\n' + ExceptionsKt.stackTraceToString(throwable));
      }
   }

   /**
    * Error lines skip the level check and are printed even when the configured level is below 1.
    */
   public static void e(@NotNull String message) {
      Libcore.nekoLogPrintln("[Error] [" + mkTag() + "] " + message);
   }

   public static void e(@NotNull String message, @NotNull Throwable throwable) {
      Libcore.nekoLogPrintln("[Error] [" + mkTag() + "] " + message + '\n' + ExceptionsKt.stackTraceToString(throwable));
   }

   public static void e(@NotNull Throwable throwable) {
      Libcore.nekoLogPrintln("[Error] [" + mkTag() + "] " + ExceptionsKt.stackTraceToString(throwable));
   }

   public static void i(@NotNull String message) {
      if (enabled(2)) {
         Libcore.nekoLogPrintln("[Info] [" + mkTag() + "] " + message);
      }
   }

   public static void i(@NotNull String message, @NotNull Throwable throwable) {
      if (enabled(2)) {
         Libcore.nekoLogPrintln("[Info] [" + mkTag() + "] " + message + '\n' + ExceptionsKt.stackTraceToString(throwable));
      }
   }

   public static void w(@NotNull String message) {
      if (enabled(1)) {
         Libcore.nekoLogPrintln("[Warning] [" + mkTag() + "] " + message);
      }
   }

   public static void w(@NotNull String message, @NotNull Throwable throwable) {
      if (enabled(1)) {
         Libcore.nekoLogPrintln("[Warning] [" + mkTag() + "] " + message + '\n' + ExceptionsKt.stackTraceToString(throwable));
      }
   }

   public static void w(@NotNull Throwable throwable) {
      if (enabled(1)) {
         Libcore.nekoLogPrintln("[Warning] [" + mkTag() + "] " + ExceptionsKt.stackTraceToString(throwable));
      }
   }
}
