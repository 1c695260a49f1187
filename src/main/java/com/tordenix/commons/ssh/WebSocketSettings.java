/*
 * Mutable holder for a websocket URL and a flag for appending a newline to output, filled either
 * by the two-argument constructor or by the setters after the empty one.
 */
package com.tordenix.commons.ssh;

public class WebSocketSettings {
    private String websocketUrl;
    private boolean appendNewLineForOutput;

    /**
     * Leaves the URL null and the flag false until they are set.
     */
    public WebSocketSettings() {}

    public WebSocketSettings(String websocketUrl, boolean appendNewLineForOutput) {
        this.websocketUrl = websocketUrl;
        this.appendNewLineForOutput = appendNewLineForOutput;
    }

    public String getWebsocketUrl() {
        return websocketUrl;
    }

    public void setWebsocketUrl(String websocketUrl) {
        this.websocketUrl = websocketUrl;
    }

    public boolean isAppendNewLineForOutput() {
        return appendNewLineForOutput;
    }

    public void setAppendNewLineForOutput(boolean appendNewLineForOutput) {
        this.appendNewLineForOutput = appendNewLineForOutput;
    }
}
