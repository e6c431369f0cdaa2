/*
 * Starts the DCS app when the Display:Main datapoint changes to the value 3 or 9, through the
 * trigger-then-act flow of its base action.
 */
package de.ralbetra.g1unifiedlauncher.rules;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.ralbetra.g1unifiedlauncher.AppStarter;
import de.ralbetra.g1unifiedlauncher.Constants;
import de.ralbetra.g1unifiedlauncher.gds.GdsValueEventAction;

import java.util.ArrayList;

public class DcsIncomingCallAction extends GdsValueEventAction {
    private static final String TAG = DcsIncomingCallAction.class.toString();
    // URN of datapoint/property for which we expect to receive events
    private static final String EVENT_DATAPOINT_URN = "urn:gds:dp:GIG1LXKXIP:Display:Main";
    // values of events that cause the DCS application to be started
    private static final String[] EVENT_VALUES_CAUSING_ACTION = {"3","9"};
    /**
     * Filled from EVENT_VALUES_CAUSING_ACTION in the constructor so that contains() can test
     * incoming values.
     */
    ArrayList<String> mTriggerValues = new ArrayList<>();
    String mLastValue = "";
    Context mContext;

    public DcsIncomingCallAction(Context p_context) {
        super(EVENT_DATAPOINT_URN);
        mContext = p_context;
        for(String value : EVENT_VALUES_CAUSING_ACTION)
            mTriggerValues.add(value);
    }

    @Override
    public boolean doesEventTriggerAction(String p_value) {
        // Fires only on a change into a trigger value: for the values 3, 3, 9, only the first 3
        // and the 9 fire. mLastValue is updated on every call, including calls that do not
        // trigger.
        boolean doAction = !p_value.equals(mLastValue) && mTriggerValues.contains(p_value);
        mLastValue = p_value;
        return doAction;
    }

    /*
     * Starts the DCS application.
     */
    @Override
    public void doAction() {
        Log.i(TAG, "Starting the DCS application...");
        AppStarter.StartApp(mContext, Constants.APP_ID_DCS, Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
