// Stand-in for the Nimbus service container (jp.ossc.nimbus), written for X-PUSH.
package jp.ossc.nimbus.daemon;

import jp.ossc.nimbus.core.ServiceManagerFactory;

/**
 * Runs a {@link DaemonRunnable} in a daemon thread: onStart (false ends it), then while
 * running: consume(provide()). A Throwable from provide or consume is logged and the loop
 * goes on. After the loop: garbage(), then onStop(). stop() interrupts the thread (releasing
 * select(), sleep and queue waits) and waits a bounded time for it to end.
 */
public class Daemon implements DaemonControl {

    /** How long stop() waits for the thread to end. */
    private static final long DEFAULT_STOP_WAIT = 3000L;

    private final DaemonRunnable runnable;
    private volatile String name;
    private volatile Thread thread;
    private volatile boolean running;
    private volatile boolean suspended;
    private final Object suspendLock = new Object();

    public Daemon(DaemonRunnable runnable) {
        this.runnable = runnable;
    }

    public void setName(String name) {
        this.name = name;
        Thread t = thread;
        if (t != null && name != null) {
            t.setName(name);
        }
    }

    public String getName() {
        return name;
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        suspended = false;
        Thread t = new Thread(new Runnable() {
            public void run() {
                loop();
            }
        });
        if (name != null) {
            t.setName(name);
        } else {
            t.setName("Daemon " + runnable.getClass().getName());
        }
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    /** Stops the loop and waits up to 3 seconds for the thread to end. */
    public void stop() {
        stop(DEFAULT_STOP_WAIT);
    }

    /** Stops the loop and waits up to wait milliseconds (0: no wait) for the thread to end. */
    public void stop(long wait) {
        Thread t;
        synchronized (this) {
            if (!running) {
                return;
            }
            running = false;
            t = thread;
        }
        synchronized (suspendLock) {
            suspended = false;
            suspendLock.notifyAll();
        }
        if (t == null || t == Thread.currentThread()) {
            return;
        }
        t.interrupt();
        if (wait > 0) {
            try {
                t.join(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void suspend() {
        if (running && !suspended && runnable.onSuspend()) {
            suspended = true;
        }
    }

    public void resume() {
        if (suspended && runnable.onResume()) {
            synchronized (suspendLock) {
                suspended = false;
                suspendLock.notifyAll();
            }
        }
    }

    private void loop() {
        boolean started;
        try {
            started = runnable.onStart();
        } catch (Throwable e) {
            log("onStart failed", e);
            started = false;
        }
        if (!started) {
            running = false;
            return;
        }
        while (running) {
            if (suspended) {
                synchronized (suspendLock) {
                    while (suspended && running) {
                        try {
                            suspendLock.wait();
                        } catch (InterruptedException e) {
                            // stop() clears suspended and running
                        }
                    }
                }
                continue;
            }
            try {
                Object o = runnable.provide(this);
                runnable.consume(o, this);
            } catch (Throwable e) {
                if (running) {
                    log("exception in loop", e);
                }
            }
        }
        Thread.interrupted(); // clear the interrupt of stop() before the cleanup calls
        try {
            runnable.garbage();
        } catch (Throwable e) {
            log("garbage failed", e);
        }
        try {
            runnable.onStop();
        } catch (Throwable e) {
            log("onStop failed", e);
        }
    }

    private void log(String what, Throwable e) {
        ServiceManagerFactory.getLogger().write("WARN",
                "daemon " + Thread.currentThread().getName() + ": " + what, e);
    }
}
