/*
 * A WireGuard profile: the local interface addresses (one per line), keys, MTU and reserved bytes.
 * The AmneziaWG junk settings (jc, jmin, jmax, s1, s2, h1..h4) stay 0 for plain WireGuard; any
 * non-zero one makes it an AmneziaWG profile.
 */
package io.nekohasekai.sagernet.fmt.wireguard;

import io.nekohasekai.sagernet.fmt.AbstractBean;

public class WireGuardBean extends AbstractBean {

    private static final long serialVersionUID = 1L;

    public String localAddress;
    public String privateKey;
    public String peerPublicKey;
    public String peerPreSharedKey;
    public Integer mtu;
    public String reserved;
    public Integer jc;
    public Integer jmin;
    public Integer jmax;
    public Integer s1;
    public Integer s2;
    public Long h1;
    public Long h2;
    public Long h3;
    public Long h4;

    public boolean isAwg() {
        return jc != 0 || jmin != 0 || jmax != 0 || s1 != 0 || s2 != 0 || h1 != 0 || h2 != 0 || h3 != 0 || h4 != 0;
    }

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        if (localAddress == null) localAddress = "";
        if (privateKey == null) privateKey = "";
        if (peerPublicKey == null) peerPublicKey = "";
        if (peerPreSharedKey == null) peerPreSharedKey = "";
        if (mtu == null) mtu = 1420;
        if (reserved == null) reserved = "";
        if (jc == null) jc = 0;
        if (jmin == null) jmin = 0;
        if (jmax == null) jmax = 0;
        if (s1 == null) s1 = 0;
        if (s2 == null) s2 = 0;
        if (h1 == null) h1 = 0L;
        if (h2 == null) h2 = 0L;
        if (h3 == null) h3 = 0L;
        if (h4 == null) h4 = 0L;
    }
}
