/*
 * Stand-in for the pay server, which can't be had here: a small HTTP server on 127.0.0.1, compiled
 * with the tests and started by them and by the example. It answers the order query
 * (cn.uc.paysdk.order.query) with the status it holds for the order: unpaid (00) unless a test set
 * another with setOrderStatus. A request without trade_id, or for another service, fails.
 */
package payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PayServerStub {

    private final Map<String, String> orderStatus = new ConcurrentHashMap<>();
    private volatile JSONObject lastParams;
    private HttpServer server;

    /** Starts on a free port and returns the address to put in SdkConfig.serverUrl. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public void setOrderStatus(String tradeId, String status) {
        orderStatus.put(tradeId, status);
    }

    /** The params of the last request received. */
    public JSONObject lastParams() {
        return lastParams;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject params = request.getJSONObject("params");
            lastParams = params;
            String tradeId = params.optString("trade_id");
            if (!"cn.uc.paysdk.order.query".equals(request.optString("service"))) {
                answer.put("code", 1).put("message", "unknown service");
            } else if (tradeId.isEmpty()) {
                answer.put("code", 2).put("message", "trade_id missing");
            } else {
                JSONObject data = new JSONObject().put("trade_id", tradeId)
                        .put("order_status", orderStatus.getOrDefault(tradeId, "00"));
                answer.put("code", 0).put("message", "ok").put("data", data);
            }
        } catch (Exception e) {
            answer = new JSONObject(Map.of("code", 3, "message", "bad request"));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
