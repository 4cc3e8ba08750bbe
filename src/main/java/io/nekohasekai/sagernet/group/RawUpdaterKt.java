/*
 * Reads a loosely typed value as a boolean: Booleans pass through, numbers count as true when
 * nonzero, and anything else is true only when its trimmed, lowercased text is "true", "1" or
 * "yes".
 */
package io.nekohasekai.sagernet.group;

import java.util.Locale;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

public final class RawUpdaterKt {
   public static final boolean parseYamlBool(Object value) {
      boolean result;
      if (value instanceof Boolean) {
         result = (Boolean)value;
      } else if (value instanceof Number) {
         // intValue truncates, so 0.5 reads as false.
         result = ((Number)value).intValue() != 0;
      } else {
         Set<String> truthy = ArraysKt.toSet(new String[]{"true", "1", "yes"});
         String text = value != null ? value.toString() : null;
         String normalized;
         if (text != null) {
            normalized = StringsKt.trim(text).toString().toLowerCase(Locale.ROOT);
         } else {
            normalized = null;
         }
         // A null value gives a null key, which the set never contains, so null reads as false.
         result = truthy.contains(normalized);
      }

      return result;
   }
}
