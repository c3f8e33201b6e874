/*
 * Stand-in for the outside servers the service centre calls, on one HTTP server at 127.0.0.1:
 * - an AI model endpoint (any path): a JSON body with "text" gets the text upper-cased and the
 *   credential that came with the request; with "stream": true, one "data: WORD" line a word, then
 *   "data: [DONE]". Any other body gets 400.
 * - the access token endpoint (TOKEN_PATH) that aicc.baidu.token.url points at.
 * - the cloud service centre API under /kapi/v2/aicc/: service/sync, service/async, query/batch.
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class EndpointServer implements AutoCloseable {
    public static final String TOKEN_PATH = "/oauth/2.0/token";
    private static final String[] CREDENTIAL_HEADERS = { "Authorization", "api-key", "OpenApiAuth", "openApiSign",
            "signatureNonce", "timestamp", "signature" };

    private final HttpServer server;
    private final AtomicInteger tokenCount = new AtomicInteger();
    private final AtomicLong cloudIds = new AtomicLong(System.currentTimeMillis() << 20);
    private final Map<Long, String> cloudResults = new ConcurrentHashMap<>();

    /**
     * Starts serving at once; port 0 takes a free port.
     */
    public EndpointServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "endpoint-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = read(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            if (TOKEN_PATH.equals(path)) {
                token(exchange, body);
            } else if (path.startsWith("/kapi/v2/aicc/")) {
                cloud(exchange, path, body);
            } else {
                model(exchange, body);
            }
        } finally {
            exchange.close();
        }
    }

    private void model(HttpExchange exchange, String body) throws IOException {
        JSONObject request = parse(body);
        if (request == null || request.getString("text") == null) {
            send(exchange, 400, "text/plain", "a JSON body with \"text\" is wanted");
        } else if (request.getBooleanValue("stream")) {
            // Each word goes out as one "data:" line ending in a single newline, and all lines are
            // sent in one response of known length rather than over time. A server following the
            // event-stream format ends each event with a blank line.
            StringBuilder lines = new StringBuilder();
            for (String word : request.getString("text").trim().split("\\s+")) {
                lines.append("data: ").append(word.toUpperCase()).append('\n');
            }
            send(exchange, 200, "text/event-stream", lines.append("data: [DONE]\n").toString());
        } else {
            JSONObject credential = new JSONObject();
            for (String name : CREDENTIAL_HEADERS) {
                if (exchange.getRequestHeaders().containsKey(name)) {
                    credential.put(name, exchange.getRequestHeaders().getFirst(name));
                }
            }
            String accessToken = form(exchange.getRequestURI().getRawQuery()).get("access_token");
            if (accessToken != null) {
                credential.put("access_token", accessToken);
            }
            send(exchange, 200, "application/json", answer(request, credential));
        }
    }

    /**
     * Each token is computed from the client id and secret and numbered, so a second fetch gives
     * another token.
     */
    private void token(HttpExchange exchange, String body) throws IOException {
        // Only client_id and client_secret are read from the form body, and grant_type is not
        // checked. An OAuth 2.0 token endpoint, by contrast, answers a request without a supported
        // grant_type with an error.
        Map<String, String> params = form(body);
        String clientId = params.get("client_id");
        String secret = params.get("client_secret");
        JSONObject answer = new JSONObject();
        if (clientId == null || clientId.isEmpty() || secret == null || secret.isEmpty()) {
            answer.put("error", "invalid_client");
            answer.put("error_description", "client_id and client_secret are wanted");
            send(exchange, 401, "application/json", answer.toJSONString());
            return;
        }
        String seed = clientId + ":" + secret;
        answer.put("access_token", UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)) + "."
                + tokenCount.incrementAndGet());
        answer.put("expires_in", 2592000);
        send(exchange, 200, "application/json", answer.toJSONString());
    }

    private void cloud(HttpExchange exchange, String path, String body) throws IOException {
        JSONObject answer = new JSONObject();
        if (!exchange.getRequestHeaders().containsKey("signature")
                || !exchange.getRequestHeaders().containsKey("timestamp")
                || !exchange.getRequestHeaders().containsKey("signatureNonce")) {
            answer.put("errorCode", "401");
            answer.put("message", "the request is not signed");
        } else if (path.endsWith("/query/batch")) {
            JSONArray data = new JSONArray();
            for (Object id : JSON.parseArray(body)) {
                String result = cloudResults.get(((Number) id).longValue());
                if (result != null) {
                    data.add(taskResult(((Number) id).longValue(), "success", result));
                }
            }
            answer.put("errorCode", "0");
            answer.put("data", data);
        } else {
            JSONObject request = parse(body);
            JSONObject params = request == null ? null : parse(request.getString("serviceParams"));
            if (params == null || params.getString("text") == null) {
                answer.put("errorCode", "400");
                answer.put("message", "serviceParams must be a JSON object with \"text\"");
            } else {
                long id = cloudIds.incrementAndGet();
                String result = answer(params, new JSONObject());
                boolean async = path.endsWith("/service/async");
                if (async) {
                    cloudResults.put(id, result);
                }
                answer.put("errorCode", "0");
                answer.put("data", taskResult(id, async ? "create" : "success", async ? null : result));
            }
        }
        send(exchange, 200, "application/json", answer.toJSONString());
    }

    private static String answer(JSONObject request, JSONObject credential) {
        JSONObject answer = new JSONObject();
        answer.put("result", request.getString("text").toUpperCase());
        answer.put("credential", credential);
        return answer.toJSONString();
    }

    private static JSONObject taskResult(long id, String status, String result) {
        JSONObject taskResult = new JSONObject();
        taskResult.put("id", id);
        taskResult.put("status", status);
        taskResult.put("result", result);
        taskResult.put("errCode", "0");
        return taskResult;
    }

    private static JSONObject parse(String text) {
        try {
            return text == null ? null : JSON.parseObject(text);
        } catch (JSONException | ClassCastException e) {
            return null;
        }
    }

    private static Map<String, String> form(String encoded) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
