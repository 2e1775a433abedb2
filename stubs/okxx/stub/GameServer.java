/*
 * Stand-in for the game's server, which can't be had here. It listens on 127.0.0.1 at the port of
 * the manifest's OK_SERVER_URL, takes the SDK's form posts, prints each one, keeps them, the
 * sessions and the accounts in memory, and answers JSON: {"code":0,...}, else a code and a msg.
 * It is also the sign-in stand-in, which reports every account as real-name verified, and the
 * billing stand-in, which answers unpaid.
 */
package okxx.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GameServer {

    private final Map<String, List<Map<String, String>>> received = new HashMap<>();
    private final Map<String, String> accounts = new HashMap<>();
    private final Set<String> sessions = new HashSet<>();
    private final HttpServer server;

    public GameServer(String url) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(url).getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** What was posted to path so far, oldest first. */
    public synchronized List<Map<String, String>> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, Collections.emptyList()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        System.out.println("GameServer " + path + " " + form);
        byte[] body = answer(path, form).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject answer(String path, Map<String, String> form) {
        received.computeIfAbsent(path, key -> new ArrayList<>()).add(form);
        switch (path) {
            case "/init":
                if (form.getOrDefault("game_id", "").isEmpty()) {
                    return reply(1001, "缺少游戏ID");
                }
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                return new JSONObject(Map.of("code", 0, "session", session));
            case "/login":
                if (!sessions.contains(form.get("session"))) {
                    return reply(1002, "会话无效");
                }
                String name = form.get("user_name");
                String userId = accounts.computeIfAbsent(name, key -> String.valueOf(10001 + accounts.size()));
                return new JSONObject(Map.of("code", 0, "user_id", userId, "user_name", name, "real_name", true));
            case "/pay":
                if (!accounts.containsValue(form.get("user_id"))) {
                    return reply(1003, "用户不存在");
                }
                return reply(0, "订单" + form.get("order_id") + "（" + form.get("product_name") + "，" + form.get("price")
                        + "分）未支付");
            case "/question":
                return reply(0, "问题已收到，编号" + received.get(path).size());
            default:
                return reply(0, "");
        }
    }

    /** code 0 is success. */
    private static JSONObject reply(int code, String msg) {
        return new JSONObject(Map.of("code", code, "msg", msg));
    }
}
