/*
 * A single daemon thread posts a ping to the Android main looper and, while the ping stays
 * unprocessed, emits warnings at fixed delays with truncated stacks of the main thread and of a
 * thread named "UnityMain". The ping runs on the main thread and stores its time in handledAt,
 * which the watchdog loop compares with the time it posted the ping. Each warning and each later
 * recovery goes through note, which writes to the Android log and forwards the same text to
 * Crashlytics by reflection.
 */
package com.dorvoza.mrs;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

/**
 * Hilo de fondo que manda un latido al hilo principal de Android y, si no vuelve a tiempo,
 * anota en el log (y en Crashlytics, si está presente) que el hilo principal está bloqueado,
 * junto con el stack del hilo principal y, si se encuentra, el del hilo "UnityMain".
 * Cuando el hilo principal vuelve a responder después de un aviso, se anota cuánto duró.
 */
public final class MrsMainThreadWatchdog implements Runnable {

    private static final String TAG = "MrsWatchdog";
    // Demoras (en ms desde que se mandó el latido sin respuesta) a las que se anota un
    // bloqueo que sigue vivo; un aviso por cada umbral alcanzado.
    private static final long[] NOTE_AT_MS = {2000, 4000};
    private static final long CHECK_MS = 500;
    private static final long STALL_MS = 2000;
    // Cantidad máxima de frames por stack que se anota.
    private static final int MAX_FRAMES = 12;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Thread mainThread = Looper.getMainLooper().getThread();
    private final Runnable ping = new Runnable() {
        public void run() { handledAt = SystemClock.uptimeMillis(); }
    };
    /**
     * Volatile because the ping writes it on the main thread and run reads it on the watchdog
     * thread. Its initial 0 is below any posted time, so a ping that has not run yet counts as
     * pending.
     */
    private volatile long handledAt;
    private Thread unityThread;
    /**
     * Static and read only inside the synchronized start, so at most one watchdog runs per
     * process.
     */
    private static boolean started;

    /** Seguro de llamarse más de una vez: solo la primera llamada arranca el hilo. */
    public static synchronized void start() {
        if (started) return;
        started = true;
        Thread t = new Thread(new MrsMainThreadWatchdog(), TAG);
        // As a daemon, this thread does not keep the process from exiting.
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void run() {
        long stallStart = 0;
        int noted = 0;
        long lastTick = SystemClock.uptimeMillis();
        while (true) {
            try {
                Thread.sleep(CHECK_MS);
            } catch (InterruptedException e) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            // Este hilo durmió mucho más de lo pedido: no se cuenta como bloqueo del
            // hilo principal y se empieza de nuevo.
            if (now - lastTick > STALL_MS) {
                stallStart = 0;
                noted = 0;
                lastTick = now;
                continue;
            }
            // Sin latido pendiente: se manda uno y se recuerda cuándo.
            if (stallStart == 0) {
                // When the main thread is responsive, one tick posts and the next tick sees the
                // reset, so a ping goes out roughly every 1000 ms.
                mainHandler.post(ping);
                lastTick = now;
                stallStart = now;
                continue;
            }
            // Example: ping posted at 1000; at 3000 stalledFor is 2000, so the first warning
            // fires; at 5000 the second fires; after that, only the recovery message remains.
            if (handledAt < stallStart) {
                long stalledFor = now - stallStart;
                if (noted < NOTE_AT_MS.length && stalledFor >= NOTE_AT_MS[noted]) {
                    noted++;
                    note("Hilo principal bloqueado " + stalledFor + " ms", true);
                }
            } else {
                if (noted > 0) {
                    // Measured to when the ping actually ran, not when this tick noticed it, so
                    // the result is off by up to CHECK_MS less.
                    long stalledMs = handledAt - stallStart;
                    note("Hilo principal libre tras " + stalledMs + " ms", false);
                }
                stallStart = 0;
                noted = 0;
            }
            lastTick = now;
        }
    }

    /**
     * Runs only on the watchdog thread, which is therefore the sole user of the unityThread cache.
     */
    private void note(String headline, boolean withStacks) {
        StringBuilder msg = new StringBuilder().append(headline);
        if (withStacks) {
            msg.append("\nprincipal:\n").append(stack(mainThread));
            Thread unity = findUnityThread();
            if (unity != null) {
                msg.append("\nunity:\n").append(stack(unity));
            }
        }
        Log.w(TAG, msg.toString());
        // Mismo texto a Crashlytics.
        logToCrashlytics(msg.toString());
    }

    private static String stack(Thread t) {
        // A snapshot of a thread that keeps running, so the frames may already be stale when
        // logged.
        StackTraceElement[] frames = t.getStackTrace();
        StringBuilder b = new StringBuilder();
        int n = Math.min(frames.length, MAX_FRAMES);
        for (int i = 0; i < n; i++) {
            if (i > 0) b.append('\n');
            b.append(frames[i]);
        }
        return b.toString();
    }

    // Busca el hilo "UnityMain" recorriendo el grupo de hilos raíz; el resultado queda en
    // caché mientras el hilo siga vivo.
    private Thread findUnityThread() {
        if (unityThread != null && unityThread.isAlive()) return unityThread;
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        // Climbing to the root group lets the recursive enumerate reach every thread.
        while (root != null && root.getParent() != null) {
            root = root.getParent();
        }
        if (root == null) return null;
        // Sixteen spare slots, because threads started after activeCount would otherwise be
        // dropped silently by enumerate.
        Thread[] threads = new Thread[root.activeCount() + 16];
        int count = root.enumerate(threads, true);
        for (int i = 0; i < count; i++) {
            Thread t = threads[i];
            if (t != null && "UnityMain".equals(t.getName())) {
                return unityThread = t;
            }
        }
        return null;
    }

    // Por reflexión: si Crashlytics no está en el APK no hace nada.
    private static void logToCrashlytics(String message) {
        try {
            Class<?> cls = Class.forName("com.google.firebase.crashlytics.FirebaseCrashlytics");
            Object inst = cls.getMethod("getInstance").invoke(null);
            // Receives the whole message, stacks included, and any failure here is swallowed.
            cls.getMethod("log", String.class).invoke(inst, message);
        } catch (Throwable e) {
        }
    }
}
