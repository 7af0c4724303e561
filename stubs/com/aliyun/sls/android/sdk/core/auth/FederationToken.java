/*
 * Stand-in for the Aliyun log service Android SDK (com.aliyun.sls.android.sdk), which no registry
 * here serves: only the members that this SDK calls. A key pair, its STS token if any, and when it
 * expires.
 */
package com.aliyun.sls.android.sdk.core.auth;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class FederationToken {
    private final String tempAk;
    private final String tempSk;
    private final String securityToken;
    private long expiration;

    public FederationToken(String tempAk, String tempSk, String securityToken) {
        this.tempAk = tempAk;
        this.tempSk = tempSk;
        this.securityToken = securityToken;
    }

    public String getTempAk() {
        return tempAk;
    }

    public String getTempSk() {
        return tempSk;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    /**
     * Takes a GMT date such as "2026-12-12T20:00:00Z"; an unreadable one leaves the expiry at 0.
     */
    public void setExpirationInGMTFormat(String expirationInGMTFormat) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            expiration = format.parse(expirationInGMTFormat).getTime() / 1000;
        } catch (ParseException | NullPointerException e) {
            expiration = 0;
        }
    }

    /**
     * Seconds since the epoch.
     */
    public long getExpiration() {
        return expiration;
    }
}
