package de.ralbetra.g1unifiedlauncher.gds;

import android.support.v4.util.ArrayMap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * GDS client.
 *
 * Gets connected using the Connect() method and gets disconnected using the Close() method.
 * Using the Connect() method after closing the client is forbidden.
 */
public class GdsClient extends WebSocketConnectorHandler
    implements Runnable
{
    /** Logging tag */
    private static final String TAG = "GdsClient";

    /** The URL of the GDS server. */
    private static final String SERVER_URL = "ws://localhost:8182/gds/api";

    /** How often the WebSocket connection should be monitored (time interval). */
    private static final long PING_PERIOD_MS = 5000;

    /** Open connection re-open period (time interval). */
    private static final long RECONNECTION_PERIOD_MS = 60000;

    /** The GDS server response time (time interval)*/
    private static final long SERVER_RESPONSE_TIME_MS = 100;

    /** If no message received from the server within this amount of time, connection is considered
     * as failed. */
    private static final long ALIVE_TIMEOUT_MS = 15000;

    /**
     * Possible states of the GDS client.
     */
    enum State
    {
        /** The connection is not established or broken. */
        Disconnected,
        /** The connection is established. */
        Connected,
        /** The connection is closed. The GDS client cannot be reused. */
        Closed
    }

    /** Json helper. */
    private JsonHelper mJson = new JsonHelper();

    /** GDS messages. */
    private GdsMessages mMessages = new GdsMessages(mJson);


    /** WebSocket connection. */
    private WebSocketConnector mWebSocketConnector;

    /** Currently processed request ID. */
    private int mRequestId = 0;

    /** Registration instance ID */
    private int mInstanceId = 0;

    /** All responses to all requests are dispatched to the corresponding listeners. */
    private Map<String, GdsResponseCallback> mResponseHandlers = new ArrayMap<>();

    /** The state of the GDS client. */
    private State mState = State.Disconnected;

    /** A thread that runs all the connection-related code. */
    private Thread mWebSocketConnectorThread;

    /** Synchronizes mWebSocketConnector variable. */
    private Object mWebSocketConnectorSync = new Object();

    /**
     * Receives value events and supplies the URNs sent as the event filter after registration.
     */
    private GdsValueEventHandler mValueEventHandler;

    /** Set to true after successful registration and event  filter setup. */
    private boolean mValueEventingActive = false;

    /** The timestamp when the last message has been received. */
    private long mLastMessageReceivedTime = 0L;

    /** Synchronizes the mLastMessageReceivedTime variable.*/
    private Object mLastMessageReceivedTimeSync = new Object();

    /**
     * Creates a new GDS client.
     * @param valueEventHandler Value event handler.
     */
    public GdsClient(GdsValueEventHandler valueEventHandler)
    {
        mValueEventHandler = valueEventHandler;
    }

    /**
     * The main method of the internal thread. Creates the WebSocketConnector instance, connects
     * to the GDS server and, for as long as the client is connected, monitors the connection
     * health by sending the Ping packets every PING_PERIOD_MS milliseconds. The method terminates
     * once the Close() method is invoked.
     */
    @Override
    public void run()
    {
        Log.i(TAG, "GDS client connector thread started.");

        // Closed is terminal. The state leaves Disconnected only through onOpen, and returns to it
        // on a dead connection or onClose.
        while (mState != State.Closed)
        {
            while (mState == State.Disconnected)
            {
                // Drops and closes any previous connector before a new attempt.
                SetWebsocketConnector(null);

                WebSocketConnector socket = null;
                try
                {
                    socket = new WebSocketConnector(SERVER_URL, this);

                    Log.i(TAG, "WebSocketConnector created. Connecting to the GDS server...");
                    socket.connect();
                    SetWebsocketConnector(socket);
                    // Cleared once the connector is stored, so only a failed attempt is closed
                    // below.
                    socket = null;
                }
                catch(Exception exception)
                {
                    Log.e(TAG, "Exception: " + exception.toString());
                }

                if(socket != null)
                {
                    socket.close();
                }

                // Sleeps up to 60 s between attempts. onOpen's switch to Connected wakes it early
                // through notifyAll.
                WaitIfStateIs(RECONNECTION_PERIOD_MS, State.Disconnected);
            }

            // Monitor connection

            if (!monitorConnection())
            {
                // A Close during monitoring must not be undone by switching back to Disconnected.
                if (mState != State.Closed)
                {
                    Log.w(TAG, "The connection to GDS server is not alive.");
                    SetState(State.Disconnected);
                }
            }
        }

        // Closes a connector stored after Close() cleared it, during a connection attempt.
        SetWebsocketConnector(null);
        mWebSocketConnectorThread = null;
        Log.i(TAG, "GDS client connector thread stopped.");
    }

    /**
     * Returns false when no message or pong has arrived within ALIVE_TIMEOUT_MS. Returns true when
     * the state leaves Connected by other means.
     */
    private boolean monitorConnection()
    {
        while (mState == State.Connected)
        {
            // Adds a 100 ms margin for the server reply. Example: last message 4,950 ms ago gives
            // 5,050, so a ping is sent. 14,900 ms ago gives 15,000, so the link is dead.
            long timeSinceLastMessageReceived = (System.currentTimeMillis() - getLastMessageReceivedTime()) + SERVER_RESPONSE_TIME_MS;
            if (timeSinceLastMessageReceived >= ALIVE_TIMEOUT_MS)
            {
                return false;
            }
            if (timeSinceLastMessageReceived >= PING_PERIOD_MS)
            {
                WebSocketConnector connector = mWebSocketConnector;
                if(connector != null)
                {
                    connector.sendPing();
                }
            }
            WaitIfStateIs(PING_PERIOD_MS, State.Connected);
        }
        return true;
    }

    /**
     * The state is checked under the same lock SetState uses, so a change between check and wait
     * cannot be missed. The wait ends early on any state change.
     */
    private synchronized void WaitIfStateIs(long parPeriodMs, State parState)
    {
        if(mState == parState)
        {
            try
            {
                wait(parPeriodMs);
            }
            catch (InterruptedException e)
            {
                Log.w(TAG, "GDS client connector thread interrupted.");
            }
        }
    }

    /**
     * Wakes waiters only on a real change of state.
     */
    private synchronized void SetState(State parState)
    {
        if(parState != mState)
        {
            mState = parState;
            notifyAll();
        }
    }

    private long getLastMessageReceivedTime()
    {
        synchronized(mLastMessageReceivedTimeSync)
        {
            return mLastMessageReceivedTime;
        }
    }

    private void updateLastMessageReceivedTime()
    {
        // The clock is read outside the lock to keep the critical section minimal.
        long time = System.currentTimeMillis();
        synchronized(mLastMessageReceivedTimeSync)
        {
            mLastMessageReceivedTime = time;
        }
    }

    /**
     * Sets the current mWebSocketConnector reference. All threads trying to access it are blocked
     * until the operation is done.
     * @param parWebSocketConnector A new instance of WebSocketConnector to be set.
     */
    private void SetWebsocketConnector(WebSocketConnector parWebSocketConnector)
    {
        WebSocketConnector oldInstance;
        synchronized(mWebSocketConnectorSync)
        {
            oldInstance = mWebSocketConnector;
            mWebSocketConnector = parWebSocketConnector;
        }

        // The close operation better be executed outside the synchronized locks.
        // It can block the thread for a considerable amount of time.

        if (oldInstance != null)
        {
            // This could be a long operation!
            Log.i(TAG, "Closing WebSocketConnector...");
            oldInstance.close();
        }
    }

    /**
     * Starts the GDS client.
     */
    public void Connect()
    {
        // No-op while the connector thread is alive, so reconnects are left to its loop. The
        // thread clears this field on exit.
        if(mWebSocketConnectorThread == null)
        {
            mWebSocketConnectorThread = new Thread(this);
            mWebSocketConnectorThread.start();
        }
    }

    /**
     * Closes the GDS client. Using the Connect() method after closing the client forbidden.
     */
    public void Close()
    {
        try
        {
           // Closed is set before the connector is closed, so the resulting onClose does not
           // schedule a reconnect.
           SetState(State.Closed);
           SetWebsocketConnector(null);
        }
        catch (Exception exception)
        {
            Log.e(TAG, "Exception: " + exception.toString());
        }
    }

    /**
     * Called when a connection to the server has been successfully open.
     */
    @Override
    public void onOpen()
    {
        // Resets the timestamp before the switch to Connected. Otherwise the initial 0 would make
        // the monitor judge the new link dead at once.
        updateLastMessageReceivedTime();
        SetState(State.Connected);
        Log.i(TAG, "GDS client connection opened.");
        // Registers again on every open, each time with a new instance ID: "a0", then "a1", and so
        // on.
        RegisterApplication();
    }

    /**
     * Called to receive an incoming GDS message.
     */
    @Override
    public void onMessage(String message)
    {
        updateLastMessageReceivedTime();
        JSONObject msg = mJson.stringToObj(message);
        if(msg != null)
        {
            // A "response" member takes precedence over an "event" member. Messages that yield no
            // object are ignored.
            JSONObject response = mJson.getJSONObject(msg, "response");
            if (response != null)
            {
                HandleResponse(response);
            }
            else
            {
                JSONObject event = mJson.getJSONObject(msg, "event");
                if (event != null)
                {
                    HandleEvent(event);
                }
            }
        }
    }

    /**
     * Called when the connection to the server is closed.
     */
    @Override
    public void onClose(int code, String reason)
    {
        updateLastMessageReceivedTime();
        // Decided before the connector is cleared. After Close, no reconnect happens.
        boolean restart = mState != State.Closed;
        SetWebsocketConnector(null);
        Log.i(TAG, "GDS client connection closed.");

        if (restart)
        {
            SetState(State.Disconnected);
            Connect();
        }
    }

    /**
     * Called when a WebSocket protocol error happened.
     */
    @Override
    public void onError(Exception error)
    {
        Log.i(TAG, "GDS client onError: " + Log.getStackTraceString(error));
    }

    @Override
    public void onPong()
    {
        updateLastMessageReceivedTime();
    }

    private void PutResponseHandler(String parRequestId, GdsResponseCallback parOnResponseHandler)
    {
        // ArrayMap is not thread-safe, and handlers are added from the sender's thread and looked
        // up from the receiving thread.
        synchronized (mResponseHandlers)
        {
            mResponseHandlers.put(parRequestId, parOnResponseHandler);
        }
    }

    private GdsResponseCallback GetResponseHandler(String parRequestId)
    {
        synchronized (mResponseHandlers)
        {
            return mResponseHandlers.get(parRequestId);
        }
    }
	
    /**
     * Sends a request to the GDS server.
     * @param parRequest Request.
     * @param parOnResponseHandler Response listener.
     */
    private void SendRequest(JSONObject parRequest, GdsResponseCallback parOnResponseHandler)
    {
        // IDs keep increasing for the lifetime of the client and are not reset on reconnect.
        int requestId = mRequestId++;
        PutResponseHandler(String.valueOf(requestId), parOnResponseHandler);
        JSONObject msg = new JSONObject();
        // The server echoes this ID back in the response's "request" object. The message sent is
        // {"request": {..., "requestId": n}}.
        mJson.add(parRequest, "requestId", requestId);
        mJson.add(msg, "request", parRequest);

        if (!SendMessage(msg))
        {
            synchronized (mResponseHandlers)
            {
                mResponseHandlers.remove(String.valueOf(requestId));
            }
        }
    }

    /**
     * Sends a message to the GDS server.
     * @param parMessage The message to be sent.
     * @return True if the message was been sent, false otherwise.
     */
    public boolean SendMessage(JSONObject parMessage)
    {
        // Sent under the lock so the connector cannot be swapped or cleared during the send.
        synchronized(mWebSocketConnectorSync)
        {
            if (mWebSocketConnector != null)
            {
                mWebSocketConnector.send(parMessage.toString());
                return true;
            }
            else
            {
                Log.w(TAG, "Failed to send a message to GDS: no connection.");
                return false;
            }
        }
    }

    private void RegisterApplication()
    {
        String instanceId = "a" + mInstanceId++;
        Log.i(TAG, "GDS client registering application with instanceId=" + instanceId);

        SendRequest(mMessages.getRegisterApplication(instanceId), new GdsResponseCallback()
        {
            @Override
            public void OnPositiveResponse(GdsResponse response)
            {
                Log.i(TAG, "GDS client application registered.");
                ConfigureEventFilter();
            }

            @Override
            public void OnNegativeResponse(GdsResponse response)
            {
                Log.e(TAG, "Register application on the GDS server failed. The service is not operational.");
            }
        });
    }

    private void HandleResponse(JSONObject parJSONObject)
    {
        GdsResponse response = new GdsResponse(parJSONObject);
        // A response without a "request" object keeps an empty RequestId and is dropped unmatched.
        if (response.Response != null)
        {
            JSONObject reqObj = mJson.getJSONObject(parJSONObject, "request");
            if (reqObj != null)
            {
                response.RequestId = mJson.getString(reqObj, "requestId");
            }
            JSONObject errObj = mJson.getJSONObject(parJSONObject, "error");
            if(errObj != null)
            {
                response.ErrorCode = mJson.getString(errObj, "code");
            }

            if(!response.RequestId.equals(""))
            {
                GdsResponseCallback callback = GetResponseHandler(response.RequestId);
                if (callback != null)
                {
                    // Removed before the callback runs, so a repeated response with the same ID
                    // finds no handler.
                    synchronized (mResponseHandlers)
                    {
                        mResponseHandlers.remove(response.RequestId);
                    }
                    callback.OnResponse(response);
                }
            }
        }
    }

    private void ConfigureEventFilter()
    {
        ArrayList<String> values = mValueEventHandler.GetAcceptedUrns();
        // With no accepted URNs, no filter request is sent and eventing is active at once.
        if (values.size() > 0)
        {
            Log.i(TAG, "Setting value event filter on the GDS server...");
            SendRequest(mMessages.getSetEventType(values), new GdsResponseCallback()
            {
                @Override
                public void OnPositiveResponse(GdsResponse response)
                {
                    mValueEventingActive = true;
                    Log.i(TAG, "Value event filter on the GDS server set. The service is ready.");
                }

                @Override
                public void OnNegativeResponse(GdsResponse response)
                {
                    Log.e(TAG, "Setting value event filter on the GDS server failed. The service is not operational.");
                }
            });
        }
        else
        {
            mValueEventingActive = true;
            Log.i(TAG, "The service is ready.");
        }
    }

    private void HandleEvent(JSONObject parMessage)
    {
        // Events arriving before the filter is confirmed are dropped.
        if (!mValueEventingActive)
        {
            return;
        }
        String type = mJson.getString(parMessage, "type");
        if (type.equals("Value"))
        {
            JSONObject value = mJson.getJSONObject(parMessage, "value");
            if (value != null)
            {
                String urn = mJson.getString(value, "urn");
                // Only "Value" events with a non-empty URN reach the handler.
                if (!urn.isEmpty())
                {
                    String newValue = mJson.getString(value, "new");
                    if (mValueEventHandler != null)
                    {
                        mValueEventHandler.HandleEvent(urn, newValue);
                    }
                }
            }
        }
    }
}
