/*
 * Runs Robolectric's recorded service starts inside a test. runAll idles the main looper, then
 * takes the recorded start intents one at a time and hands each to run, idling the main looper
 * again after each, so broadcasts and new starts that a service posts are picked up by the next
 * pass. keep and run share the running map, so a service that is kept, or left running by run,
 * gets later intents instead of a fresh instance.
 */
package com.Galrovo.songs.safouanee;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of the Android host that runs started services. Robolectric records startService calls
 * without running them, so this takes each recorded intent in turn and runs its service as Android
 * would: an IntentService is created, handles the intent on its worker thread and is destroyed;
 * any other service is created once and then gets onStartCommand for each intent, until none is left.
 */
public final class HostServices
{
	/**
	 * Keyed by the service's class name, so a second intent for the same class reaches the same
	 * instance.
	 */
	private final Map<String, Service> running = new HashMap<>();
	/**
	 * Incremented before each delivery, so start ids count 1, 2, 3 across all services of this
	 * host.
	 */
	private int startId;

	/** A service that already runs (one a test bound to) gets the intents started for its class. */
	public HostServices keep(Service service)
	{
		running.put(service.getClass().getName(), service);
		return this;
	}

	/** Runs every recorded start, and the starts those make, until none is left. */
	public void runAll() throws Exception
	{
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			run(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void run(Intent intent) throws Exception
	{
		String name = intent.getComponent().getClassName();
		Service service = running.get(name);
		if (service != null)
		{
			service.onStartCommand(intent, 0, ++startId);
			return;
		}
		// If the named class cannot be loaded, or is not a Service, this throws, and that
		// exception ends runAll.
		Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
		ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
		if (controller.get() instanceof IntentService)
		{
			// The IntentService's work waits on its own looper, read here by reflection from the
			// private field; idling that looper runs onHandleIntent before destroy.
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			shadowOf((Looper) field.get(controller.get())).idle();
			controller.destroy();
		}
		else
		{
			running.put(name, controller.get());
		}
	}
}
