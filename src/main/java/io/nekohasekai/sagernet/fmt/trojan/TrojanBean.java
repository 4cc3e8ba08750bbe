/*
 * A Trojan profile: a password over a V2Ray-style transport, with TLS on by default.
 */
package io.nekohasekai.sagernet.fmt.trojan;

import io.nekohasekai.sagernet.fmt.v2ray.StandardV2RayBean;

public class TrojanBean extends StandardV2RayBean {

    private static final long serialVersionUID = 1L;

    public String password;

    @Override
    public void initializeDefaultValues() {
        if (security == null || security.isEmpty()) security = "tls";
        super.initializeDefaultValues();
        if (password == null) password = "";
    }
}
