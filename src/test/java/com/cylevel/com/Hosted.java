package com.cylevel.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Runs started services as Android would, and records the app's local broadcasts. */
final class Hosted {
    private Hosted() {
    }

    /** Lets every looper, the services' worker threads included, finish what it was given. */
    static void idle() {
        // One pass can miss work that a later looper posts back to an earlier one; three rounds
        // bound such chains, and deeper ones are not drained.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    static void run(Intent started) throws ClassNotFoundException {
        // Needs an explicit component whose class is a Service on the test classpath; otherwise
        // this throws.
        Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
        // Flags 0, start id 1.
        Robolectric.buildService(type, started).create().startCommand(0, 1);
        idle();
    }

    /** Runs the services that were started, and those they start, until none is left. */
    static void runStarted() throws ClassNotFoundException {
        idle();
        // Each call takes the intent off the queue, so every start runs once, including starts
        // made while running.
        for (Intent started = nextStarted(); started != null; started = nextStarted()) {
            run(started);
        }
    }

    /** The intents of these actions that reach a local receiver, in order. */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // IntentFilter.match fails when the intent has a category the filter lacks, so intents
        // carrying DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Never unregistered: the list keeps growing for the whole test and fills only as the main
        // looper runs.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
