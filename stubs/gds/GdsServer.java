/*
 * WebSocketServer runs these callbacks on its own threads, so the filters sit in a
 * ConcurrentHashMap that hasFilter and push also read from the test thread.
 */
package gds;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the panel's GDS server, which this project cannot have: a WebSocket server on
 * localhost:8182 at /gds/api. It answers RegisterApplication with error code "0", and SetEventType
 * from a registered client with "0", keeping the URNs of its "objects" (joined by ";") as that
 * client's filter; any other command, or SetEventType before registering, gets code "1". push()
 * sends a Value event to each client whose filter holds the URN, or the URN with its "<id>." part
 * dropped. Pings are answered by the WebSocket package.
 */
public class GdsServer extends WebSocketServer
{
    public static final int PORT = 8182;
    private static final String PATH = "/gds/api";

    /** The filter of each registered client; empty until it sets one. */
    private final Map<WebSocket, Set<String>> mFilters = new ConcurrentHashMap<>();

    public GdsServer()
    {
        super(new InetSocketAddress("localhost", PORT));
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake)
    {
        if (!PATH.equals(handshake.getResourceDescriptor()))
        {
            conn.close(1008, "No GDS API at " + handshake.getResourceDescriptor());
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote)
    {
        mFilters.remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message)
    {
        JSONObject request;
        try
        {
            request = new JSONObject(message).getJSONObject("request");
        }
        catch (JSONException e)
        {
            return;
        }
        String command = request.optString("command");
        String code = "1";
        if (command.equals("RegisterApplication"))
        {
            mFilters.put(conn, new HashSet<String>());
            code = "0";
        }
        else if (command.equals("SetEventType") && mFilters.containsKey(conn))
        {
            mFilters.put(conn, new HashSet<>(Arrays.asList(request.optString("objects").split(";"))));
            code = "0";
        }
        try
        {
            JSONObject response = new JSONObject()
                .put("request", new JSONObject().put("requestId", request.opt("requestId")))
                .put("error", new JSONObject().put("code", code));
            conn.send(new JSONObject().put("response", response).toString());
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex)
    {
        System.err.println("GdsServer: " + ex);
    }

    /** Whether some client has set its filter. */
    public boolean hasFilter()
    {
        for (Set<String> filter : mFilters.values())
        {
            if (!filter.isEmpty())
            {
                return true;
            }
        }
        return false;
    }

    /** Sends a Value event to each client whose filter holds the URN or its public form. */
    public void push(String urn, String value) throws JSONException
    {
        JSONObject event = new JSONObject().put("type", "Value")
            .put("value", new JSONObject().put("urn", urn).put("new", value));
        String message = new JSONObject().put("event", event).toString();
        for (Map.Entry<WebSocket, Set<String>> client : mFilters.entrySet())
        {
            if (client.getValue().contains(urn) || client.getValue().contains(publicUrn(urn)))
            {
                client.getKey().send(message);
            }
        }
    }

    /** "urn:a:b:<id>.c" gives "urn:a:b:c"; an URN without an "<id>." part stays as it is. */
    private static String publicUrn(String urn)
    {
        int dot = urn.indexOf('.');
        int colon = dot < 0 ? -1 : urn.lastIndexOf(':', dot);
        return colon < 0 ? urn : urn.substring(0, colon + 1) + urn.substring(dot + 1);
    }
}
