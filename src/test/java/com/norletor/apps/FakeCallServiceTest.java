/*
 * Tests FakeCallService against one armed plan while the main looper drives time. The plan rings
 * about 15 s ahead, twice, one minute apart, with shake on. One test follows both rings and the
 * disarming; the other stops the service after the first ring.
 */
package com.norletor.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.Ringtone;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FakeCallServiceTest {

	private Context context;
	private ShadowNotificationManager notifications;
	private ServiceController<FakeCallService> service;

	@Before
	public void setUp() {
		Device.setUp();
		context = RuntimeEnvironment.getApplication();
		notifications = shadowOf(context.getSystemService(NotificationManager.class));
		new PlanStore(context);
		PlanStore.Plan p = new PlanStore.Plan();
		p.name = "Ann";
		p.number = "123";
		// The stored time keeps only whole seconds, so the posted wait is just under 15 s: nothing
		// has rung after 13 s, and the first ring has come by 15 s.
		p.time = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(System.currentTimeMillis() + 15000);
		p.ringUri = Device.RINGTONES + "/2";
		p.repeatTimes = 2;
		p.repeatInterval = 1;
		p.shakeEnabled = true;
		// With no other plan stored, save names this one PP0, the code the tests load it by.
		PlanStore.save(p);
		PlanStore.schedule(p.id);
		// startCommand makes the service read the armed plan and post its first ring.
		service = Robolectric.buildService(FakeCallService.class).create().startCommand(0, 1);
	}

	private Ringtone ringtone() {
		return ReflectionHelpers.getField(service.get(), "ringtone");
	}

	@Test
	public void ringsAnArmedPlanAtItsTimeAndAgainAfterItsIntervalThenDisarmsIt() {
		ShadowLooper.idleMainLooper(13, TimeUnit.SECONDS);
		assertEquals(0, notifications.size());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Notification call = notifications.getAllNotifications().get(0);
		assertEquals("Ann", call.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("123", call.extras.getString(Notification.EXTRA_TEXT));
		Ringtone first = ringtone();
		assertTrue(first.isPlaying());
		assertTrue(shadowOf(context.getSystemService(Vibrator.class)).isVibrating());
		assertTrue(PlanStore.load("PP0").enabled);

		// The repeat is due one minute after a first ring that came just before the 15 s mark. So
		// it has not run at 74 s and has run by 75 s. It stops the first sound, starts a new
		// ringtone and, being the last ring, disarms the plan.
		ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
		assertTrue(PlanStore.load("PP0").enabled);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(first.isPlaying());
		assertNotSame(first, ringtone());
		assertFalse(PlanStore.load("PP0").enabled);
	}

	@Test
	public void stoppingCancelsThePendingCallAndTheSound() {
		ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
		assertTrue(ringtone().isPlaying());
		service.destroy();
		assertFalse(ringtone().isPlaying());
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		// The disarming second ring was dropped along with the handler's queue, so the plan stays
		// armed in storage.
		assertTrue(PlanStore.load("PP0").enabled);
	}
}
