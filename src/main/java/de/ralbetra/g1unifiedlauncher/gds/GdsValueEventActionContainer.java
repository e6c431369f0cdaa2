package de.ralbetra.g1unifiedlauncher.gds;

import android.support.v4.util.ArrayMap;

import java.util.Map;

public class GdsValueEventActionContainer extends GdsValueEventHandler {
    private static final String TAG = "GdsValueEventActionContainer";
    /**
     * Keyed by URN, so a second action with the same URN replaces the first in the map, while its
     * URN is still added again to the accepted list.
     */
    private Map<String, GdsValueEventAction> mActions = new ArrayMap<>();

    public void AddAction(GdsValueEventAction p_action) {
        String urn = p_action.getUrn();
        mActions.put(urn, p_action);
        AddAcceptedUrn(urn);
    }

    public void ClearActions() {
        mActions.clear();
        ClearAcceptedUrns();
    }

    @Override
    public void HandleEvent(String p_eventUrn, String p_eventValue) {
        GdsValueEventAction action = null;

        // An event URN may contain a '.'-separated part. In that case build the public URN by
        // removing everything between the last ':' before the '.' and the '.' itself, and look
        // up the action registered for that public URN first.
        String publicUrn = null;
        // Only the first '.' is used; any later dots stay in the public URN.
        int GuidStart = p_eventUrn.indexOf('.');
        if(GuidStart != -1) {
            int publicUrnStart = p_eventUrn.lastIndexOf(':', GuidStart);
            if(publicUrnStart != -1) {
                // For "urn:a:b.c" the '.' is at 7 and the ':' before it at 5, giving "urn:a:" +
                // "c" = "urn:a:c".
                publicUrn = p_eventUrn.substring(0, publicUrnStart + 1) + p_eventUrn.substring(GuidStart + 1);
            }
        }
        if(publicUrn != null)
            action = mActions.get(publicUrn);

        // If we found an action for the "public URN", let's use that. Otherwise try the original
        // one we received in case an action was registered for it.
        if (action == null) {
            // Also the path for URNs without a '.', or with no ':' before it.
            action = mActions.get(p_eventUrn);
        }

        if (action != null) {
            action.onEvent(p_eventValue);
        }
    }
}
