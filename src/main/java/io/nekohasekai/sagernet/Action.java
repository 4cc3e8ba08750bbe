/*
 * Collects fixed intent action names, each a fully qualified string, plus one extra key; every
 * value is a compile-time constant, so code that references them gets the literal copied in, and a
 * change here needs those callers rebuilt.
 */
package io.nekohasekai.sagernet;

import androidx.annotation.NonNull;

public final class Action {

    /**
     * Sole instance; the private constructor below stops any other from being made, though all the
     * members are static.
     */
    public static final Action INSTANCE = new Action();
    private Action() {
    }

    @NonNull
    public static final String SERVICE  = "io.nekohasekai.sagernet.SERVICE";
    @NonNull
    public static final String CLOSE  = "io.nekohasekai.sagernet.CLOSE";
    @NonNull
    public static final String RELOAD  = "io.nekohasekai.sagernet.RELOAD";
    @NonNull
    public static final String RESTART  = "io.nekohasekai.sagernet.RESTART";
    @NonNull
    public static final String SWITCH_PROFILE  = "io.nekohasekai.sagernet.SWITCH_PROFILE";
    @NonNull
    public static final String SWITCH_NEXT  = "io.nekohasekai.sagernet.SWITCH_NEXT";
    @NonNull
    public static final String SWITCH_PREVIOUS  = "io.nekohasekai.sagernet.SWITCH_PREVIOUS";
    @NonNull
    public static final String REFRESH_NOTIFICATION  = "io.nekohasekai.sagernet.REFRESH_NOTIFICATION";
    @NonNull
    public static final String SMART_RESUME = "com.ownbox.app.SMART_RESUME";
    @NonNull
    public static final String REFRESH_SMART_AUTO_STOP = "com.ownbox.app.REFRESH_SMART_AUTO_STOP";
    @NonNull
    public static final String RESET_UPSTREAM_CONNECTIONS = "com.ownbox.app.RESET_UPSTREAM_CONNECTIONS";
    @NonNull
    public static final String SWITCH_PERFORMANCE_MODE = "com.ownbox.app.SWITCH_PERFORMANCE_MODE";

    /**
     * Key for a profile id extra; unlike the action names above, it has no package prefix.
     */
    @NonNull
    public static final String EXTRA_PROFILE_ID = "profile_id";
}
