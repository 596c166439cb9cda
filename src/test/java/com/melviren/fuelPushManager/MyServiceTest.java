/*
 * Robolectric tests for MyService, which reads six countdowns from the "TimeToNotify" preferences,
 * lowers them once per main-looper second and writes them back, posting one notification per value
 * as it passes zero. Each test seeds the preferences through start, advances fake time with tick,
 * then checks the stored values and the posted notifications. The tests cover a fresh instance
 * resuming from stored values, the service stopping itself once every value is past its window,
 * and the static StopService flag that resets every value to -1.
 */
package com.melviren.fuelPushManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

	/**
	 * Order matters: the value at index i posts notification id i + 1, so healthTimer at index 2
	 * uses id 3. TimeInMilis drops by 1000 per tick and the others drop by 1.
	 */
	static final String[] KEYS = {"TimeInMilis", "ReminderCallDuration", "healthTimer",
			"dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer"};

	final Context app = RuntimeEnvironment.getApplication();
	final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	final ShadowNotificationManager notifications = shadowOf(manager);

	SharedPreferences prefs() {
		return app.getSharedPreferences("TimeToNotify", 0);
	}

	/** As the game does: stores the six times, then starts the service. */
	MyService start(int... times) {
		SharedPreferences.Editor editor = prefs().edit();
		// Passing fewer times than keys leaves the remaining keys as already stored, which the
		// last test relies on.
		for (int i = 0; i < times.length; i++) editor.putInt(KEYS[i], times[i]);
		editor.commit();
		// The commit happens before the service is built, so the service sees the new values when
		// it starts.
		return Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
	}

	void tick(int seconds) {
		// Runs each task posted to the paused main looper that falls due within the span, which
		// drives the service's one-second steps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	String title(int id) {
		return notifications.getNotification(id).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	void assertStored(int... times) {
		// A missing key reads as 0, and the key name labels any failure.
		for (int i = 0; i < times.length; i++) assertEquals(KEYS[i], times[i], prefs().getInt(KEYS[i], 0));
	}

	@Test
	public void countsDownEverySecondAndANewInstanceResumes() {
		MyService service = start(9000, 9, 8, 7, 6, 5);
		// A repeated start still returns START_STICKY.
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
		tick(2);
		assertStored(7000, 7, 6, 5, 4, 3);

		// With the first timer stopped, the next tick's counts come only from the new instance,
		// which picks up 7000 and the other values from storage.
		service.stopTimer(); // the process is killed; the system recreates the service
		Robolectric.buildService(MyService.class).create();
		tick(1);
		assertStored(6000, 6, 5, 4, 3, 2);
		assertFalse(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void eachTimerPostsItsOwnNotificationOnceAsItPassesZero() {
		start(2000, 2, 0, 1, 2, 0);
		// Values stored as 0 fire on the first tick, which here posts ids 3 and 6.
		tick(1);
		assertEquals(2, notifications.size());
		Notification health = notifications.getNotification(3);
		assertEquals("Your purchase is complete", title(3));
		assertEquals("Monthly competition has ended", title(6));
		assertTrue(health.icon != 0);
		assertEquals(app.getApplicationInfo().icon, health.icon);
		assertEquals("com.aag.socialforce.training.game.GameActivity",
				shadowOf(health.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(Notification.FLAG_AUTO_CANCEL, health.flags & Notification.FLAG_AUTO_CANCEL);
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, health.defaults);

		// Clearing makes each later size count only newly posted notifications.
		manager.cancelAll();
		tick(1);
		assertEquals(1, notifications.size());
		assertEquals("Your upgrade is complete", title(4));
		tick(1);
		assertEquals(4, notifications.size());
		assertEquals("Energy is Full", title(1));
		assertEquals("Come on. Only hard work is the key to being a successfull sniper.",
				notifications.getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Weekly competition has ended", title(5));
	}

	@Test
	public void stopsItselfOncePastEveryWindowAndANegativeTimerNeverFires() {
		MyService service = start(1000, 1, -5, 0, 0, 0);
		// After two ticks the values are -1000, -1, -7, -2, -2 and -2, yet the service runs one
		// more tick before stopping itself.
		tick(2);
		assertFalse(shadowOf(service).isStoppedBySelf());
		tick(1);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(notifications.getNotification(3));
		assertEquals(5, notifications.size());

		tick(5);
		// Three ticks ran before the stop (1000 − 3000 = −2000, −5 − 3 = −8), and no later tick
		// changes the values.
		assertStored(-2000, -2, -8, -3, -3, -3);
	}

	@Test
	public void stopOnRequestClearsTheTimersSoTheNextStartFindsNothingPending() {
		MyService service = start(9000, 9, 9, 9, 9, 9);
		tick(2);
		// The next tick reads the flag, stops the service and writes -1 to every key.
		MyService.StopService = true;
		tick(1);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertStored(-1, -1, -1, -1, -1, -1);
		tick(3);
		assertStored(-1, -1, -1, -1, -1, -1);

		prefs().edit().putInt("ReminderCallDuration", 1).commit();
		// Only the reminder is pending, since every other key holds -1. Starting at 1, it fires on
		// the second tick with the title "Come Back!".
		start();
		tick(1);
		assertEquals(0, notifications.size());
		tick(1);
		assertEquals(1, notifications.size());
		assertEquals("Come Back!", title(2));
	}
}
