/*
 * The subscription of a subscription group: its link, update settings and the traffic and expiry
 * figures the provider last reported (bytes, expiry and last update in epoch seconds; null while
 * unknown), and the group's own User-Agent (kept when the global one is applied to every
 * subscription while lockUserAgent is set). Stored inside ProxyGroup by Java serialization.
 */
package io.nekohasekai.sagernet.database;

import java.io.Serializable;

public class SubscriptionBean implements Serializable {

    private static final long serialVersionUID = 1L;

    public String link;
    public Boolean autoUpdate;
    public Integer lastUpdated;
    public String subscriptionUserinfo;
    public Long bytesUsed;
    public Long bytesRemaining;
    public Integer expiryDate;
    public Boolean deduplication;
    public String customUserAgent;
    public Boolean lockUserAgent;

    public SubscriptionBean() {
    }
}
