/*
 * Stand-in for the Aliyun log service Android SDK (com.aliyun.sls.android.sdk), which no registry
 * here serves: only the members that this SDK calls. Posts a log group as JSON over HTTP to the
 * endpoint, signed with the credentials' secret, on worker threads with the configuration's
 * timeouts and retries.
 */
package com.aliyun.sls.android.sdk;

import android.content.Context;

import com.aliyun.sls.android.sdk.core.auth.CredentialProvider;
import com.aliyun.sls.android.sdk.core.auth.FederationToken;
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.aliyun.sls.android.sdk.result.PostLogResult;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class LOGClient {
    private final String endpoint;
    private final CredentialProvider credentialProvider;
    private final ClientConfiguration configuration;
    private final ThreadPoolExecutor executor;

    public LOGClient(Context context, String endpoint, CredentialProvider credentialProvider, ClientConfiguration configuration) {
        this.endpoint = endpoint.contains("://") ? endpoint : "http://" + endpoint;
        this.credentialProvider = credentialProvider;
        this.configuration = configuration;
        this.executor = new ThreadPoolExecutor(configuration.maxConcurrentRequest, configuration.maxConcurrentRequest,
                30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        this.executor.allowCoreThreadTimeOut(true);
    }

    /**
     * The request's logs are read before this returns, so the caller may reuse the group.
     */
    public void asyncPostLog(final PostLogRequest request, final CompletedCallback<PostLogRequest, PostLogResult> callback) {
        final byte[] body = request.logGroup.LogToJsonString().getBytes(StandardCharsets.UTF_8);
        executor.execute(() -> {
            LogException failure = null;
            for (int attempt = 0; attempt <= configuration.maxErrorRetry; attempt++) {
                try {
                    int code = post(request, body);
                    if (code == 200) {
                        callback.onSuccess(request, new PostLogResult());
                        return;
                    }
                    failure = new LogException(code, "the log service answered " + code);
                    if (code < 500) {
                        break;
                    }
                } catch (IOException e) {
                    failure = new LogException(0, e.toString());
                }
            }
            callback.onFailure(request, failure);
        });
    }

    private int post(PostLogRequest request, byte[] body) throws IOException {
        FederationToken token = credentialProvider.getFederationToken();
        URL url = new URL(endpoint + "/logstores/" + request.logStoreName + "/shards/lb");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(configuration.connectionTimeout);
            connection.setReadTimeout(configuration.socketTimeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("x-log-project", request.project);
            // In this stub the signature is an HMAC-SHA1 of the body alone. The log service's own
            // signing covers a canonical string of the method, headers and resource.
            connection.setRequestProperty("Authorization", "LOG " + token.getTempAk() + ":" + sign(token.getTempSk(), body));
            if (token.getSecurityToken() != null) {
                connection.setRequestProperty("x-acs-security-token", token.getSecurityToken());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Base64 of the body's HMAC-SHA1 under the secret, which the service checks.
     */
    public static String sign(String secret, byte[] body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(body));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
