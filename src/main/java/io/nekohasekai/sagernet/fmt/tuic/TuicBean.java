/*
 * A TUIC (v5) profile: uuid and password, congestion control, UDP relay mode and TLS options.
 */
package io.nekohasekai.sagernet.fmt.tuic;

import io.nekohasekai.sagernet.fmt.AbstractBean;

public class TuicBean extends AbstractBean {

    private static final long serialVersionUID = 1L;

    public String uuid;
    public String token;
    public String congestionController;
    public String udpRelayMode;
    public String sni;
    public String alpn;
    public Boolean allowInsecure;

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        if (uuid == null) uuid = "";
        if (token == null) token = "";
        if (congestionController == null || congestionController.isEmpty()) congestionController = "cubic";
        if (udpRelayMode == null || udpRelayMode.isEmpty()) udpRelayMode = "native";
        if (sni == null) sni = "";
        if (alpn == null) alpn = "";
        if (allowInsecure == null) allowInsecure = false;
    }
}
