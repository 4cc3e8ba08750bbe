/*
 * Mutable holder for one connection's TLS options: server name, ALPN, certificate material, client
 * certificate and key, uTLS fingerprint, REALITY key and short ID, and ECH settings. Each field
 * has one plain getter and setter with no validation or cross-field logic, so any rule linking
 * fields must be kept by callers. Strings start as empty strings and booleans as false, so a fresh
 * instance reads as no options set without null checks.
 */
package io.nekohasekai.sagernet.fmt;

final class SingBoxTLSFields {
    /**
     * The three flags default to false until a setter changes them.
     */
    private boolean allowInsecure;
    private boolean disableSNI;
    private boolean enableECH;
    /**
     * String fields start empty rather than null; a getter returns null only after a setter has
     * been called with null.
     */
    private String sni = "";
    private String alpn = "";
    private String certificates = "";
    private String certificateSha256 = "";
    private String clientCertificate = "";
    private String clientKey = "";
    private String utlsFingerprint = "";
    private String realityPubKey = "";
    private String realityShortId = "";
    private String echConfig = "";
    private String echQueryServerName = "";

    /**
     * Leaves every field at its default, so callers fill the object through setters in any order.
     */
    public SingBoxTLSFields() {
    }

    /**
     * Getters return the stored value unchanged; nothing is derived or computed on read.
     */
    public final boolean getAllowInsecure() {
        return this.allowInsecure;
    }

    public final String getAlpn() {
        return this.alpn;
    }

    public final String getCertificateSha256() {
        return this.certificateSha256;
    }

    public final String getCertificates() {
        return this.certificates;
    }

    public final String getClientCertificate() {
        return this.clientCertificate;
    }

    public final String getClientKey() {
        return this.clientKey;
    }

    public final boolean getDisableSNI() {
        return this.disableSNI;
    }

    public final String getEchConfig() {
        return this.echConfig;
    }

    public final String getEchQueryServerName() {
        return this.echQueryServerName;
    }

    public final boolean getEnableECH() {
        return this.enableECH;
    }

    public final String getRealityPubKey() {
        return this.realityPubKey;
    }

    public final String getRealityShortId() {
        return this.realityShortId;
    }

    public final String getSni() {
        return this.sni;
    }

    public final String getUtlsFingerprint() {
        return this.utlsFingerprint;
    }

    /**
     * Setters overwrite the field directly, with no validation, trimming or check against other
     * fields.
     */
    public final void setAllowInsecure(final boolean allowInsecure) {
        this.allowInsecure = allowInsecure;
    }

    public final void setAlpn(final String alpn) {
        this.alpn = alpn;
    }

    public final void setCertificateSha256(final String certificateSha256) {
        this.certificateSha256 = certificateSha256;
    }

    public final void setCertificates(final String certificates) {
        this.certificates = certificates;
    }

    public final void setClientCertificate(final String clientCertificate) {
        this.clientCertificate = clientCertificate;
    }

    public final void setClientKey(final String clientKey) {
        this.clientKey = clientKey;
    }

    public final void setDisableSNI(final boolean disableSNI) {
        this.disableSNI = disableSNI;
    }

    /**
     * echConfig and enableECH are stored independently; setting one never changes the other.
     */
    public final void setEchConfig(final String echConfig) {
        this.echConfig = echConfig;
    }

    public final void setEchQueryServerName(final String echQueryServerName) {
        this.echQueryServerName = echQueryServerName;
    }

    public final void setEnableECH(final boolean enableECH) {
        this.enableECH = enableECH;
    }

    /**
     * realityPubKey and realityShortId are likewise independent of each other and of the flags.
     */
    public final void setRealityPubKey(final String realityPubKey) {
        this.realityPubKey = realityPubKey;
    }

    public final void setRealityShortId(final String realityShortId) {
        this.realityShortId = realityShortId;
    }

    public final void setSni(final String sni) {
        this.sni = sni;
    }

    /**
     * The fingerprint is stored as given; an empty string stays empty rather than being replaced
     * by a default.
     */
    public final void setUtlsFingerprint(final String utlsFingerprint) {
        this.utlsFingerprint = utlsFingerprint;
    }
}
