/*
 * Stand-in for the Aliyun log service Android SDK (com.aliyun.sls.android.sdk), which no registry
 * here serves: only the members that this SDK calls. A temporary key pair with its STS token.
 */
package com.aliyun.sls.android.sdk.core.auth;

public class StsTokenCredentialProvider extends CredentialProvider {

    public StsTokenCredentialProvider(String accessKeyId, String accessKeySecret, String securityToken) {
        super(accessKeyId, accessKeySecret, securityToken);
    }
}
