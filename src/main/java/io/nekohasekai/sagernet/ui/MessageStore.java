/*
 * Shows snackbar messages on whichever activity was last registered with setCurrentActivity,
 * holding that activity weakly. Each new message first dismisses the one still tracked. It then
 * prefers the activity's themed snackbar when the activity is a ThemedActivity, and otherwise
 * falls back to a plain long snackbar on the content view. The overloads that take an activity use
 * it only to resolve strings; the message always goes to the registered activity.
 */
package io.nekohasekai.sagernet.ui;

import android.app.Activity;

import com.google.android.material.snackbar.Snackbar;

import io.nekohasekai.sagernet.ktx.Logs;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MessageStore {
   @Nullable
   private static WeakReference<Activity> currentActivity;
   @NotNull
   public static final MessageStore INSTANCE = new MessageStore();
   @Nullable
   private static Snackbar snackbar;

   private MessageStore() {
   }

   @Nullable
   public final Activity getCurrentActivity() {
      WeakReference<Activity> reference = currentActivity;
      return reference != null ? reference.get() : null;
   }

   public final void setCurrentActivity(@Nullable Activity activity) {
      // Passing null still stores a reference whose get returns null, so later messages are
      // skipped.
      currentActivity = new WeakReference<>(activity);
   }

   public final void showMessage(@NotNull String message) {
      Activity activity = INSTANCE.getCurrentActivity();
      if (activity != null) {
         try {
            Snackbar previous = snackbar;
            if (previous != null) {
               previous.dismiss();
            }

            Snackbar next = null;
            if (activity instanceof ThemedActivity) {
               try {
                  next = ((ThemedActivity) activity).snackbar(message);
               } catch (Throwable e) {
                  next = null;
               }
            }

            // Fall back to a plain snackbar on the content view
            if (next == null) {
               next = Snackbar.make(activity.getWindow().getDecorView().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
            }

            snackbar = next;
            next.show();
         } catch (Exception e) {
            Logs.INSTANCE.w("Failed to show snackbar", e);
         }
      }
   }

   public static void showMessage(@NotNull Activity activity, int resId) {
      INSTANCE.showMessage(activity.getString(resId));
   }

   public static void showMessage(@NotNull Activity activity, @NotNull String message) {
      INSTANCE.showMessage(message);
   }

   public static void showMessage(@NotNull Activity activity, int resId, @NotNull Object... formatArgs) {
      String message = activity.getString(resId, Arrays.copyOf(formatArgs, formatArgs.length));
      INSTANCE.showMessage(message);
   }
}
