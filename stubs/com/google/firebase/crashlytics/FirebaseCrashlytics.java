/*
 * Stand-in for the Crashlytics crash-reporting service (not rebuilt): the two members that
 * MrsMainThreadWatchdog looks up by reflection, keeping each logged message so it can be read.
 */
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private final List<String> messages = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public synchronized void log(String message) {
        messages.add(message);
    }

    public synchronized List<String> getMessages() {
        return new ArrayList<>(messages);
    }
}
