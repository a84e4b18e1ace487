package com.mivorio.dev756127.app887496;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs a screen as the app runs it: AudioService and AudioCacheService are bound for real, each
 * started service gets its intent (an IntentService through onHandleIntent), and every media
 * source plays as a 10 s track. Call finish() after each test: LocalBroadcastManager is static, and
 * the receivers of a service or screen left alive would reach into later test classes.
 */
public final class ScreenTestSupport {
	public static final String APP = "com.mivorio.dev756127.app887496.";

	/**
	 * One instance per service class, so a bind and a later start intent reach the same object.
	 */
	private final Map<Class<?>, Service> services = new HashMap<>();
	private final List<ActivityController<?>> screens = new ArrayList<>();
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Field initializers run in order: services and screens must stay declared above these two, or
	 * service() meets a null map.
	 */
	public final AudioService audio = service(AudioService.class);
	public final AudioCacheService cache = service(AudioCacheService.class);

	public ScreenTestSupport() {
		// Every source reports a 10000 ms duration and a 100 ms preparation delay; click() idles
		// exactly that delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
		// The audio service answers every bind; the cache service the screens' own bind intent.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), binder(audio));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), binder(cache));
	}

	/** Creates, starts and resumes the screen, then lets its playlist load. */
	public <T extends Activity> ActivityController<T> start(Class<T> screen) {
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		screens.add(controller);
		pump();
		return controller;
	}

	/** Destroys the screens started here, then the services created here. */
	public void finish() {
		// Screens close first, so they unbind and unregister while the services still exist.
		screens.forEach(ActivityController::close);
		services.values().forEach(Service::onDestroy);
	}

	/** Taps the view, hands on what that started and lets the player prepare. */
	public void click(View view) {
		view.performClick();
		pump();
		// 100 ms matches the preparation delay set in the constructor, so a player started by the
		// click is prepared.
		idle(100);
	}

	/** Long-presses the screen's row at index and picks its context menu entry with that title. */
	public void contextItem(Activity screen, int index, int titleId) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(screen.getString(titleId))) {
				screen.onContextItemSelected(item);
				pump();
				return;
			}
		}
		// Reached only when no entry's title equals the string, so a wrong titleId fails the test
		// here.
		throw new AssertionError("no context menu entry " + screen.getString(titleId));
	}

	/**
	 * Asks for the first row's track info and recreates the screen while the lookup still runs.
	 * Android then shows the saved progress dialog (3) again before the playlist has reloaded;
	 * Robolectric does not, so it is shown here.
	 */
	public void recreateDuringTrackInfo(ActivityController<? extends Activity> controller) {
		// Queued AsyncTasks never run, which keeps the track info lookup pending across the
		// recreate.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		contextItem(controller.get(), 0, R.string.audio_context_menu_track_info);
		controller.recreate().get().showDialog(3);
		pump();
	}

	public static View row(Activity screen, int index) {
		// Null when the row at index is not laid out.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(index);
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Hands every started service its intent and runs the main looper until all is quiet. */
	public void pump() {
		Intent intent;
		// idle(0) runs only tasks already due, without moving the clock. Each delivered intent may
		// start more, so this repeats until none is left.
		do {
			idle(0);
			intent = shadowOf(app).getNextStartedService();
			if (intent != null && !isBind(intent)) {
				deliver(intent);
			}
		} while (intent != null);
	}

	/** Runs the main looper, moving its clock on by millis. */
	public void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until done holds, for work that ends on another thread; 10 s at most. */
	public void await(BooleanSupplier done) {
		// 500 × 20 ms = 10 s. On timeout this returns without failing, so the caller must assert
		// done itself.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			pump();
		}
	}

	/** Robolectric lists the screens' bind intents among the started ones. */
	private boolean isBind(Intent intent) {
		// filterEquals compares action, data, type, class and categories, not extras.
		return intent.filterEquals(new Intent(app, AudioCacheService.class))
				|| intent.filterEquals(new Intent(APP + "audio.action.START", null, app, AudioService.class));
	}

	private void deliver(Intent intent) {
		try {
			// Every started intent must name a component; the service is created on first use if
			// needed.
			Service service = (Service) service(Class.forName(intent.getComponent().getClassName()));
			if (service instanceof IntentService) {
				// onHandleIntent is protected, so it is called by reflection, on the test thread
				// rather than a worker, so it finishes before pump goes on.
				Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				onHandleIntent.setAccessible(true);
				onHandleIntent.invoke(service, intent);
			} else {
				service.onStartCommand(intent, 0, 1);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	private <S> S service(Class<S> type) {
		Service service = services.get(type);
		if (service == null) {
			// Only onCreate runs here; start intents arrive through deliver().
			service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
			services.put(type, service);
		}
		return (S) service;
	}

	private static IBinder binder(Service service) {
		// Taken once, at construction: every bind gets this same binder.
		return service.onBind(new Intent());
	}
}
