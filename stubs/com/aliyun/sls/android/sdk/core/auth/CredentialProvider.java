/*
 * Stand-in for the Aliyun log service Android SDK (com.aliyun.sls.android.sdk), which no registry
 * here serves: only the members that this SDK calls. What LOGClient signs its posts with.
 */
package com.aliyun.sls.android.sdk.core.auth;

public abstract class CredentialProvider {
    private final FederationToken federationToken;

    CredentialProvider(String accessKeyId, String accessKeySecret, String securityToken) {
        federationToken = new FederationToken(accessKeyId, accessKeySecret, securityToken);
    }

    public FederationToken getFederationToken() {
        return federationToken;
    }
}
