/*
 * A Shadowsocks profile: cipher method and password, plus an optional SIP003 plugin written as
 * "name;opt=value;...".
 */
package io.nekohasekai.sagernet.fmt.shadowsocks;

import io.nekohasekai.sagernet.fmt.AbstractBean;

public class ShadowsocksBean extends AbstractBean {

    private static final long serialVersionUID = 1L;

    public String method;
    public String password;
    public String plugin;

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        if (method == null || method.isEmpty()) method = "aes-256-gcm";
        if (password == null) password = "";
        if (plugin == null) plugin = "";
    }
}
