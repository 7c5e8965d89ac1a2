/*
 * Stands in for the system around Robolectric. launch resolves the manifest's launcher activity,
 * service hands out one shared instance per service class, and pump loops until the main looper,
 * queued start intents, other loopers and background tasks are all idle. All state is static and
 * is reset whenever Robolectric supplies a new Application, so each test starts with no services
 * and a fresh task executor.
 */
package com.britenia.mozika.rai.khalidmss;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What Android does for the app and Robolectric leaves undone: it starts the launcher activity,
 * delivers every startService intent to the app's real service (one instance per class, which
 * is also the one bound by HostContextImpl), and waits for the services' and tasks' threads.
 */
public final class Host {
	/**
	 * Live service controllers keyed by class name; an entry is removed and destroyed once its
	 * service stops itself.
	 */
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Number of background tasks still running on their own threads; pump reads it to decide
	 * whether to wait.
	 */
	private static final AtomicInteger runningTasks = new AtomicInteger();
	private static Application application;
	/**
	 * Incremented for every delivered intent, so each onStartCommand call gets a new start id, as
	 * the system gives.
	 */
	private static int startId;

	private Host() {
	}

	private static Application app() {
		Application current = RuntimeEnvironment.getApplication();
		// A new Application means a new test, so services from the old one are dropped and the
		// executor is installed again.
		if (current != application) {
			application = current;
			services.clear();
			// Each background task runs on a new real thread counted in runningTasks, so pump can
			// wait for it instead of running it inline.
			ShadowPausedAsyncTask.overrideExecutor(new Executor() {
				public void execute(final Runnable task) {
					runningTasks.incrementAndGet();
					new Thread(new Runnable() {
						public void run() {
							try {
								task.run();
							} finally {
								runningTasks.decrementAndGet();
							}
						}
					}).start();
				}
			});
		}
		return application;
	}

	/** Starts the activity that the manifest names as MAIN/LAUNCHER, as the launcher does. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		// Takes the first match; a manifest with no launcher activity throws here.
		ResolveInfo info = app().getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setClassName(app(), info.activityInfo.name);
		// setup creates, starts, resumes and shows the activity, and pump then runs the work those
		// steps posted.
		ActivityController<T> controller = Robolectric.buildActivity((Class<T>) classOf(info.activityInfo.name), main).setup();
		pump();
		return controller;
	}

	/** The running instance of a service, created the first time it is needed. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(ComponentName component) {
		ServiceController<? extends Service> controller = services.get(component.getClassName());
		if (controller == null) {
			// Only create is called here; start intents reach the service separately through
			// deliver.
			controller = Robolectric.buildService((Class<? extends Service>) classOf(component.getClassName())).create();
			services.put(component.getClassName(), controller);
		}
		return (T) controller.get();
	}

	private static Class<?> classOf(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// Wraps the checked exception so callers need not handle it.
			throw new IllegalArgumentException(e);
		}
	}

	public static <T extends Service> T service(Class<T> serviceClass) {
		return service(new ComponentName(app(), serviceClass));
	}

	/**
	 * Runs everything that is pending: main-looper tasks, started services (an IntentService that
	 * stopped itself is destroyed, and a new one takes the next intent), service threads and
	 * background tasks, until nothing is left.
	 */
	public static void pump() {
		ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
		while (true) {
			mainLooper.idle();
			Intent intent = shadowOf(app()).getNextStartedService();
			// Each started-service intent is handled before anything else, and the loop starts
			// over because handling it may post more work.
			if (intent != null) {
				deliver(intent);
				continue;
			}
			// busy records that something ran or is still running in this pass, which forces
			// another pass.
			boolean busy = runningTasks.get() > 0;
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
					shadowOf(looper).idle();
					busy = true;
				}
			}
			if (runningTasks.get() > 0) {
				// Yields so task threads can progress while the loop keeps polling.
				Thread.yield();
			}
			// Returns only after a pass in which no task was running, no other looper had work and
			// the main looper is idle.
			if (!busy && mainLooper.isIdle()) {
				return;
			}
		}
	}

	private static void deliver(Intent intent) {
		Service service = service(intent.getComponent());
		service.onStartCommand(intent, 0, ++startId);
		// Idling the other loopers runs the work an IntentService hands to its worker thread's
		// looper, so any stopSelf has happened before the check below.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper()) {
				shadowOf(looper).idle();
			}
		}
		// A stopped service is destroyed and forgotten, so the next intent for its class creates a
		// new instance.
		if (shadowOf(service).isStoppedBySelf()) {
			services.remove(intent.getComponent().getClassName()).destroy();
		}
	}
}
