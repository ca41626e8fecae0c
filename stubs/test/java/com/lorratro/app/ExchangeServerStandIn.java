/*
 * Stand-in for the NFC exchange server, which can't be had here; compiled with the tests. A small
 * working server on loopback, on a port chosen at start, that accepts one bearer token (401
 * otherwise) and requests that carry the signed url (400 otherwise). begin stores the request and answers a fresh challenge id with a card command made
 * from a fresh nonce; finish, for that request and challenge, works out the result from the card's
 * response (accepted when it ends in status word 9000, refused otherwise) and keeps it; status
 * answers a finished request's result, and ok false for one it doesn't know.
 */
package com.lorratro.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

final class ExchangeServerStandIn implements AutoCloseable {
    private final HttpServer http;
    private final String token;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> challenges = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> results = new ConcurrentHashMap<>();
    /** The actions received, in order, authorised or not. */
    final List<String> actions = new CopyOnWriteArrayList<>();

    ExchangeServerStandIn(String token) throws IOException {
        this.token = token;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/exchange", this::handle);
        http.start();
    }

    String endpoint() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/exchange"; }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String action = request.optString("action"), id = request.optString("request_id");
            actions.add(action);
            JSONObject data = null;
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) status = 401;
            else if (request.optString("url").isEmpty()) status = 400;
            else if (action.equals("begin")) {
                String challengeId = UUID.randomUUID().toString();
                byte[] nonce = new byte[8];
                random.nextBytes(nonce);
                StringBuilder command = new StringBuilder("0088000008");
                for (byte b : nonce) command.append(String.format("%02X", b));
                challenges.put(id, challengeId);
                data = new JSONObject().put("challengeId", challengeId).put("command", command.append("00"));
            } else if (action.equals("finish") && challenges.remove(id, request.optString("challenge_id"))) {
                String response = request.optString("response");
                data = new JSONObject().put("routine_id", request.optString("routine_id"))
                    .put("result", response.toUpperCase().endsWith("9000") ? "accepted" : "refused");
                results.put(id, data);
            } else if (action.equals("status")) {
                data = results.get(id);
            }
            reply.put("ok", data != null);
            if (data != null) reply.put("data", data);
        } catch (Exception badRequest) {
            status = 400;
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    @Override
    public void close() { http.stop(0); }
}
