package com.solreto.auth;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public class EventBusHelper {
    private static MainThreadBus bus;

    public static void register(Object object) {
        // The bus is created on first use by whichever of the three methods runs first.
        if (bus == null) {
            bus = new MainThreadBus();
        }
        // register runs on the calling thread; only post is moved to the main thread by
        // MainThreadBus.
        bus.register(object);
    }

    public static void unregister(Object object) {
        if (bus == null) {
            bus = new MainThreadBus();
        }
        bus.unregister(object);
    }

    public static void post(final Object event) {
        if (bus == null) {
            bus = new MainThreadBus();
        }
        bus.post(event);
    }

    // Runs the call on the main thread when invoked from another thread
    private static class MainThreadBus extends Bus {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        @Override
        public void post (final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }
    }
}
