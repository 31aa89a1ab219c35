/*
 * Stand-in for TrialPay's SDK manager (outside SDK, not served): keeps, per context, the sid, the
 * registered touchpoints (name and vic) and the event listeners in memory. Opening a registered
 * touchpoint shows a plain offer dialog and tells the listeners it opened; dismissing the dialog
 * tells them it closed. An unregistered name opens nothing.
 */
package com.trialpay.android.base;

import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrialpayManager {

    public interface EventListener {
        void onOpen(String touchpointName);

        void onClose(String touchpointName);
    }

    private static TrialpayManager instance;

    private final Context context;
    private final Map<String, String> vics = new HashMap<String, String>();
    private final List<EventListener> listeners = new ArrayList<EventListener>();
    private String sid;

    private TrialpayManager(Context context) {
        this.context = context;
    }

    public static synchronized TrialpayManager getInstance(Context context) {
        if (instance == null || instance.context != context) {
            instance = new TrialpayManager(context);
        }
        return instance;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void registerVic(String touchpointName, String vic) {
        vics.put(touchpointName, vic);
    }

    public void addEventListener(EventListener listener) {
        listeners.add(listener);
    }

    public void open(final String touchpointName) {
        String vic = vics.get(touchpointName);
        if (vic == null) {
            return;
        }
        AlertDialog offers = new AlertDialog.Builder(context)
                .setTitle(touchpointName)
                .setMessage("Offers " + vic + " for " + sid)
                .setNegativeButton("X", null)
                .create();
        offers.setOnDismissListener(dialog -> {
            for (EventListener listener : new ArrayList<EventListener>(listeners)) {
                listener.onClose(touchpointName);
            }
        });
        offers.show();
        for (EventListener listener : new ArrayList<EventListener>(listeners)) {
            listener.onOpen(touchpointName);
        }
    }
}
