/*
 * Holds fixed integer codes for the TUN implementation choices as constants on a singleton whose
 * private constructor blocks other instances.
 */
package io.nekohasekai.sagernet;

public final class TunImplementation {
  public static final TunImplementation INSTANCE = new TunImplementation();

  public static final int GVISOR = 0;

  public static final int SYSTEM = 1;

  public static final int MIXED = 2;

  public static final int SING_TUN = 3;

  private TunImplementation() {}
}
