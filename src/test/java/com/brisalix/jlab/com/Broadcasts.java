/*
 * Test receiver that registers itself with LocalBroadcastManager for the given actions and appends
 * every matching intent to a list, in arrival order. Tests clear the list themselves between
 * steps.
 */
package com.brisalix.jlab.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the app's local broadcasts of the given actions, as a screen's receiver gets them.
 */
class Broadcasts extends BroadcastReceiver {

    final List<Intent> received = new ArrayList<>();

    Broadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent filter accepts an intent only if it lists all of that intent's categories, so
        // without this, broadcasts that carry CATEGORY_DEFAULT would be dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The action of the broadcast, without the given prefix. */
    String action(int index, String prefix) {
        // Assumes the action begins with prefix; for example, prefix "p." and action
        // "p.broadcast.SAVED" give "broadcast.SAVED".
        return received.get(index).getAction().substring(prefix.length());
    }
}
