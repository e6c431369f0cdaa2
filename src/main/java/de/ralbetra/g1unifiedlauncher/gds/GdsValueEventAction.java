/*
 * Base action bound to one URN: onEvent asks doesEventTriggerAction, which accepts every value by
 * default, then calls doAction, which does nothing unless overridden.
 */
package de.ralbetra.g1unifiedlauncher.gds;

public class GdsValueEventAction {
    private String mUrn = "";

    public GdsValueEventAction(String urn) {
        mUrn = urn;
    }

    public String getUrn() {
        return mUrn;
    }

    public void doAction() {
    }

    public boolean doesEventTriggerAction(String p_value) {
        return true;
    }

    public void onEvent(String p_value) {
        if (doesEventTriggerAction(p_value))
            doAction();
    }
}
