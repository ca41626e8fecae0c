package com.lorratro.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Posts JSON to the exchange endpoint, which is a setting handed in by the caller, with the token
 * as bearer authorization. One post runs at a time; cancel() aborts it.
 */
public final class NfcHttpsTransport {
    private final URL endpoint;
    private FutureTask<Reply> active;

    public NfcHttpsTransport(String endpoint) throws IOException {
        this.endpoint = new URL(endpoint);
    }

    /**
     * The status and body as the server sent them, whatever the status.
     */
    public static final class Reply {
        public final int status;
        public final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * The exchange runs on a worker so that cancel() releases the caller at once with
     * IOException("CANCELLED"): a blocked socket read does not end when the connection is torn
     * down from another thread.
     */
    public Reply post(String token, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
        FutureTask<Reply> call = new FutureTask<>(() -> exchange(connection, token, body));
        synchronized (this) { active = call; }
        new Thread(call, "nfc-exchange").start();
        try {
            return call.get();
        } catch (CancellationException cancelled) {
            throw new IOException("CANCELLED");
        } catch (ExecutionException failed) {
            if (failed.getCause() instanceof IOException) throw (IOException) failed.getCause();
            throw new IOException(failed.getCause());
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        } finally {
            synchronized (this) { if (active == call) active = null; }
            connection.disconnect();
        }
    }

    private static Reply exchange(HttpURLConnection connection, String token, String body) throws IOException {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            if (in != null) in.transferTo(text);
        }
        return new Reply(status, text.toString(StandardCharsets.UTF_8));
    }

    public synchronized void cancel() {
        if (active != null) active.cancel(true);
    }
}
