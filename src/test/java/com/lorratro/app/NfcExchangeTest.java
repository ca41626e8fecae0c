/*
 * Drives NfcHttpServer, a two-step begin and finish card exchange over NfcHttpsTransport, against
 * a local exchange server that records each action it receives. begin returns a challenge, and
 * finish sends the card response for that challenge and gets back a JSON result tied to the
 * routine. When finish fails, the client falls back to a status query, except when the server
 * refuses the token or does not know the challenge. A separate case shows that cancel during a
 * blocked POST ends the call promptly with CANCELLED.
 */
package com.lorratro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class NfcExchangeTest {
    private final ExchangeServerStandIn server;
    private final String routine = "routine-7";

    /**
     * The server accepts only this token, so client("stale-token") is how the tests obtain refused
     * calls.
     */
    public NfcExchangeTest() throws IOException { server = new ExchangeServerStandIn("card-token"); }

    /**
     * Closing after each test releases the server's socket.
     */
    @After public void stop() { server.close(); }

    private NfcHttpServer client(String token) throws IOException {
        return new NfcHttpServer(new NfcHttpsTransport(server.endpoint()), token, "https://points.example/signed", routine);
    }

    @Test
    public void beginThenFinishGivesTheResultForTheRoutine() throws Exception {
        NfcHttpServer exchange = client("card-token");
        SecureNfcExchange.Challenge challenge = exchange.begin("request-1", "04A1B2C39000");
        // A length of 36 matches the hyphenated text form of a UUID.
        assertEquals(36, challenge.challengeId.length());
        assertEquals(28, challenge.command.length());
        JSONObject result = new JSONObject(exchange.finish("request-1", challenge.challengeId, "CAFE9000"));
        assertEquals(routine, result.getString("routine_id"));
        assertEquals("accepted", result.getString("result"));
        // A card response ending in 6A82 instead of 9000 gives a refused result rather than an
        // exception.
        assertEquals("refused", new JSONObject(finishOnce(exchange, "request-2", "CAFE6A82")).getString("result"));
    }

    private String finishOnce(NfcHttpServer exchange, String id, String response) throws Exception {
        return exchange.finish(id, exchange.begin(id, "04").challengeId, response);
    }

    @Test
    public void finishErrorsFallBackToTheStatusQueryUnlessRefusedOrUnknown() throws Exception {
        NfcHttpServer exchange = client("card-token");
        SecureNfcExchange.Challenge challenge = exchange.begin("request-1", "04");
        exchange.finish("request-1", challenge.challengeId, "CAFE9000");
        // The challenge is spent, so a repeated finish is refused and the status query answers.
        assertEquals("accepted", new JSONObject(exchange.finish("request-1", challenge.challengeId, "CAFE9000")).getString("result"));
        // The log shows that the repeated finish did reach the server and that exactly one status
        // query followed it.
        assertEquals(List.of("begin", "finish", "finish", "status"), server.actions);

        IOException unknown = assertThrows(IOException.class, () -> exchange.finish("request-9", "nope", "9000"));
        // An unknown challenge does not return a result: the call throws NFC_RESULT_UNCERTAIN.
        assertEquals("NFC_RESULT_UNCERTAIN", unknown.getMessage());

        SecureNfcExchange.Challenge next = exchange.begin("request-2", "04");
        // Clearing the log here lets the next assertion prove that a 401 on finish triggers no
        // status query.
        server.actions.clear();
        IOException refused = assertThrows(IOException.class, () -> client("stale-token").finish("request-2", next.challengeId, "9000"));
        assertEquals("NFC_HTTP_401", refused.getMessage());
        assertEquals(List.of("finish"), server.actions);
        // begin reports a refused token with the same message as finish.
        IOException beginRefused = assertThrows(IOException.class, () -> client("stale-token").begin("request-3", "04"));
        assertEquals("NFC_HTTP_401", beginRefused.getMessage());
    }

    @Test
    public void cancelDuringAPostGivesCancelledWithoutAStatusQuery() throws Exception {
        // The loopback socket accepts the connection but never answers, so the POST stays blocked
        // until cancel is called.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            NfcHttpServer exchange = new NfcHttpServer(new NfcHttpsTransport("http://127.0.0.1:" + silent.getLocalPort() + "/exchange"),
                "card-token", "https://points.example/signed", routine);
            Thread canceller = new Thread(() -> {
                // Accepting first ensures the request is in flight before cancel runs, and the
                // sleep keeps the connection open so that the failure comes from cancel rather
                // than from the socket closing.
                try (java.net.Socket ignored = silent.accept()) { exchange.cancel(); Thread.sleep(200); }
                catch (Exception ignored) { }
            });
            canceller.start();
            long started = System.nanoTime();
            IOException cancelled = assertThrows(IOException.class, () -> exchange.finish("request-1", "challenge", "9000"));
            assertEquals("CANCELLED", cancelled.getMessage());
            // The five-second bound shows that cancellation does not wait for a read timeout.
            assertFalse(System.nanoTime() - started > 5_000_000_000L);
            canceller.join();
        }
    }
}
