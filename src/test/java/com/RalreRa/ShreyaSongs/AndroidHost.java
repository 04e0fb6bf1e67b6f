/*
 * A test harness around Robolectric's application. The constructor clears the
 * LocalBroadcastManager singleton and the AudioCacheService registry, then records every listed
 * AudioCache result broadcast. settle repeats one pass: start the services Robolectric recorded,
 * run the worker loopers, wait for the AsyncTask serial executor and idle the main looper. It
 * stops once a pass starts no service and finds the main looper idle. Tests read results with last
 * and reach the running service with service.
 */
package com.RalreRa.ShreyaSongs;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for AudioCacheService under Robolectric, which only records the services
 * that the code starts: it starts them, runs their worker threads and the main looper until all
 * is done, and keeps every AudioCache broadcast the service sends.
 */
final class AndroidHost
{
    static final String ACTION = "com.RalreRa.ShreyaSongs.AudioCache.action.";
    static final String BROADCAST = "com.RalreRa.ShreyaSongs.AudioCache.broadcast.";
    static final String EXTRA = "com.RalreRa.ShreyaSongs.extra.";
    /**
     * Only these result names are registered, so any other AudioCache broadcast is not recorded.
     */
    private static final String[] BROADCASTS = {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
        "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED"};

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts startCommand calls across all services. settle compares it before and after a pass to
     * tell whether anything new was started.
     */
    private int startId;

    AndroidHost ()
    {
        // A new process for the app: no receivers or cache maps are left from an earlier one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Cleared along with the broadcast manager, so each test starts with no map left over from
        // an earlier test.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        IntentFilter filter = new IntentFilter();
        for (String name : BROADCASTS) filter.addAction(BROADCAST + name);
        // The services add CATEGORY_DEFAULT to their broadcasts, and a filter must list every
        // category an intent carries for it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive (Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * An AudioCache action with extras given as pairs of the extra's last word and its value.
     */
    static Intent intent (String action, Object... extras)
    {
        Intent intent = new Intent(ACTION + action);
        for (int i = 0; i < extras.length; i += 2)
        {
            // Extras come in name and value pairs. Booleans become boolean extras and every other
            // value is cast to String, so ("FILENAME", "songs", "ONLY_IF_CHANGED", true) yields
            // one String extra and one boolean extra. The array must hold whole pairs.
            if (extras[i + 1] instanceof Boolean) intent.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
            else intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
        }
        return intent;
    }

    /**
     * Starts AudioCacheService with the intent, as startService does, and runs all it sets off.
     */
    AudioCacheService start (Intent intent)
    {
        // Robolectric only queues the started intent; settle then creates and runs the service.
        app.startService(intent.setClass(app, AudioCacheService.class));
        settle();
        return service();
    }

    /**
     * The last AudioCache broadcast of that name, or null.
     */
    Intent last (String name)
    {
        Intent found = null;
        // Scans every recorded broadcast and keeps the last match, so a later broadcast with the
        // same name wins.
        for (Intent broadcast : broadcasts) if (broadcast.getAction().equals(BROADCAST + name)) found = broadcast;
        return found;
    }

    AudioCacheService service ()
    {
        // Throws NullPointerException when AudioCacheService was never started or has since been
        // stopped.
        return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
    }

    /**
     * Creates each recorded service once and hands it every intent started for it.
     */
    void startServices () throws ClassNotFoundException
    {
        // Robolectric's queue yields each started intent once, in start order, and the loop drains
        // it.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
        {
            String name = next.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null)
            {
                // buildService with create runs onCreate once. Later intents for the same class
                // reuse this controller, as a running service would.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create();
                services.put(name, controller);
            }
            // The rising startId is what settle takes as its sign of new work.
            controller.withIntent(next).startCommand(0, ++startId);
        }
    }

    /**
     * Destroys a service, as stopService does, and waits for its worker thread to end.
     */
    void stop (Class<? extends Service> service)
    {
        // Removing the controller means the next start of that class creates a fresh instance.
        Service running = services.remove(service.getName()).destroy().get();
        if (!(running instanceof IntentService)) return;
        // IntentService.onDestroy quits its looper, so join returns once the intent being handled
        // has finished.
        try
        {
            ((Looper) ReflectionHelpers.getField(running, "mServiceLooper")).getThread().join();
        }
        catch (InterruptedException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Runs started services, worker threads, AsyncTasks and the main looper until none has work.
     */
    void settle ()
    {
        try
        {
            boolean busy = true;
            while (busy)
            {
                // Start count before this pass.
                int started = startId;
                startServices();
                for (Looper looper : ShadowLooper.getAllLoopers())
                {
                    // Runs the messages queued on each live background looper, which includes the
                    // IntentService worker threads.
                    if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
                }
                CountDownLatch tasks = new CountDownLatch(1);
                // The serial executor runs its tasks in order, so this marker runs only after
                // every earlier AsyncTask has finished doInBackground.
                AsyncTask.SERIAL_EXECUTOR.execute(tasks::countDown);
                // Waits at most 10 seconds and carries on whether or not the marker ran.
                tasks.await(10, TimeUnit.SECONDS);
                // Another pass is needed when a service was started or the main looper had work,
                // since that work may start or post more. The idle call after the check runs that
                // work before the next pass.
                busy = started != startId || !shadowOf(Looper.getMainLooper()).isIdle();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        catch (ClassNotFoundException | InterruptedException ex)
        {
            throw new IllegalStateException(ex);
        }
    }
}
