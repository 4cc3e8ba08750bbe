/*
 * An HTTP proxy profile with optional credentials; security "tls" makes it HTTPS.
 */
package io.nekohasekai.sagernet.fmt.http;

import io.nekohasekai.sagernet.fmt.v2ray.StandardV2RayBean;

public class HttpBean extends StandardV2RayBean {

    private static final long serialVersionUID = 1L;

    public String username;
    public String password;

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        if (username == null) username = "";
        if (password == null) password = "";
    }
}
