/*
 * Stand-in for the engine's native library (the host, not rebuilt): the shadows in this package
 * implement the plug-in's native methods by recording each call here, with its arguments, and
 * printing it. The example and the tests read what native code would have received.
 */
package com.pelrivia.host;

import java.util.ArrayList;
import java.util.List;

public final class NativeCalls {
    private static final List<String> calls = new ArrayList<>();

    private NativeCalls() {
    }

    static synchronized void record(String call) {
        calls.add(call);
        System.out.println("native <- " + call);
    }

    public static synchronized List<String> all() {
        return new ArrayList<>(calls);
    }

    public static synchronized void clear() {
        calls.clear();
    }
}
