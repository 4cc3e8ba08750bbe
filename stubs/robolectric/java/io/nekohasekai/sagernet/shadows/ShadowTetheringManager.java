/*
 * Stand-in for the system's tethering service behind android.net.TetheringManager, which Robolectric
 * does not provide (its getTetheredIfaces would wait for a service that never connects). The host
 * tethers nothing, so no interface is tethered.
 */
package io.nekohasekai.sagernet.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.net.TetheringManager", isInAndroidSdk = false)
public class ShadowTetheringManager {

    @Implementation
    protected String[] getTetheredIfaces() {
        return new String[0];
    }
}
