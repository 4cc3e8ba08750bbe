/*
 * Fields shared by V2Ray-style protocols: the transport (type: tcp, ws, grpc, http, httpupgrade,
 * xhttp, splithttp) with its host and path, and the security layer (none, tls, reality) with its
 * TLS and REALITY options.
 */
package io.nekohasekai.sagernet.fmt.v2ray;

import io.nekohasekai.sagernet.fmt.AbstractBean;

public abstract class StandardV2RayBean extends AbstractBean {

    private static final long serialVersionUID = 1L;

    public String uuid;
    public String type;
    public String host;
    public String path;
    public String xhttpMode;
    public String security;
    public String sni;
    public String alpn;
    public String utlsFingerprint;
    public Boolean allowInsecure;
    public String realityPubKey;
    public String realityShortId;

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        if (uuid == null) uuid = "";
        if (type == null || type.isEmpty()) type = "tcp";
        if (host == null) host = "";
        if (path == null) path = "";
        if (security == null || security.isEmpty()) security = "none";
        if (sni == null) sni = "";
        if (alpn == null) alpn = "";
        if (utlsFingerprint == null) utlsFingerprint = "";
        if (allowInsecure == null) allowInsecure = false;
        if (realityPubKey == null) realityPubKey = "";
        if (realityShortId == null) realityShortId = "";
    }
}
