package com.elnonia.olo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.platform.base.common.util.helper.CommonUtils;
import app.web.AppConfig;
import app.web.DownloadCache;

import com.elnonia.olo.views.ActInit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import standin.WebServiceStandIn;

/**
 * Runs the stand-in web service on the manifest's WEB_API_URL port and drives the app as the
 * device would: background work runs for real while the main looper is idled.
 */
public abstract class AppTestBase {

    /**
     * Replaced in every test; stopServer stops it so the port is free for the next.
     */
    public WebServiceStandIn server;

    @Before
    public void startServer() throws Exception {
        // Static state outlives each test's application in Robolectric's shared class loader.
        AppConfig.webCacheMap.clear();
        App.store.clear();
        DownloadCache.downloadIds.clear();
        // A request left waiting by a failed test must not hold up the next test's tasks.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        // The server listens where the app's own requests go, so the port comes from the manifest
        // URL.
        String url = CommonUtils.getMetaData(RuntimeEnvironment.getApplication(), "WEB_API_URL");
        server = new WebServiceStandIn().start(new URI(url).getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public static void idleUntil(String what, BooleanSupplier condition) {
        // Thirty seconds of wall time, not looper time, since the awaited work runs on real
        // threads.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            // The short sleep leaves the background threads time to run; an interrupt only ends
            // the sleep early.
            try { Thread.sleep(10); } catch (InterruptedException e) { }
        }
        // One more idle runs whatever was posted by the work that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs work on a background thread, as the app's tasks do, idling the main looper meanwhile.
     */
    public static <T> T offMain(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<T>(work);
        new Thread(task).start();
        idleUntil("background work", task::isDone);
        // Never blocks here, as the task is done; an exception from the work comes back wrapped in
        // ExecutionException.
        return task.get();
    }

    /**
     * Launches the app as the device's launcher does.
     */
    public static ActInit launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(ActInit.class, intent).setup().get();
    }

    /**
     * Waits until the activity starts another one, then creates that one as the system would.
     */
    public static Activity follow(Activity from) {
        // A one-slot array, because a lambda can only capture effectively final locals.
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent, so the condition both checks for it and
        // keeps it.
        idleUntil("an activity after " + from.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        try {
            // A class that can't be found or isn't an Activity fails the test.
            Class<? extends Activity> type = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
