package de.ralbetra.g1unifiedlauncher.gds;

public class GdsResponseCallback {
    public void OnResponse(GdsResponse response) {
        // An empty ErrorCode (no errors) or "0" is positive; any other code takes the negative path.
        if (response.ErrorCode.isEmpty() || response.ErrorCode.equals("0"))
            OnPositiveResponse(response);
        else
            OnNegativeResponse(response);
    }

    public void OnPositiveResponse(GdsResponse response) {
    }

    public void OnNegativeResponse(GdsResponse response) {
    }
}
