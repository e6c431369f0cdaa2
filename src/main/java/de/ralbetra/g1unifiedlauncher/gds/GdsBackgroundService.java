/*
 * Unbound service that keeps a GdsClient connected while it runs and passes the client's value
 * events to a container of actions. The constructor adds the actions, onCreate builds the client
 * and starts its connector thread, and onDestroy closes the client and clears the actions. Errors
 * in both steps are logged, not rethrown.
 */
package de.ralbetra.g1unifiedlauncher.gds;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import de.ralbetra.g1unifiedlauncher.rules.DcsIncomingCallAction;
import de.ralbetra.g1unifiedlauncher.rules.G1DisplayOffAction;

public class GdsBackgroundService extends Service
{
    private static final String TAG = "GdsBackgroundService";
    private GdsClient mGdsClient = null;

    private GdsValueEventActionContainer mActionContainer = new GdsValueEventActionContainer();

    public GdsBackgroundService()
    {
        // The container is filled here, before onCreate builds the client around it.
        FillActions();
    }

    @Override
    public void onCreate()
    {
        try
        {
            ConnectGdsClient();
        }
        catch (Exception exception)
        {
            Log.e(TAG, "Exception: " + exception.toString());
        }

        Log.i(TAG, "GDS Background Service started.");
    }

    @Override
    public void onDestroy()
    {
        try
        {
            mGdsClient.Close();

            mActionContainer.ClearActions();

            Log.i(TAG, "Service stopped.");
        }
        catch (Exception exception)
        {
            Log.e(TAG, "Failed to close GDS client connection: " + exception.toString());
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private void ConnectGdsClient()
    {
        // The null check stops repeated calls from creating a second client.
        if (mGdsClient == null)
        {
            mGdsClient = new GdsClient(mActionContainer);
            mGdsClient.Connect();
        }
    }
	
    private void FillActions()
    {
        mActionContainer.AddAction(new G1DisplayOffAction(this));
        mActionContainer.AddAction(new DcsIncomingCallAction(this));
    }
}
