package com.solreto.auth;

import android.os.Handler;
import android.os.Looper;

public class EventBusHelper {
    private static MainThreadBus bus;

    public static void register(Object object) {
        // The bus is created on first use by whichever of the three methods runs first.
        if (bus == null) {
            bus = new MainThreadBus();
        }
        // register goes through the overridden i, so when called off the main thread the
        // registration takes effect only once the main looper runs the posted task.
        bus.i(object);
    }

    public static void unregister(Object object) {
        if (bus == null) {
            bus = new MainThreadBus();
        }
        bus.j(object);
    }

    public static void post(final Object event) {
        if (bus == null) {
            bus = new MainThreadBus();
        }
        bus.l(event);
    }

    // Runs the call on the main thread when invoked from another thread
    private static class MainThreadBus extends b.d.a.b_2 {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        @Override
        public void i (final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.i(event);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainThreadBus.super.i(event);
                    }
                });
            }
        }
    }
}
