package com.brivavan.mobile.android.mediaconsole.framework;

public class ServerException extends Exception {
    // The server's own explanation of the refusal, shown to the user.
    public final String reason;

    /**
     * reason and getMessage() carry the same text, so either may be shown.
     */
    public ServerException(String reason) {
        super(reason);
        this.reason = reason;
    }
}
