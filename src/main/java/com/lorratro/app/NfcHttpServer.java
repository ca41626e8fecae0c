/*
 * Acts as the server side of SecureNfcExchange by posting JSON requests through NfcHttpsTransport
 * with a fixed token, signed URL and routine id. begin sends the first card response and returns a
 * challenge, and finish sends the answer to that challenge and returns the result object. If
 * finish fails for a reason other than 401 or cancellation, it asks the server for the request's
 * status before giving up. A result the server already recorded can therefore still be returned.
 */
package com.lorratro.app;

import java.io.IOException;

import org.json.JSONObject;

/** Client JSON du serveur d'échange NFC. */
public final class NfcHttpServer implements SecureNfcExchange.Server {
    private final NfcHttpsTransport transport;
    private final String token, url, routine;
    public NfcHttpServer(NfcHttpsTransport transport, String token, String signedUrl, String routine) {
        this.transport = transport; this.token = token; this.url = signedUrl; this.routine = routine;
    }

    /**
     * Each body carries the action, signed URL, routine id and request id. The status query in
     * finish reuses the same id to find the exchange.
     */
    private JSONObject base(String action, String id) throws Exception {
        return new JSONObject().put("action", action).put("url", url)
                .put("routine_id", routine).put("request_id", id);
    }

    private JSONObject send(JSONObject body) throws Exception {
        NfcHttpsTransport.Reply reply = transport.post(token, body.toString());
        // A non-200 status becomes an IOException whose message holds the code, such as
        // NFC_HTTP_401, which finish tests for.
        if (reply.status != 200) throw new IOException("NFC_HTTP_" + reply.status);
        try {
            JSONObject envelope = new JSONObject(reply.body);
            // The envelope needs ok to be exactly Boolean true and an object under data.
            if (!Boolean.TRUE.equals(envelope.opt("ok")) || !(envelope.opt("data") instanceof JSONObject))
                throw new IOException("INVALID_SERVER_RESPONSE");
            return envelope.getJSONObject("data");
        } catch (IOException error) { throw error; } catch (Exception error) { throw new IOException("INVALID_SERVER_RESPONSE"); }
    }

    @Override public SecureNfcExchange.Challenge begin(String id, String firstResponse) throws Exception {
        JSONObject data = send(base("begin", id).put("first_response", firstResponse));
        return new SecureNfcExchange.Challenge(data.getString("challengeId"), data.getString("command"));
    }

    /**
     * Accepts data only if it echoes this instance's routine id and carries a non-empty string
     * result.
     */
    private JSONObject result(JSONObject data) throws IOException {
        if (!(data.opt("routine_id") instanceof String) || !routine.equals(data.opt("routine_id")) ||
                !(data.opt("result") instanceof String) || data.optString("result").isEmpty())
            throw new IOException("INVALID_SERVER_RESPONSE");
        return data;
    }

    @Override public String finish(String id, String challengeId, String response) throws Exception {
        try {
            JSONObject data = send(base("finish", id).put("challenge_id", challengeId).put("response", response));
            return result(data).toString();
        } catch (IOException unsureExchange) {
            // Authorization failures and cancellation are rethrown at once, with no status query.
            if ("NFC_HTTP_401".equals(unsureExchange.getMessage())) throw unsureExchange;
            if ("CANCELLED".equals(unsureExchange.getMessage())) throw unsureExchange;
            try {
                NfcHttpsTransport.Reply reply = transport.post(token, base("status", id).toString());
                // Status replies other than 200 or 401, or with an invalid envelope, fall through
                // to NFC_RESULT_UNCERTAIN.
                if (reply.status == 401) throw new IOException("NFC_HTTP_401");
                JSONObject envelope = new JSONObject(reply.body);
                if (reply.status == 200 && Boolean.TRUE.equals(envelope.opt("ok")) && envelope.opt("data") instanceof JSONObject)
                    return result(envelope.getJSONObject("data")).toString();
            } catch (IOException status) { if ("NFC_HTTP_401".equals(status.getMessage()) ||
                "CANCELLED".equals(status.getMessage())) throw status; }
            catch (Exception ignored) {}
            // Reached when neither finish nor the status query yielded a valid result, so the
            // outcome on the server is not known.
            throw new IOException("NFC_RESULT_UNCERTAIN");
        }
    }

    public void cancel() { transport.cancel(); }
}
