package com.mivorio.dev756127.app887496;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The Audio460219 screen, run with AudioService and AudioCacheService bound for real. */
@RunWith(RobolectricTestRunner.class)
public class Audio460219Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private ActivityController<Audio460219> controller;
	private Audio460219 screen;
	private RecyclerView list;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class).onBind(new Intent()));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(new Intent()));
		controller = Robolectric.buildActivity(Audio460219.class).setup();
		screen = controller.get();
		pump();
		list = screen.findViewById(R.id.recycler);
	}

	/** The services' local receivers would otherwise outlive the test. */
	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		services.values().forEach(Service::onDestroy);
	}

	/** Hands each started service its intent (an IntentService through onHandleIntent) till all is quiet. */
	private void pump() {
		for (Intent intent; ; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			if ((intent = shadowOf(app).getNextStartedService()) == null) return;
			// Robolectric lists the screen's two bind intents among the started ones.
			if (intent.getAction() == null || intent.getAction().endsWith("audio.action.START")) continue;
			try {
				Service service = service(Class.forName(intent.getComponent().getClassName()));
				if (service instanceof IntentService) {
					Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(service, intent);
				} else {
					service.onStartCommand(intent, 0, 1);
				}
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}

	private Service service(Class<?> type) {
		return services.computeIfAbsent(type,
				t -> Robolectric.buildService(t.asSubclass(Service.class)).create().get());
	}

	private View row(int index) {
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithItsOwnPlaylistAndARowTapPlaysIt() {
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("First Chime", text(row(0), R.id.title));

		row(1).performClick();
		pump();

		AudioService audio = (AudioService) service(AudioService.class);
		assertTrue(audio.isPlaying());
		assertEquals("Second Chime", audio.getCurrentItem().title);
		assertEquals("Second Chime", text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	/** Unlike Audio460229, which only shows a toast, unreadable tags still open the info dialog. */
	@Test
	public void trackInfoOfUnreadableTagsShowsTitleAndDescription() {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new RuntimeException("no tags"));
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(0).createContextMenu(menu);
		screen.onContextItemSelected(menu.getItem(0));
		pump();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("First Chime", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals("A short bright chime", text(dialog.getWindow().getDecorView(), R.id.description_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
	}

	/** With no current track the share text names the app, from its label resource. */
	@Test
	public void shareWithoutATrackNamesTheApp() {
		shadowOf(screen).clickMenuItem(R.id.share);

		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Audio", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
