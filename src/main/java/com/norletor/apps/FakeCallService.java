/*
 * Rings the fake calls. Each start reloads the armed plans from PlanStore and posts one delayed
 * ring per plan on a main-thread handler. A ring replaces the previous sound, may vibrate and
 * posts a notification, then either posts the next ring or disarms the plan in storage. The
 * handler queue and the one ringtone field are the state that starting, ringing and destroying
 * share.
 */
package com.norletor.apps;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;

import java.text.SimpleDateFormat;

/**
 * Rings every armed plan at its time: plays the plan's ringtone, vibrates when shake is on and
 * shows the caller's name and number. A plan rings repeatTimes times, repeatInterval minutes
 * apart, and is disarmed after its last ring. Stopping the service cancels what is pending.
 */
public class FakeCallService extends Service {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Ringtone ringtone;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// PlanStore's static calls read the directory that this constructor sets, so it must run
		// before loadEnabled.
		new PlanStore(this);
		// Drops every ring posted by an earlier start, pending repeats included, so that a restart
		// does not ring a plan twice.
		handler.removeCallbacksAndMessages(null);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		for (final PlanStore.Plan p : PlanStore.loadEnabled()) {
			long wait;
			try {
				wait = formatter.parse(p.time).getTime() - System.currentTimeMillis();
			} catch (Exception e) {
				wait = 0;
			}
			// An unparsable time counts as a wait of 0, and a time already past gives a negative
			// wait that Math.max turns into an immediate ring.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					ring(p, p.repeatTimes);
				}
			}, Math.max(wait, 0));
		}
		return START_STICKY;
	}

	/** Rings the plan once, and again after its interval while more than one ring is left. */
	private void ring(final PlanStore.Plan p, final int left) {
		// Only one ringtone is held, so the previous sound is stopped before its reference is
		// replaced.
		stopRingtone();
		ringtone = RingtoneManager.getRingtone(this, Uri.parse(p.ringUri));
		if (ringtone != null) {
			ringtone.play();
		}
		if (p.shakeEnabled) {
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(2000);
		}
		Notification call = new Notification.Builder(this)
				.setSmallIcon(android.R.drawable.sym_call_incoming)
				.setContentTitle(p.name)
				.setContentText(p.number)
				.build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(p.id.hashCode(), call);
		// With repeatTimes 2, the first ring sees left 2 and posts one more ring. That ring sees
		// left 1 and disarms the plan. A repeatTimes of 0 or 1 rings once.
		if (left > 1) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					ring(p, left - 1);
				}
			}, p.repeatInterval * 60000L);
		} else {
			p.enabled = false;
			PlanStore.save(p);
		}
	}

	private void stopRingtone() {
		if (ringtone != null) {
			ringtone.stop();
		}
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		stopRingtone();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
