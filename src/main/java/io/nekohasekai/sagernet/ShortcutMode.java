/*
 * Three shortcut modes, with one EnumEntries list built once from values() and handed out by
 * getEntries().
 */
package io.nekohasekai.sagernet;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

public enum ShortcutMode {
  TOGGLE,
  ENABLE,
  DISABLE;

  private static final EnumEntries $ENTRIES = new EnumEntriesList(values());

  public static EnumEntries getEntries() {
    return $ENTRIES;
  }
}
