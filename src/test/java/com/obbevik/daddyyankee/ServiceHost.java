package com.obbevik.daddyyankee;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the services that the code under test starts, as Android would: one instance a service,
 * created on its first start, each start handed to its onStartCommand on the main thread, an
 * IntentService destroyed once it has stopped itself after its last start, and the binder of a
 * service made bindable handed to bindService.
 */
final class ServiceHost {
    private final Application application = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    /**
     * Starts as a new process would: no local broadcast receivers, no registered caches and no
     * current playlist.
     */
    ServiceHost() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Collects the local broadcasts of these actions in the order they arrive.
     */
    List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Creates the service and hands its binder to the bindService calls for it.
     */
    <T extends Service> T bindable(Class<T> serviceClass) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        running.put(serviceClass, controller);
        Intent intent = new Intent(application, serviceClass);
        bindIntents.add(intent);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(application, serviceClass), controller.get().onBind(intent));
        return controller.get();
    }

    /**
     * The running instance of the service, or null.
     */
    <T extends Service> T get(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass);
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    /**
     * Runs the started services and the main looper until the condition holds; fails after 15 s.
     */
    void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the started services until no IntentService is left running, so that no work of a test
     * outlasts it.
     */
    void finish() {
        runUntil(() -> running.values().stream().noneMatch(controller -> controller.get() instanceof IntentService));
    }

    private void runStartedServices() {
        for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = running.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Class<?>, ServiceController<? extends Service>> entry = it.next();
            Integer lastStartId = lastStartIds.get(entry.getKey());
            Service service = entry.getValue().get();
            if (service instanceof IntentService && lastStartId != null && shadowOf(service).getStopSelfId() == lastStartId) {
                entry.getValue().destroy();
                it.remove();
            }
        }
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (bindIntents.stream().anyMatch(intent::filterEquals)) {
                continue;  // Robolectric lists a bindService call among the started services.
            }
            Class<? extends Service> serviceClass;
            try {
                serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            ServiceController<? extends Service> controller = running.get(serviceClass);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass, intent).create();
                running.put(serviceClass, controller);
            }
            lastStartIds.put(serviceClass, ++startId);
            controller.get().onStartCommand(intent, 0, startId);
        }
    }
}
