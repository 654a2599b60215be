package se.brabevan.ex.plugin.bluetooth.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

/**
 * A receiver that names the broadcasts it is registered for.
 */
public abstract class FilteredBroadcastReceiver extends BroadcastReceiver {
    public abstract IntentFilter getIntentFilter();
}
