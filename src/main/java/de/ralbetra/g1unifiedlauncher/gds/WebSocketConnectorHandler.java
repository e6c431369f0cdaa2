/*
 * Callback sink for WebSocketConnector events; every method is empty, so subclasses override only
 * what they need.
 */
package de.ralbetra.g1unifiedlauncher.gds;

public class WebSocketConnectorHandler {

    public void onOpen() {

    }

    public void onClose(int code, String reason) {

    }

    public void onMessage(String message) {

    }

    public void onError(Exception ex) {

    }

    public void onPong() {

    }
}
