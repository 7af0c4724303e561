package logging.remote;

import androidx.annotation.Keep;

/**
 * The STS token that the app's StsTokenProvider hands back; Expiration is a GMT date such as
 * "2026-12-12T20:00:00Z".
 */
public @Keep
class StsLogTokenBean {
    /**
     * The tests treat any value but 200 as a failed token.
     */
    public int StatusCode;
    public String AccessKeyId;
    public String AccessKeySecret;
    public String SecurityToken;
    public String Expiration;
}
