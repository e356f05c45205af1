package com.TorriDor.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as Android would under Robolectric: the project's own services are created for the
 * activity's binds, and each started intent is handed to its service.
 */
class AppHarness
{
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    ActivityController<Audio588441> controller;
    /** Robolectric lists a bind among the started intents; Android starts nothing for it. */
    private final List<Intent> bindIntents = new ArrayList<>();

    AppHarness()
    {
        newProcess();
        // Every track is a 3 s sound that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
        {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source)
            {
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
        audio = bindable(AudioService.class, new Intent("com.TorriDor.music.audio.action.START", null, app, AudioService.class));
        cache = bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    /** Creates the service and hands its binder to the activity's bind with that intent. */
    private <T extends Service> T bindable(Class<T> type, Intent bindIntent)
    {
        T service = Robolectric.buildService(type).create().get();
        bindIntents.add(bindIntent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, new ComponentName(app, type), service.onBind(bindIntent));
        return service;
    }

    Audio588441 launch()
    {
        controller = Robolectric.buildActivity(Audio588441.class).setup();
        deliver();
        return controller.get();
    }

    /** Hands every started intent to its service, and lets the main thread run, until none is left. */
    void deliver()
    {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            String name = intent.getComponent().getClassName();
            if (isBind(intent))
                continue;
            if (name.equals(AudioService.class.getName()))
                audio.onStartCommand(intent, 0, 1);
            else if (name.equals(AudioCacheService.class.getName()))
                cache.onStartCommand(intent, 0, 1);
            else
                runIntentService(name, intent);
            idle();
        }
    }

    /** Statics outlive a test: as in a new process, no cache is registered and no receiver of another test listens. */
    static void newProcess()
    {
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private boolean isBind(Intent intent)
    {
        for (Intent bind : bindIntents)
            if (bind.filterEquals(intent))
                return true;
        return false;
    }

    void runIntentService(String name, Intent intent)
    {
        try
        {
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(name);
            IntentService service = Robolectric.buildService(type, intent).create().get();
            service.onStartCommand(intent, 0, 1);
            // Waits until the worker thread has handled the intent.
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
