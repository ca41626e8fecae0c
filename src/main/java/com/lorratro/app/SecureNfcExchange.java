package com.lorratro.app;

/**
 * The two-step exchange between a card and the exchange server: begin hands the card's first
 * response and gets a challenge to send to the card, finish hands the card's answer and gets the
 * result.
 */
public final class SecureNfcExchange {
    private SecureNfcExchange() {}

    public interface Server {
        Challenge begin(String requestId, String firstResponse) throws Exception;

        String finish(String requestId, String challengeId, String response) throws Exception;
    }

    /**
     * The server's challenge id and the command that the card is to receive.
     */
    public static final class Challenge {
        public final String challengeId;
        public final String command;

        public Challenge(String challengeId, String command) {
            this.challengeId = challengeId;
            this.command = command;
        }
    }
}
