package com.pelrivia.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorvoza.mrs.MrsMainThreadWatchdog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MrsMainThreadWatchdogTest {

    /** Moves Robolectric's clock on while the main looper runs nothing, then lets it run the ping. */
    private static void stallMainThreadFor(long millis, long step) throws InterruptedException {
        Thread.sleep(700);
        for (long stalled = 0; stalled < millis; stalled += step) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(step));
            Thread.sleep(600);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1100);
    }

    private static List<String> logged() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MrsWatchdog")) {
            messages.add(item.msg);
        }
        return messages;
    }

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
        Thread unity = new Thread(() -> {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException ignored) {
            }
        }, "UnityMain");
        unity.start();
        MrsMainThreadWatchdog.start();
        MrsMainThreadWatchdog.start();
        List<Thread> watchdogs = threadsNamed("MrsWatchdog");
        try {
            assertEquals(1, watchdogs.size());
            stallMainThreadFor(7000, 1000);
        } finally {
            watchdogs.forEach(Thread::interrupt);
            unity.interrupt();
        }

        List<String> messages = logged();
        assertEquals(3, messages.size());
        assertTrue(messages.get(0), messages.get(0).matches("(?s)Hilo principal bloqueado [23]\\d{3} ms\n"
                + "principal:\n.*\nunity:\n.*MrsMainThreadWatchdogTest.*"));
        assertTrue(messages.get(1), messages.get(1).matches("(?s)Hilo principal bloqueado [45]\\d{3} ms\n.*"));
        assertTrue(messages.get(2), messages.get(2).matches("Hilo principal libre tras \\d+ ms"));
        assertEquals(messages, FirebaseCrashlytics.getInstance().getMessages());
    }

    private static List<String> runWatchdogWhile(long millis, long step) throws InterruptedException {
        Thread watchdog = new Thread(new MrsMainThreadWatchdog());
        watchdog.start();
        try {
            stallMainThreadFor(millis, step);
        } finally {
            watchdog.interrupt();
        }
        return logged();
    }

    @Test
    public void aStallUnderTwoSecondsNotesNeitherWarningNorRecovery() throws Exception {
        assertEquals(Collections.emptyList(), runWatchdogWhile(1500, 500));
    }

    @Test
    public void aTickThatSleptPastTwoSecondsStartsOver() throws Exception {
        assertEquals(Collections.emptyList(), runWatchdogWhile(4500, 4500));
    }
}
