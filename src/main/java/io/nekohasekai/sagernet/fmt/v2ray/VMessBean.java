/*
 * A VMess profile, or a VLESS one when alterId is -1 (VLESS has no alterId). encryption is the
 * VMess cipher ("auto" by default) or VLESS's "none"; flow is VLESS's flow control.
 */
package io.nekohasekai.sagernet.fmt.v2ray;

public class VMessBean extends StandardV2RayBean {

    private static final long serialVersionUID = 1L;

    public Integer alterId;
    public String encryption;
    public String flow;

    public boolean isVLESS() {
        return alterId != null && alterId == -1;
    }

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        if (alterId == null) alterId = 0;
        if (encryption == null || encryption.isEmpty()) encryption = isVLESS() ? "none" : "auto";
        if (flow == null) flow = "";
    }
}
