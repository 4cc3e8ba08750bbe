/*
 * Stand-in for the native side of libcore.StringBox: the boxed string is kept in this shadow.
 */
package io.nekohasekai.sagernet.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import libcore.StringBox;

@Implements(value = StringBox.class, isInAndroidSdk = false)
public class ShadowStringBox {

    private String value;

    @Implementation
    protected String getValue() {
        return value;
    }

    @Implementation
    protected void setValue(String v) {
        value = v;
    }
}
