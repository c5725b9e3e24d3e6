/*
 * Drives the settings screen under Robolectric. The screen opens as the launcher would open it,
 * and Device answers its ringtone, contact and media queries. Each test sets fields, taps dialog
 * rows or feeds picked results, then checks the views and the plan that Go saves, read back
 * through go, along with the service restart and the stored Go count. Private fields are reached
 * by reflection.
 */
package com.norletor.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Contacts.Photo;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.smartech.fake.phone.call.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private ActivityController<Activity> controller;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// launchMode is static, so it is set back to 0 before each test; otherwise a test that
		// sets 1 or 2 would change how later ones open.
		SettingActivity.launchMode = 0;
		Device.setUp();
	}

	/**
	 * Each call opens a new screen and points the helpers at it, so a second start within one test
	 * reads the new activity.
	 */
	private void start(Intent extras) throws Exception {
		controller = Device.launch(extras);
		activity = controller.get();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String string(int id) {
		return activity.getString(id);
	}

	private boolean enabled(int id) {
		return activity.findViewById(id).isEnabled();
	}

	private View inDialog(int id) {
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	/**
	 * Builds the row afresh and reads the CheckedTextView inside the adapter's frame, so the
	 * result follows the adapter's checkedItems and not the ListView's choice state.
	 */
	private boolean checked(ListView list, int position) {
		return ((Checkable) ((ViewGroup) list.getAdapter().getView(position, null, list)).getChildAt(0)).isChecked();
	}

	/**
	 * Gives the resource id that a view's drawable was made from; this works only for drawables
	 * created from a resource.
	 */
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
		assertEquals(string(R.string.time_delay_15s), text(R.id.tvForDelay));
		assertEquals(string(R.string.default_ring), text(R.id.tvForRing));
		assertEquals("1", text(R.id.tvRepeatTimes));
		assertFalse(enabled(R.id.btnRepeatIntervalAdd));
		assertEquals(string(R.string.shake_on_mark), text(R.id.tvForShake));

		activity.findViewById(R.id.etName).requestFocus();
		// Tapping the background layout takes the focus away from the name field.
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

	/**
	 * Taps Go and reads back the plan it saved; PP0 is the code that the first save gets in a
	 * store holding no other plans.
	 */
	private PlanStore.Plan go() {
		click(R.id.layoutBtnGo);
		return PlanStore.load("PP0");
	}

	@Test
	public void delayRowSetsLabelAndTheDelayThatGoUses() throws Exception {
		start(new Intent());
		click(R.id.layoutBtnDelay);
		ListView list = (ListView) inDialog(R.id.lvDelayList);
		assertEquals(6, list.getAdapter().getCount());
		assertEquals(string(R.string.time_delay_10m), list.getAdapter().getItem(5));
		// Row 3 is the 2 min entry. Tapping it closes the dialog, sets the label and checks that
		// row.
		list.performItemClick(null, 3, 3);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(string(R.string.time_delay_2m), text(R.id.tvForDelay));
		assertTrue(checked(list, 3));

		long now = System.currentTimeMillis();
		PlanStore.Plan p = go();
		assertEquals(120, p.delaySeconds);
		long at = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").parse(p.time).getTime();
		// 2 min is 120 s, so the stored time should be about now + 120000 ms. The 2 s allowance
		// covers the seconds that the time format drops and the time between reading now and the
		// tap.
		assertTrue(Math.abs(at - now - 120000) < 2000);
	}

	private Ringtone preview() {
		return ReflectionHelpers.getField(activity, "previewRingtone");
	}

	@Test
	public void ringRowPreviewsAndYesStoresItForTheNextVisit() throws Exception {
		start(new Intent());
		click(R.id.layoutBtnRing);
		ListView list = (ListView) inDialog(R.id.lvRingList);
		// There are three rows: the default entry, then Alpha and Beta at RingtoneManager
		// positions 0 and 1, so Beta is row 2.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Beta", list.getAdapter().getItem(2));
		list.performItemClick(null, 1, 1);
		Ringtone first = preview();
		assertTrue(first.isPlaying());
		list.performItemClick(null, 2, 2);
		assertFalse(first.isPlaying());
		assertTrue(preview().isPlaying());
		inDialog(R.id.btnRingYes).performClick();
		assertFalse(preview().isPlaying());
		assertEquals("Beta", text(R.id.tvForRing));
		// After Yes, Go stores Beta's URI, the ringtone row with _id 2.
		assertEquals(Device.RINGTONES + "/2", go().ringUri);

		start(new Intent());
		click(R.id.layoutBtnRing);
		list = (ListView) inDialog(R.id.lvRingList);
		// The next visit opens with row 2 checked, the choice that Yes stored under "RingCode".
		assertTrue(checked(list, 2));
		assertFalse(checked(list, 0));
		// Yes with no new tap keeps the stored row.
		inDialog(R.id.btnRingYes).performClick();
		assertEquals(2, activity.getSharedPreferences("RingCode", 0).getInt("RingCode", -1));
	}

	@Test
	public void ringPreviewStopsOnNoCancelBackAndLeaving() throws Exception {
		start(new Intent());
		click(R.id.layoutBtnRing);
		ListView list = (ListView) inDialog(R.id.lvRingList);
		list.performItemClick(null, 0, 0);
		inDialog(R.id.btnRingNo).performClick();
		assertFalse(preview().isPlaying());
		assertEquals(string(R.string.default_ring), text(R.id.tvForRing));
		click(R.id.layoutBtnRing);
		// From here on, each preview is started by tapping the list found in the first dialog and
		// is ended a different way: cancel, back, then pausing the screen.
		list.performItemClick(null, 1, 1);
		ShadowDialog.getLatestDialog().cancel();
		// Dialog.cancel delivers its cancel callback through a message, so the main looper is
		// idled before the preview is checked.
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
	public void ringRowLeftWithNoIsNotUsedByGo() throws Exception {
		start(new Intent());
		click(R.id.layoutBtnRing);
		((ListView) inDialog(R.id.lvRingList)).performItemClick(null, 2, 2);
		inDialog(R.id.btnRingNo).performClick();
		// A row tried but left with No is dropped, so Go keeps Alpha, the default ringtone at _id
		// 1.
		assertEquals(Device.RINGTONES + "/1", go().ringUri);
	}

	@Test
	public void withoutADefaultRingtoneRowZeroIsTheSymbolicDefault() throws Exception {
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.RINGTONE, null);
		start(new Intent());
		click(R.id.layoutBtnRing);
		((ListView) inDialog(R.id.lvRingList)).performItemClick(null, 0, 0);
		inDialog(R.id.btnRingYes).performClick();
		// With no system default ringtone, row 0 gives Settings.System.DEFAULT_RINGTONE_URI, and a
		// plan holding that URI shows the default label when it is opened in mode 2.
		assertEquals(Settings.System.DEFAULT_RINGTONE_URI.toString(), go().ringUri);
		SettingActivity.launchMode = 2;
		start(new Intent().putExtra("FromPlanFlag", 0));
		assertEquals(string(R.string.default_ring), text(R.id.tvForRing));
	}

	@Test
	public void repeatButtonsStopAtTheirBoundsAndIntervalIsLockedForOneCall() throws Exception {
		start(new Intent());
		// Times starts at 1, so both minus buttons are off, and the interval add button is off
		// with a grey label while only one call is set.
		assertFalse(enabled(R.id.btnRepeatTimesMinus));
		assertFalse(enabled(R.id.btnRepeatIntervalMinus));
		assertEquals(Color.GRAY, ((TextView) activity.findViewById(R.id.tvRepeatInterval)).getCurrentTextColor());
		for (int i = 0; i < 7; i++) {
			click(R.id.btnRepeatTimesAdd);
		}
		// Seven taps take times from 1 to 8, its top. That turns its add button off and unlocks
		// the interval.
		assertFalse(enabled(R.id.btnRepeatTimesAdd));
		assertTrue(enabled(R.id.btnRepeatIntervalAdd));
		for (int i = 0; i < 19; i++) {
			click(R.id.btnRepeatIntervalAdd);
		}
		// The interval starts at 1 and reaches 20 after 19 taps, where its add button turns off;
		// one minus leaves 19.
		assertFalse(enabled(R.id.btnRepeatIntervalAdd));
		click(R.id.btnRepeatIntervalMinus);
		PlanStore.Plan p = go();
		assertEquals(8, p.repeatTimes);
		assertEquals(19, p.repeatInterval);
	}

	@Test
	public void shakeTurnsOffAndOnAgain() throws Exception {
		start(new Intent());
		// Shake starts on. One tap switches the text, icon and background colour to off, and a
		// second tap restores on, which Go then stores.
		click(R.id.layoutBtnShake);
		assertEquals(string(R.string.shake_off_mark), text(R.id.tvForShake));
		assertEquals(R.drawable.setting_icon_shake_off, drawableOf(R.id.ivForShake));
		assertEquals(activity.getColor(R.color.shake_off),
				((ColorDrawable) activity.findViewById(R.id.layoutBtnShake).getBackground()).getColor());
		click(R.id.layoutBtnShake);
		assertEquals(string(R.string.shake_on_mark), text(R.id.tvForShake));
		assertEquals(R.drawable.setting_icon_shake_on, drawableOf(R.id.ivForShake));
		assertTrue(go().shakeEnabled);
	}

	private Bitmap avatar() {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivHead)).getDrawable()).getBitmap();
	}

	/**
	 * Opens the picture dialog from the avatar, taps the given option and returns the intent that
	 * the screen started for a result.
	 */
	private Intent startedFor(int id) {
		click(R.id.ivHead);
		inDialog(id).performClick();
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	@Test
	public void pickedContactFillsNameEveryNumberAndPhoto() throws Exception {
		start(new Intent());
		click(R.id.ibtnPick);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Contacts.CONTENT_URI, pick.getData());
		String contact = Contacts.CONTENT_URI + "/7";
		Device.put(contact, "_id", 7L, Contacts.DISPLAY_NAME, "Ann");
		// Device ignores the phone query's selection, so both numbers come back and fill the
		// number field as "111 222".
		Device.put(Phone.CONTENT_URI.toString(), Phone.NUMBER, "111");
		Device.put(Phone.CONTENT_URI.toString(), Phone.NUMBER, "222");
		Device.put(contact + "/photo", Photo.PHOTO, Files.readAllBytes(
				Device.jpeg(new File(activity.getCacheDir(), "ann.jpg"), 4, 2, 1).toPath()));
		Intent picked = new Intent().setData(Uri.parse(contact));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
		assertEquals("Ann", text(R.id.etName));
		assertEquals("111 222", text(R.id.etNumber));
		assertEquals(4, avatar().getWidth());
		assertEquals("4" + contact, go().iconCode);

		// A contact without a photo brings back the placeholder.
		start(new Intent());
		// Without the photo row, the photo query finds nothing: the URI matches no key and ends in
		// "photo" rather than digits. ContentBitmapLoader then gets no stream, and the placeholder
		// returns.
		Device.rows.remove(contact + "/photo");
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
		assertEquals(R.drawable.setting_default_ori, drawableOf(R.id.ivHead));
	}

	@Test
	public void galleryPhotoIsTurnedByItsExifRotation() throws Exception {
		start(new Intent());
		Intent gallery = startedFor(R.id.ivHeadGallery);
		assertEquals(Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
		String image = Images.Media.EXTERNAL_CONTENT_URI + "/5";
		File file = Device.jpeg(new File(activity.getCacheDir(), "5.jpg"), 4, 2,
				ExifInterface.ORIENTATION_ROTATE_90);
		shadowOf(activity.getContentResolver()).registerInputStream(Uri.parse(image),
				new FileInputStream(file));
		// The content resolver serves the image stream for decoding, and the DATA row gives the
		// file path from which the EXIF turn is read.
		Device.put(image, "_id", 5L, Images.Media.DATA, file.getPath());
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse(image)));
		// A 90 degree turn swaps the sides, so the 4 x 2 picture shows as 2 x 4.
		assertEquals(2, avatar().getWidth());
		assertEquals(4, avatar().getHeight());
	}

	@Test
	public void cameraPhotoIsTurnedAndNeedsTheFileAndACameraApp() throws Exception {
		start(new Intent());
		Intent camera = startedFor(R.id.ivHeadCamera);
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// No picture written: nothing changes.
		new File(output.getPath()).delete();
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(R.drawable.setting_default_ori, drawableOf(R.id.ivHead));
		Device.jpeg(new File(output.getPath()), 4, 2, ExifInterface.ORIENTATION_ROTATE_270);
		// The screen may be recreated while the camera is in front.
		controller.recreate();
		activity = controller.get();
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		// The result after recreation still finds the camera file. A 270 degree turn makes it 2
		// wide, and the plan stores "6" followed by the output URI.
		assertEquals(2, avatar().getWidth());
		assertEquals("6" + output, go().iconCode);

		start(new Intent());
		// Starting an intent that no installed activity answers now fails as it does on a device,
		// so with no camera app the screen shows the no_camera_app toast instead.
		shadowOf(activity.getApplication()).checkActivities(true);
		click(R.id.ivHead);
		inDialog(R.id.ivHeadCamera).performClick();
		assertEquals(string(R.string.no_camera_app), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void builtInPicturesFillTheCallerAndDefaultBringsBackThePlaceholder() throws Exception {
		start(new Intent());
		click(R.id.ivHead);
		inDialog(R.id.ivHeadPic2).performClick();
		assertEquals(string(R.string.default_name_2), text(R.id.etName));
		assertEquals(string(R.string.default_number_2), text(R.id.etNumber));
		assertEquals(R.drawable.main_ibtn_default2, shadowOf(avatar()).getCreatedFromResId());
		click(R.id.ivHead);
		inDialog(R.id.ivHeadDefault).performClick();
		assertEquals(R.drawable.setting_default_ori, shadowOf(avatar()).getCreatedFromResId());
		// Default brings back the placeholder, which the plan stores as "7".
		assertEquals("7", go().iconCode);
	}

	@Test
	public void goSavesAndArmsThePlanRestartsTheServiceAndGoesHome() throws Exception {
		start(new Intent());
		PlanStore.Plan p = go();
		assertEquals(string(R.string.default_name_private), p.name);
		assertEquals(string(R.string.default_number_private), p.number);
		assertEquals(Device.RINGTONES + "/1", p.ringUri);
		assertTrue(p.enabled);
		ShadowApplication app = shadowOf(activity.getApplication());
		// Go stops the service and then starts it again, so the service reloads the plans with the
		// new one armed.
		assertEquals(FakeCallService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		assertEquals(FakeCallService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(activity.isFinishing());
		assertEquals(1, CallCountStore.getInt(activity, "clickgocount"));
		// Go still works on the finishing screen: the count rises to 2, and the second plan, saved
		// while one file exists, gets PP1.
		click(R.id.layoutBtnGo);
		assertEquals(2, CallCountStore.getInt(activity, "clickgocount"));
		assertEquals("PP1", PlanStore.load("PP1").id);
	}

	@Test
	public void enteringAfterAGoResetsTheCount() throws Exception {
		start(new Intent());
		go();
		start(new Intent());
		// The new visit finds the count of 1 left by the earlier Go and clears it to 0.
		assertEquals(0, CallCountStore.getInt(activity, "clickgocount"));
	}

	@Test
	public void launchModeOnePrefillsTheBuiltInContact() throws Exception {
		// Mode 1 fills the screen from built-in contact defaultPicIndex, here 3, and Go stores
		// "3".
		SettingActivity.launchMode = 1;
		SettingActivity.defaultPicIndex = 3;
		start(new Intent());
		assertEquals(string(R.string.default_name_3), text(R.id.etName));
		assertEquals(string(R.string.default_number_3), text(R.id.etNumber));
		assertEquals(R.drawable.main_ibtn_default3, drawableOf(R.id.ivHead));
		assertEquals("3", go().iconCode);
	}

	@Test
	public void launchModeTwoShowsTheSavedPlanOrTheBlankDefaults() throws Exception {
		start(new Intent());
		PlanStore.Plan p = new PlanStore.Plan();
		p.name = "Ann";
		p.number = "123";
		p.iconCode = "2";
		p.delaySeconds = 300;
		p.ringUri = Device.RINGTONES + "/2";
		p.repeatTimes = 3;
		p.repeatInterval = 5;
		PlanStore.save(p);
		// Clearing id makes the second save a new plan, PP1, whose camera picture file does not
		// exist.
		p.id = null;
		p.iconCode = "6file:///removed.jpg";
		PlanStore.save(p);

		SettingActivity.launchMode = 2;
		// FromPlanFlag 0 opens PP0: 300 s shows as 5 min, Beta is found by its URI, and shake
		// shows off because the plan never set it.
		start(new Intent().putExtra("FromPlanFlag", 0));
		assertEquals("Ann", text(R.id.etName));
		assertEquals("123", text(R.id.etNumber));
		assertEquals(R.drawable.main_ibtn_default2, drawableOf(R.id.ivHead));
		assertEquals(string(R.string.time_delay_5m), text(R.id.tvForDelay));
		assertEquals("Beta", text(R.id.tvForRing));
		assertEquals("3", text(R.id.tvRepeatTimes));
		assertEquals("5", text(R.id.tvRepeatInterval));
		assertEquals(string(R.string.shake_off_mark), text(R.id.tvForShake));
		// A camera picture removed since the plan was saved gives built-in picture 0.
		start(new Intent().putExtra("FromPlanFlag", 1));
		assertEquals(R.drawable.main_ibtn_default0, drawableOf(R.id.ivHead));

		// Flag 2 opens no stored plan, so the blank defaults show; with no flag at all, the same
		// defaults show.
		start(new Intent().putExtra("FromPlanFlag", 2));
		assertEquals("", text(R.id.etName));
		start(new Intent());
		assertEquals(string(R.string.time_delay_15s), text(R.id.tvForDelay));
	}
}
