/*
 * Three shortcut modes, with one EnumEntries list built once from values() and handed out by
 * getEntries().
 */
package io.nekohasekai.sagernet;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ShortcutMode {
  TOGGLE,
  ENABLE,
  DISABLE;

  private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

  public static EnumEntries getEntries() {
    return $ENTRIES;
  }
}
