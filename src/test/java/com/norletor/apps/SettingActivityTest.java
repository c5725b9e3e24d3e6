package com.norletor.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.smartech.fake.phone.call.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private ActivityController<Activity> controller;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		SettingActivity.launchMode = 0;
		Device.setUp();
	}

	private void start(Intent extras) throws Exception {
		controller = Device.launch(extras);
		activity = controller.get();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int drawableOf(int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	@Test
	public void launcherOpensBlankDefaults() throws Exception {
		start(new Intent());
		assertTrue(activity instanceof SettingActivity);
		assertEquals(R.drawable.setting_default_ori, drawableOf(R.id.ivHead));
		assertEquals("", text(R.id.etName));
		assertEquals(activity.getString(R.string.time_delay_15s), text(R.id.tvForDelay));
		assertEquals(activity.getString(R.string.default_ring), text(R.id.tvForRing));
		assertEquals("1", text(R.id.tvRepeatTimes));
		assertFalse(activity.findViewById(R.id.btnRepeatIntervalAdd).isEnabled());
		assertEquals(activity.getString(R.string.shake_on_mark), text(R.id.tvForShake));

		activity.findViewById(R.id.etName).requestFocus();
		click(R.id.layoutSetting);
		assertFalse(activity.findViewById(R.id.etName).hasFocus());
	}

	@Test
	public void adStandInsLetTheLifecycleRunWithTheBannerHidden() throws Exception {
		start(new Intent());
		LinearLayout ads = (LinearLayout) activity.findViewById(R.id.adlayout);
		assertTrue(ads.getChildAt(0) instanceof AdView);
		controller.pause().resume().pause().stop().destroy();
		assertEquals(View.GONE, ads.getVisibility());
	}

	private ListView dialogList() {
		return (ListView) ShadowDialog.getLatestDialog().findViewById(
				R.id.lvDelayList) != null ? (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvDelayList)
				: (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvRingList);
	}

	private PlanStore.Plan go() {
		click(R.id.layoutBtnGo);
		return PlanStore.load("PP0");
	}

	@Test
	public void delayRowSetsLabelAndTheDelayThatGoUses() throws Exception {
		start(new Intent());
		click(R.id.layoutBtnDelay);
		ListView list = dialogList();
		assertEquals(6, list.getAdapter().getCount());
		assertEquals(activity.getString(R.string.time_delay_10m), list.getAdapter().getItem(5));
		list.performItemClick(null, 3, 3);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(activity.getString(R.string.time_delay_2m), text(R.id.tvForDelay));
		assertTrue(((Checkable) ((ViewGroup) list.getAdapter().getView(3, null, list)).getChildAt(0)).isChecked());

		long now = System.currentTimeMillis();
		PlanStore.Plan p = go();
		assertEquals(120, p.delaySeconds);
		long at = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").parse(p.time).getTime();
		assertTrue(Math.abs(at - now - 120000) < 2000);
	}

	private Ringtone preview() {
		return ReflectionHelpers.getField(activity, "previewRingtone");
	}

	@Test
	public void ringRowPreviewsAndYesStoresItForTheNextVisit() throws Exception {
		start(new Intent());
		click(R.id.layoutBtnRing);
		ListView list = dialogList();
		assertEquals(Arrays.asList("Default ringtone", "Alpha", "Beta"), Arrays.asList(
				list.getAdapter().getItem(0), list.getAdapter().getItem(1), list.getAdapter().getItem(2)));
		list.performItemClick(null, 1, 1);
		Ringtone first = preview();
		assertTrue(first.isPlaying());
		list.performItemClick(null, 2, 2);
		assertFalse(first.isPlaying());
		assertTrue(preview().isPlaying());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnRingYes).performClick();
		assertFalse(preview().isPlaying());
		assertEquals("Beta", text(R.id.tvForRing));
		assertEquals(Device.RINGTONES + "/2", go().ringUri);

		start(new Intent());
		click(R.id.layoutBtnRing);
		list = dialogList();
		assertTrue(((Checkable) ((ViewGroup) list.getAdapter().getView(2, null, list)).getChildAt(0)).isChecked());
		assertFalse(((Checkable) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0)).isChecked());
	}

	@Test
	public void ringPreviewStopsOnNoCancelBackAndLeaving() throws Exception {
		start(new Intent());
		click(R.id.layoutBtnRing);
		ListView list = dialogList();
		list.performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnRingNo).performClick();
		assertFalse(preview().isPlaying());
		assertEquals(activity.getString(R.string.default_ring), text(R.id.tvForRing));
		click(R.id.layoutBtnRing);
		list.performItemClick(null, 1, 1);
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(preview().isPlaying());
		list.performItemClick(null, 2, 2);
		activity.onBackPressed();
		assertFalse(preview().isPlaying());
		list.performItemClick(null, 1, 1);
		controller.pause();
		assertFalse(preview().isPlaying());
	}

	@Test
	public void repeatButtonsStopAtTheirBoundsAndIntervalIsLockedForOneCall() throws Exception {
		start(new Intent());
		assertFalse(activity.findViewById(R.id.btnRepeatTimesMinus).isEnabled());
		assertFalse(activity.findViewById(R.id.btnRepeatIntervalMinus).isEnabled());
		assertEquals(Color.GRAY, ((TextView) activity.findViewById(R.id.tvRepeatInterval)).getCurrentTextColor());
		for (int i = 0; i < 7; i++) {
			click(R.id.btnRepeatTimesAdd);
		}
		assertFalse(activity.findViewById(R.id.btnRepeatTimesAdd).isEnabled());
		assertTrue(activity.findViewById(R.id.btnRepeatIntervalAdd).isEnabled());
		for (int i = 0; i < 19; i++) {
			click(R.id.btnRepeatIntervalAdd);
		}
		assertFalse(activity.findViewById(R.id.btnRepeatIntervalAdd).isEnabled());
		click(R.id.btnRepeatIntervalMinus);
		PlanStore.Plan p = go();
		assertEquals(8, p.repeatTimes);
		assertEquals(19, p.repeatInterval);
	}

	@Test
	public void shakeTurnsOffAndOnAgain() throws Exception {
		start(new Intent());
		click(R.id.layoutBtnShake);
		assertEquals(activity.getString(R.string.shake_off_mark), text(R.id.tvForShake));
		assertEquals(R.drawable.setting_icon_shake_off, drawableOf(R.id.ivForShake));
		assertEquals(activity.getColor(R.color.shake_off),
				((ColorDrawable) activity.findViewById(R.id.layoutBtnShake).getBackground()).getColor());
		click(R.id.layoutBtnShake);
		assertEquals(activity.getString(R.string.shake_on_mark), text(R.id.tvForShake));
		assertEquals(R.drawable.setting_icon_shake_on, drawableOf(R.id.ivForShake));
		assertTrue(go().shakeEnabled);
	}
}
