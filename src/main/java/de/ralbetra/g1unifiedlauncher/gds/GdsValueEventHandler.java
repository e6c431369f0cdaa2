package de.ralbetra.g1unifiedlauncher.gds;

import java.util.ArrayList;

/**
 * Base class which can be used to implement a custom handler for value events
 * from GDS.
 * <p>
 * Derived classes must override {@link #HandleEvent(String, String)} to react
 * to special value sets. URNs the handler accepts are registered by calling
 * {@link #AddAcceptedUrn(String)}.
 */
public class GdsValueEventHandler {
    /**
     * A list, not a set: adding the same URN twice keeps both entries, and clearing removes all of
     * them.
     */
    private ArrayList<String> mAcceptedUrns = new ArrayList<>();

    /**
     * Add an URN to the list of accepted URNs, so that they will be
     * forwarded to this handler.
     *
     * @param p_urn The URN
     */
    public void AddAcceptedUrn(String p_urn) {
        mAcceptedUrns.add(p_urn);
    }

    /**
     * Clears the list of accepted URNs.
     */
    public void ClearAcceptedUrns() {
        mAcceptedUrns.clear();
    }

    /**
     * Gets the accepted URNS.
     *
     * @return Accepted URNS
     */
    public final ArrayList<String> GetAcceptedUrns() {
        // Returns the live list rather than a copy, so a caller's changes reach this handler
        // directly.
        return mAcceptedUrns;
    }

    /**
     * Handles the given event.
     *
     * @param p_eventUrn   The URN of the corresponding datapoint from which we received an event
     * @param p_eventValue The value of the event
     */
    public void HandleEvent(String p_eventUrn, String p_eventValue) {
    }
}
