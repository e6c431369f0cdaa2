package de.ralbetra.g1unifiedlauncher.gds;

import org.json.JSONObject;

/**
 * GDS response.
 */
public class GdsResponse
{
    /** Response data. */
    public JSONObject Response;

    /** ID of the corresponding request. */
    public String RequestId = "";

    /** Error code. Empty if there are no errors. */
    public String ErrorCode = "";

    /**
     * RequestId and ErrorCode start empty and are filled in by the client from the message.
     */
    public GdsResponse(JSONObject parResponse)
    {
        Response = parResponse;
    }
}
