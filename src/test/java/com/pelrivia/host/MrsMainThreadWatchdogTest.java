/*
 * Runs MrsMainThreadWatchdog while Robolectric's clock advances over a main looper that runs
 * nothing. It checks the MrsWatchdog log lines against the messages FirebaseCrashlytics kept.
 */
package com.pelrivia.host;

import static com.pelrivia.host.GameHostExample.stallMainThreadFor;
import static com.pelrivia.host.GameHostExample.startUnityMain;
import static com.pelrivia.host.GameHostExample.watchdogLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvoza.mrs.MrsMainThreadWatchdog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MrsMainThreadWatchdogTest {

    /**
     * Matches exact names among the threads alive when called, which lets the test show that a
     * second start() spawns no second watchdog.
     */
    private static List<Thread> threadsNamed(String name) {
        List<Thread> found = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)) {
                found.add(thread);
            }
        }
        return found;
    }

    @Test
    public void warnsTwiceWithStacksWhileTheMainThreadIsStuckAndThenNotesTheRecovery() throws Exception {
        Thread unity = startUnityMain();
        MrsMainThreadWatchdog.start();
        MrsMainThreadWatchdog.start();
        List<Thread> watchdogs = threadsNamed("MrsWatchdog");
        try {
            assertEquals(1, watchdogs.size());
            stallMainThreadFor(7000, 1000);
        } finally {
            // Interrupting in finally ends the watchdog and the idle UnityMain thread even when an
            // assertion fails, so neither keeps running after the test.
            watchdogs.forEach(Thread::interrupt);
            unity.interrupt();
        }

        List<String> messages = watchdogLog();
        // A 7000 ms stall is expected to give exactly two warnings and then one recovery note. The
        // first warning falls in 2000 to 3999 ms and carries the principal and unity stacks; the
        // second falls in 4000 to 5999 ms.
        assertEquals(3, messages.size());
        assertTrue(messages.get(0), messages.get(0).matches("(?s)Hilo principal bloqueado [23]\\d{3} ms\n"
                + "principal:\n.*\nunity:\n.*GameHostExample\\.lambda\\$startUnityMain.*"));
        assertTrue(messages.get(1), messages.get(1).matches("(?s)Hilo principal bloqueado [45]\\d{3} ms\n.*"));
        assertTrue(messages.get(2), messages.get(2).matches("Hilo principal libre tras \\d+ ms"));
        assertEquals(messages, FirebaseCrashlytics.getInstance().getMessages());
    }

    private static List<String> runWatchdogWhile(long millis, long step) throws InterruptedException {
        // Runs a fresh instance directly on its own thread, without going through start().
        Thread watchdog = new Thread(new MrsMainThreadWatchdog());
        watchdog.start();
        try {
            stallMainThreadFor(millis, step);
        } finally {
            watchdog.interrupt();
        }
        return watchdogLog();
    }

    @Test
    public void aStallUnderTwoSecondsNotesNeitherWarningNorRecovery() throws Exception {
        assertEquals(Collections.emptyList(), runWatchdogWhile(1500, 500));
    }

    @Test
    public void aTickThatSleptPastTwoSecondsStartsOver() throws Exception {
        // The clock jumps 4500 ms in one advance, and the expected log is still empty.
        assertEquals(Collections.emptyList(), runWatchdogWhile(4500, 4500));
    }
}
