/*
 * Returns to the main app when the DisplayG1:OnOff datapoint changes to "0", through the
 * trigger-then-act flow of its base action.
 */
package de.ralbetra.g1unifiedlauncher.rules;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.ralbetra.g1unifiedlauncher.AppStarter;
import de.ralbetra.g1unifiedlauncher.gds.GdsValueEventAction;

public class G1DisplayOffAction extends GdsValueEventAction {
    private static final String TAG = G1DisplayOffAction.class.toString();
    // URN of datapoint/property for which we expect to receive events
    private static final String DISPLAY_ONOFF_DATAPOINT_URN = "urn:gds:dp:GIG1LXKXIP:DisplayG1:OnOff";
    // value of event that causes the action to be done
    private static final String DISPLAY_ONOFF_VALUE_CAUSING_ACTION = "0";
    /**
     * Starts empty, so the first "0" received always triggers.
     */
    String mLastValue = "";
    Context mContext;

    public G1DisplayOffAction(Context p_context) {
        super(DISPLAY_ONOFF_DATAPOINT_URN);
        mContext = p_context;
    }

    @Override
    public boolean doesEventTriggerAction(String p_value) {
        // Triggers only on a transition into "0": the sequence 1, 0, 0, 1, 0 fires on the first 0
        // and the last 0, never on the repeated one.
        boolean doAction = !p_value.equals(mLastValue) && p_value.equals(DISPLAY_ONOFF_VALUE_CAUSING_ACTION);
        mLastValue = p_value;
        return doAction;
    }

    /*
     * Starts the main application.
     */
    @Override
    public void doAction() {
        Log.i(TAG, "Starting the main application...");
        AppStarter.StartMainApp(mContext, Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
