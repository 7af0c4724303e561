/*
 * Stand-in for the remote log service that LOGClient posts to: a small HTTP server on a loopback
 * port. It takes the posts of the credentials that it was given, checking the signature and STS
 * token, answers 401 to any other, and keeps and prints the logs that it accepts. Tests and the
 * example start it and point a channel's endpoint at getEndpoint().
 */
package logservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.sls.android.sdk.LOGClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class LogService {
    private final HttpServer server;
    /**
     * Access key id to its secret and STS token (null for a plain key pair).
     */
    private final Map<String, String[]> credentials = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> logs = new ArrayList<>();

    public LogService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getEndpoint() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void allow(String accessKeyId, String accessKeySecret, String securityToken) {
        credentials.put(accessKeyId, new String[]{accessKeySecret, securityToken});
    }

    /**
     * Waits until at least count logs have come, or the timeout has passed, and returns them all.
     */
    public synchronized List<Map<String, Object>> awaitLogs(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (logs.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return new ArrayList<>(logs);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String[] keyAndSignature = authorization == null ? new String[0] : authorization.replaceFirst("^LOG ", "").split(":", 2);
        String[] credential = keyAndSignature.length == 2 ? credentials.get(keyAndSignature[0]) : null;
        int code = 401;
        // The signature is checked over the body alone, with LOGClient.sign; the Log Service signs
        // the verb, Content-MD5, Content-Type, date, x-log headers and resource instead.
        if (credential != null && LOGClient.sign(credential[0], body).equals(keyAndSignature[1])
                && Objects.equals(credential[1], exchange.getRequestHeaders().getFirst("x-acs-security-token"))) {
            String where = exchange.getRequestHeaders().getFirst("x-log-project") + exchange.getRequestURI().getPath();
            synchronized (this) {
                for (Object log : JSON.parseObject(new String(body, "UTF-8")).getJSONArray("__logs__")) {
                    System.out.println("[log service] " + where + " " + log);
                    logs.add((JSONObject) log);
                }
                notifyAll();
            }
            code = 200;
        }
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }
}
