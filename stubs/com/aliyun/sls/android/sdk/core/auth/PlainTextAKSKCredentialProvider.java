/*
 * Stand-in for the Aliyun log service Android SDK (com.aliyun.sls.android.sdk), which no registry
 * here serves: only the members that this SDK calls. A fixed access key pair.
 */
package com.aliyun.sls.android.sdk.core.auth;

public class PlainTextAKSKCredentialProvider extends CredentialProvider {

    public PlainTextAKSKCredentialProvider(String accessKeyId, String accessKeySecret) {
        super(accessKeyId, accessKeySecret, null);
    }
}
