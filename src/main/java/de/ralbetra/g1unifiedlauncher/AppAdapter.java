/*
 * Binds the AppInfo list it is given to rows inflated from app_row, and passes a tapped row's
 * package to AppStarter.StartApp. The list is held, not copied, so changes to it show only once
 * the adapter is notified.
 */
package de.ralbetra.g1unifiedlauncher;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows one row per app, its icon and label. Tapping a row starts that app.
 */
public class AppAdapter extends RecyclerView.Adapter<AppAdapter.ViewHolder>
{
    private ArrayList<AppInfo> mApps;

    /**
     * Finds the icon and label views once per inflated row, so binding does not search the view
     * tree again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView mIcon;
        private TextView mLabel;

        ViewHolder(View itemView)
        {
            super(itemView);
            mIcon = itemView.findViewById(R.id.app_icon);
            mLabel = itemView.findViewById(R.id.app_label);
        }
    }

    public AppAdapter(ArrayList<AppInfo> apps)
    {
        mApps = apps;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies
        // layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        final AppInfo app = mApps.get(position);
        holder.mIcon.setImageDrawable(app.icon);
        holder.mLabel.setText(app.label);
        // A new listener on each bind captures this position's AppInfo, so a recycled row starts
        // the app it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // NEW_TASK lets the start work from the view's context even when that context is
                // not an Activity.
                AppStarter.StartApp(view.getContext(), app.packageName, Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return mApps.size();
    }
}
