/*
 * A SOCKS profile: protocol version (4, 4a or 5, kept as 0, 1, 2) and optional credentials.
 */
package io.nekohasekai.sagernet.fmt.socks;

import io.nekohasekai.sagernet.fmt.AbstractBean;

public class SOCKSBean extends AbstractBean {

    private static final long serialVersionUID = 1L;

    public static final int PROTOCOL_SOCKS4 = 0;
    public static final int PROTOCOL_SOCKS4A = 1;
    public static final int PROTOCOL_SOCKS5 = 2;

    public Integer protocol;
    public String username;
    public String password;

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        if (protocol == null) protocol = PROTOCOL_SOCKS5;
        if (username == null) username = "";
        if (password == null) password = "";
    }
}
