/*
 * Adapts a Java-WebSocket client to a WebSocketConnectorHandler: each socket callback for open,
 * close, message, error and pong is forwarded to the single handler given at construction. The
 * handshake, the remote flag and the connection argument are logged or dropped rather than passed
 * on. sendPing adds a way to send a ping frame by hand.
 */
package de.ralbetra.g1unifiedlauncher.gds;

import android.util.Log;

import java.net.URI;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.FramedataImpl1;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketConnector extends WebSocketClient {
    private static final String TAG = "WebSocketConnector";
    private WebSocketConnectorHandler mHandler;

    public WebSocketConnector(String url, WebSocketConnectorHandler handler) {
        // URI.create throws IllegalArgumentException on a malformed url, so construction fails
        // before any connection is attempted.
        super(URI.create(url));
        mHandler = handler;
    }

    // events coming from the underlying websocket (client)
    @Override
    public void onOpen(ServerHandshake serverHandshake) {
        Log.i(TAG, "onOpen() " + serverHandshake.toString());
        mHandler.onOpen();
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.i(TAG, "onClose(): closed with exit code " + code + " additional info: " + reason);
        mHandler.onClose(code, reason);
    }

    @Override
    public void onMessage(String message) {
        mHandler.onMessage(message);
    }

    @Override
    public void onError(Exception ex) {
        Log.i(TAG, "onError(): an error occurred:" + ex);
        mHandler.onError(ex);
    }

    @Override
    public void onWebsocketPong(WebSocket conn, Framedata frame) {
        mHandler.onPong();
    }

    /**
     * Builds a single final PING frame and sends it on the current connection; the reply arrives
     * through onWebsocketPong.
     */
    public void sendPing() {
        FramedataImpl1 dataImpl1 = new FramedataImpl1(Framedata.Opcode.PING);
        dataImpl1.setFin(true);
        getConnection().sendFrame(dataImpl1);
    }
}
