/*
 * Feeds JSON strings straight to GdsClient.onMessage, with sending overridden to succeed, and
 * checks when value events reach an action. The reply to request 0 must come first, then a reply
 * to request 1 with code "0" or no error object; only then are events delivered. Any other code on
 * request 1 blocks them.
 */
package de.ralbetra.g1unifiedlauncher.gds;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The client's handling of the server's messages, fed to it directly: its requests count as sent but
 * go nowhere, and their IDs count from 0.
 */
@RunWith(RobolectricTestRunner.class)
public class GdsClientTest
{
    private static final String URN = "urn:gds:dp:GIG1LXKXIP:Display:Main";

    private final List<String> mValues = new ArrayList<>();
    private GdsClient mClient;

    @Before
    public void createClient()
    {
        // One action on URN records "triggered" each time it fires, so mValues counts the
        // deliveries.
        GdsValueEventActionContainer actions = new GdsValueEventActionContainer();
        actions.AddAction(new GdsValueEventAction(URN)
        {
            @Override
            public void doAction()
            {
                mValues.add("triggered");
            }
        });
        // SendMessage reports success without a socket, so the client's state changes only through
        // the messages the tests feed it.
        mClient = new GdsClient(actions)
        {
            @Override
            public boolean SendMessage(JSONObject parMessage)
            {
                return true;
            }
        };
        // onOpen starts the exchange, as a real connection would, before any reply is fed.
        mClient.onOpen();
    }

    private static String response(int requestId, String code)
    {
        // response(1, "7") gives {"response": {"request": {"requestId": 1}, "error": {"code":
        // "7"}}}.
        return "{\"response\": {\"request\": {\"requestId\": " + requestId + "}, \"error\": {\"code\": \"" + code + "\"}}}";
    }

    private void sendValueEvent()
    {
        mClient.onMessage("{\"event\": {\"type\": \"Value\", \"value\": {\"urn\": \"" + URN + "\", \"new\": \"3\"}}}");
    }

    @Test
    public void eventsReachTheActionsOnceTheFilterIsConfirmed()
    {
        // Text that is not JSON must be ignored without throwing, and the reply to request 0 alone
        // lets no event through.
        mClient.onMessage("not JSON");
        mClient.onMessage(response(0, "0"));
        sendValueEvent();
        assertEquals(Collections.emptyList(), mValues);

        // A response without an error object confirms the filter too.
        mClient.onMessage("{\"response\": {\"request\": {\"requestId\": 1}}}");
        sendValueEvent();
        assertEquals(Arrays.asList("triggered"), mValues);
    }

    @Test
    public void anErrorCodeLeavesTheServiceWithoutEvents()
    {
        mClient.onMessage(response(0, "0"));
        // A non-zero code on request 1 keeps events from reaching the action.
        mClient.onMessage(response(1, "7"));
        sendValueEvent();

        assertEquals(Collections.emptyList(), mValues);
    }
}
