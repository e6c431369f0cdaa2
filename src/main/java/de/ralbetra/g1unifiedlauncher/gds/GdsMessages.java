package de.ralbetra.g1unifiedlauncher.gds;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Functions to generate GDS messages.
 */
public class GdsMessages
{
    /** Json helper. */
    private final JsonHelper _json;

    public GdsMessages(JsonHelper parJsonHelper)
    {
        _json = parJsonHelper;
    }

    /**
     * Generates a "RegisterApplication" GDS command.
     * Registers a G1 Unified Launcher with the GDS Extension.
     *
     * @param parInstanceId Instance id of this application
     * @return "RegisterApplication" GDS command
     */
    public JSONObject getRegisterApplication(String parInstanceId)
    {
        // Creates a new object holding the command member.
        JSONObject obj = _json.add("command", "RegisterApplication");
        _json.add(obj, "applicationId", "G1UnifiedLauncher");
        _json.add(obj, "applicationType", "system");
        _json.add(obj, "instanceId", parInstanceId);
        return obj;
    }

    /**
     * Generates a "SetEventType" GDS command.
     * Sets the list of URNs to receive events for
     *
     * @param parUrnList List of URNs to receive events for
     * @return "SetEventType" GDS command
     */
    public JSONObject getSetEventType(ArrayList<String> parUrnList)
    {
        JSONObject obj = _json.add("command", "SetEventType");
        _json.add(obj, "type", "List");
        // URNs are joined with ";" and no trailing separator. ["u1","u2"] gives "u1;u2". An empty
        // list gives "".
        String values = "";
        for (String v : parUrnList)
        {
            if (!values.isEmpty())
            {
                values += ";";
            }
            values += v;
        }
        _json.add(obj, "objects", values);
        return obj;
    }

}
