/*
 * A Hysteria profile, version 1 or 2: the auth payload, the obfuscation password (salamander for
 * version 2), TLS server name and ALPN, and the bandwidth hints in Mbps (0 = unset).
 */
package io.nekohasekai.sagernet.fmt.hysteria;

import io.nekohasekai.sagernet.fmt.AbstractBean;

public class HysteriaBean extends AbstractBean {

    private static final long serialVersionUID = 1L;

    public Integer protocolVersion;
    public String authPayload;
    public String obfuscation;
    public String sni;
    public String alpn;
    public Boolean allowInsecure;
    public Integer uploadMbps;
    public Integer downloadMbps;

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        if (protocolVersion == null) protocolVersion = 2;
        if (authPayload == null) authPayload = "";
        if (obfuscation == null) obfuscation = "";
        if (sni == null) sni = "";
        if (alpn == null) alpn = "";
        if (allowInsecure == null) allowInsecure = false;
        if (uploadMbps == null) uploadMbps = 0;
        if (downloadMbps == null) downloadMbps = 0;
    }
}
