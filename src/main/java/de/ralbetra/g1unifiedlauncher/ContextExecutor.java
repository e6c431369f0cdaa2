/*
 * An action run with a Context after DelayedContextExecutorTask's delay.
 */
package de.ralbetra.g1unifiedlauncher;

import android.content.Context;

interface ContextExecutor
{
    void execute(Context context);
}
