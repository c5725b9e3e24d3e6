/*
 * Edits one call plan (caller name and number, an avatar, a delay before the call, a ringtone, a
 * repeat count and interval, and a shake switch) and saves it. onCreate builds the screen and
 * three dialogs, then fills the form from a stored plan, from a preset or with blank defaults,
 * depending on the static launchMode, and loads the ads. Click listeners and onActivityResult
 * update the shared fields iconCode, delayIndex, ringUri, repeatTimes, repeatInterval and
 * shakeEnabled. The Go button reads those fields into a PlanStore.Plan, saves and schedules it,
 * restarts FakeCallService, and shows an interstitial before leaving for the home screen. The
 * confirmed ring row survives restarts in a shared preference.
 */
package com.norletor.apps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;
import com.smartech.fake.phone.call.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SettingActivity extends Activity {

	/**
	 * The preference file and the key inside it share the value "RingCode". The key holds the ring
	 * list row last confirmed with Yes, and 0 stands for the default row.
	 */
	private static final String RING_PREFNAME = "RingCode";
	private static final String RING_PREFKEY = "RingCode";
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;

	/**
	 * Read only in onCreate to choose how the form is filled: 2 loads a saved plan, 1 loads a
	 * preset chosen by defaultPicIndex, and any other value keeps the blank defaults. This class
	 * never writes it.
	 */
	public static int launchMode = 0;
	/**
	 * Preset index 0 to 3, used when launchMode is 1. Any other value leaves the defaults set
	 * earlier in onCreate.
	 */
	public static int defaultPicIndex = 0;

	private LinearLayout rootLayout;

	private EditText nameInput;
	private EditText numberInput;
	private ImageButton pickButton;
	private ImageView avatarView;
	private View headDialogView;
	private AlertDialog.Builder headDialogBuilder;
	private AlertDialog headDialog;
	private ImageView cameraIcon;
	private ImageView galleryIcon;
	private ImageView pic0Icon;
	private ImageView pic1Icon;
	private ImageView pic2Icon;
	private ImageView pic3Icon;
	private ImageView defaultIcon;
	/**
	 * File URI handed to the camera app with request 300. onActivityResult decodes the photo from
	 * this path.
	 */
	private Uri cameraImageUri;
	private Bitmap avatarBitmap;
	/**
	 * Encodes the avatar for the plan. A single digit 0 to 3 means a preset picture and 7 the
	 * plain default. Otherwise it is a digit followed by a URI string: 4 for a picked contact's
	 * photo, 5 for a gallery image, 6 for a camera file. onCreate decodes it again when a plan is
	 * loaded.
	 */
	private String iconCode;

	private LinearLayout delayLayout;
	private TextView delayText;
	private View delayDialogView;
	private AlertDialog.Builder delayDialogBuilder;
	private ListView delayListView;
	private DelayAdapter delayAdapter;
	private AlertDialog delayDialog;
	/**
	 * Row of the delay dialog, 0 to 5. Go maps it to 15, 30, 60, 120, 300 or 600 seconds.
	 */
	private int delayIndex;

	private LinearLayout ringLayout;
	private TextView ringText;
	private View ringDialogView;
	private AlertDialog.Builder ringDialogBuilder;
	private AlertDialog ringDialog;
	private Button ringYesButton;
	private Button ringNoButton;
	private ListView ringListView;
	private RingAdapter ringAdapter;
	/**
	 * Ringtone now being previewed, if any. It is stopped on pause, on back, on dialog cancel, on
	 * Yes or No, and before each new preview, so two previews never overlap.
	 */
	private Ringtone previewRingtone;
	/**
	 * Label shown on the ring button after Yes. Each tap in the list overwrites it.
	 */
	private String ringTitle;
	/**
	 * String form of the ringtone URI that Go writes into the plan.
	 */
	private String ringUri;
	/** The URI of the row last tapped in the ring dialog; Yes makes it ringUri. */
	private String checkedRingUri;

	private Button timesMinusButton;
	private Button timesAddButton;
	private Button intervalMinusButton;
	private Button intervalAddButton;
	private TextView timesText;
	private TextView intervalText;
	private TextView timesMarkText;
	private TextView intervalMarkText;
	/**
	 * Repeat count, kept between 1 and 8 by the plus and minus buttons.
	 */
	private int repeatTimes;
	/**
	 * Repeat interval, kept between 1 and 20. Its buttons work only while repeatTimes is above 1.
	 */
	private int repeatInterval;

	private LinearLayout shakeLayout;
	private ImageView shakeIcon;
	private TextView shakeText;
	private boolean shakeEnabled;

	private LinearLayout goLayout;
	private Intent serviceIntent;

	private PlanStore planStore;

	protected InterstitialAd interstitialAd;
	/**
	 * Raised by a Go tap that did not show this class's interstitial. It is cleared when that ad
	 * shows or when the other ad network confirms.
	 */
	boolean returnHome = false;
	private AdView bannerAd;
	/**
	 * Starts the home screen and finishes this activity, so pressing back there does not return
	 * here.
	 */
	final void goHome() {
		Intent home = new Intent();
		home.addCategory(Intent.CATEGORY_HOME);
		home.setAction(Intent.ACTION_MAIN);
		startActivity(home);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_setting);

		// Taps on the background reach mainClickListener, which hides the keyboard and clears
		// focus from both inputs.
		rootLayout = (LinearLayout) findViewById(R.id.layoutSetting);
		rootLayout.setOnClickListener(mainClickListener);

		nameInput = (EditText) findViewById(R.id.etName);
		numberInput = (EditText) findViewById(R.id.etNumber);
		pickButton = (ImageButton) findViewById(R.id.ibtnPick);
		pickButton.setOnClickListener(mainClickListener);
		avatarView = (ImageView) findViewById(R.id.ivHead);
		avatarView.setImageResource(R.drawable.setting_default_ori);
		// Code 7 marks the plain default avatar until a plan, a preset or a pick replaces it.
		iconCode = "7";
		avatarView.setOnClickListener(mainClickListener);

		headDialogView = getLayoutInflater().inflate(R.layout.dialog_setting_headphoto,
				(ViewGroup) findViewById(R.id.dialogLayout));
		headDialogBuilder = new AlertDialog.Builder(this);
		headDialogBuilder.setView(headDialogView);
		headDialog = headDialogBuilder.create();
		headDialog.setCanceledOnTouchOutside(true);

		cameraIcon = (ImageView) headDialogView.findViewById(R.id.ivHeadCamera);
		cameraIcon.setOnClickListener(headPhotoListener);
		galleryIcon = (ImageView) headDialogView.findViewById(R.id.ivHeadGallery);
		galleryIcon.setOnClickListener(headPhotoListener);
		defaultIcon = (ImageView) headDialogView.findViewById(R.id.ivHeadDefault);
		defaultIcon.setOnClickListener(headPhotoListener);

		pic0Icon = (ImageView) headDialogView.findViewById(R.id.ivHeadPic0);
		pic0Icon.setOnClickListener(headPhotoListener);
		pic1Icon = (ImageView) headDialogView.findViewById(R.id.ivHeadPic1);
		pic1Icon.setOnClickListener(headPhotoListener);
		pic2Icon = (ImageView) headDialogView.findViewById(R.id.ivHeadPic2);
		pic2Icon.setOnClickListener(headPhotoListener);
		pic3Icon = (ImageView) headDialogView.findViewById(R.id.ivHeadPic3);
		pic3Icon.setOnClickListener(headPhotoListener);

		delayLayout = (LinearLayout) findViewById(R.id.layoutBtnDelay);
		delayLayout.setOnClickListener(mainClickListener);
		delayText = (TextView) findViewById(R.id.tvForDelay);
		delayText.setText(R.string.time_delay_15s);
		delayDialogView = getLayoutInflater().inflate(R.layout.dialog_setting_delay,
				(ViewGroup) findViewById(R.id.dialogLayout));
		delayDialogBuilder = new AlertDialog.Builder(this);
		delayDialogBuilder.setView(delayDialogView);
		delayListView = (ListView) delayDialogView.findViewById(R.id.lvDelayList);
		delayAdapter = new DelayAdapter(this);
		delayListView.setAdapter(delayAdapter);
		delayListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		delayListView.setOnItemClickListener(delayItemListener);
		delayDialog = delayDialogBuilder.create();
		delayDialog.setOnCancelListener(dialogCancelListener);
		delayDialog.setCanceledOnTouchOutside(true);
		// Row 0 is 15 seconds, matching the label set just above.
		delayIndex = 0;

		ringLayout = (LinearLayout) findViewById(R.id.layoutBtnRing);
		ringLayout.setOnClickListener(mainClickListener);
		ringText = (TextView) findViewById(R.id.tvForRing);
		ringDialogView = getLayoutInflater().inflate(R.layout.dialog_setting_ring,
				(ViewGroup) findViewById(R.id.dialogLayout));
		ringDialogBuilder = new AlertDialog.Builder(this);
		ringDialogBuilder.setView(ringDialogView);
		ringYesButton = (Button) ringDialogView.findViewById(R.id.btnRingYes);
		ringYesButton.setText(R.string.yes);
		ringYesButton.setOnClickListener(ringButtonListener);
		ringNoButton = (Button) ringDialogView.findViewById(R.id.btnRingNo);
		ringNoButton.setOnClickListener(ringButtonListener);
		ringNoButton.setText(R.string.no);
		ringListView = (ListView) ringDialogView.findViewById(R.id.lvRingList);
		// The stored row checks the matching list item and, below, selects the ringtone.
		prefs = getSharedPreferences(RING_PREFNAME, Context.MODE_WORLD_READABLE);
		prefsEditor = prefs.edit();
		ringAdapter = new RingAdapter(this, prefs.getInt(RING_PREFKEY, 0));
		ringListView.setAdapter(ringAdapter);
		ringListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		ringListView.setItemChecked(prefs.getInt(RING_PREFKEY, 0), true);
		ringListView.setOnItemClickListener(ringItemListener);
		ringDialog = ringDialogBuilder.create();
		ringDialog.setOnCancelListener(dialogCancelListener);
		ringDialog.setCanceledOnTouchOutside(true);
		ringTitle = getString(R.string.default_ring);
		// Starts from the system default ringtone, matching list row 0, or from the symbolic
		// default URI when the device has none set.
		Uri defaultRingUri = RingtoneManager.getActualDefaultRingtoneUri(SettingActivity.this,
				RingtoneManager.TYPE_RINGTONE);
		if (defaultRingUri == null) {
			defaultRingUri = Settings.System.DEFAULT_RINGTONE_URI;
		}
		ringUri = defaultRingUri.toString();
		// A stored row other than 0 gives the label and the ring URI, as a tap on it does.
		if (prefs.getInt(RING_PREFKEY, 0) > 0) {
			// Row n of the list is RingtoneManager position n - 1, because row 0 is the default
			// ringtone, so a stored 3 reads position 2. The cursor is fetched before the lookups
			// because positions refer to it. On any failure, the default title and URI set above
			// stay.
			try {
				RingtoneManager ringManager = new RingtoneManager(this);
				ringManager.setType(RingtoneManager.TYPE_RINGTONE);
				ringManager.getCursor();
				ringTitle = ringManager.getRingtone(prefs.getInt(RING_PREFKEY, 0) - 1).getTitle(this);
				ringUri = ringManager.getRingtoneUri(prefs.getInt(RING_PREFKEY, 0) - 1).toString();
				ringText.setText(ringTitle);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Until a row is tapped, Yes keeps the ringtone chosen here.
		checkedRingUri = ringUri;

		timesMinusButton = (Button) findViewById(R.id.btnRepeatTimesMinus);
		timesMinusButton.setOnClickListener(mainClickListener);
		timesAddButton = (Button) findViewById(R.id.btnRepeatTimesAdd);
		timesAddButton.setOnClickListener(mainClickListener);
		intervalMinusButton = (Button) findViewById(R.id.btnRepeatIntervalMinus);
		intervalMinusButton.setOnClickListener(mainClickListener);
		intervalAddButton = (Button) findViewById(R.id.btnRepeatIntervalAdd);
		intervalAddButton.setOnClickListener(mainClickListener);
		timesText = (TextView) findViewById(R.id.tvRepeatTimes);
		intervalText = (TextView) findViewById(R.id.tvRepeatInterval);
		timesMarkText = (TextView) findViewById(R.id.tvRepeatTimesMark);
		intervalMarkText = (TextView) findViewById(R.id.tvRepeatIntervalMark);
		// Both counters start at their minimum. updateRepeatViews then disables the minus buttons
		// and greys out the interval.
		repeatTimes = 1;
		repeatInterval = 1;
		updateRepeatViews();

		shakeLayout = (LinearLayout) findViewById(R.id.layoutBtnShake);
		shakeLayout.setOnClickListener(mainClickListener);
		shakeLayout.setBackgroundResource(R.drawable.setting_layoutbtn_shake);
		shakeIcon = (ImageView) findViewById(R.id.ivForShake);
		shakeIcon.setImageResource(R.drawable.setting_icon_shake_on);
		shakeText = (TextView) findViewById(R.id.tvForShake);
		shakeText.setText(R.string.shake_on_mark);
		shakeEnabled = true;

		goLayout = (LinearLayout) findViewById(R.id.layoutBtnGo);
		goLayout.setOnClickListener(mainClickListener);

		planStore = new PlanStore(this);

		if (launchMode == 2) {
			// The plan is stored under "PP" plus the position extra, so position 3 reads code PP3.
			// A missing extra gives -1, and the defaults stay on screen.
			int pos = getIntent().getIntExtra("FromPlanFlag", -1);
			String code = "PP" + pos;
			PlanStore.Plan p = PlanStore.load(code);
			boolean found = true;
			if (pos == -1 || p == null) {
				found = false;
			}
			if (found) {

				nameInput.setText(p.name);
				numberInput.setText(p.number);

				iconCode = p.iconCode;
				// A one-character code is a preset: 0 to 3 show their pictures, and anything else,
				// including 7, shows the plain default.
				if (iconCode.length() == 1) {
					int codeInt = Integer.parseInt(iconCode);
					if (codeInt == 0) {
						avatarView.setImageResource(R.drawable.main_ibtn_default0);
					} else if (codeInt == 1) {
						avatarView.setImageResource(R.drawable.main_ibtn_default1);
					} else if (codeInt == 2) {
						avatarView.setImageResource(R.drawable.main_ibtn_default2);
					} else if (codeInt == 3) {
						avatarView.setImageResource(R.drawable.main_ibtn_default3);
					} else {
						avatarView.setImageResource(R.drawable.setting_default_ori);
					}
				} else {
					// Longer codes carry the source digit first and the image URI after it.
					int codeInt = Integer.parseInt(iconCode.substring(0, 1));
					Uri uri = Uri.parse(iconCode.substring(1));
					if (codeInt == 4) {
						// A contact photo that no longer decodes falls back to preset picture 0.
						avatarBitmap = ContentBitmapLoader.loadFromUri(this, uri);
						if (avatarBitmap != null) {
							avatarView.setImageBitmap(avatarBitmap);
						} else {
							avatarView.setImageResource(R.drawable.main_ibtn_default0);
						}
					} else if (codeInt == 5) {
						// Gallery images are turned upright before display, using the rotation
						// read from the file behind the URI.
						avatarBitmap = BitmapLoader.loadFromUri(this, uri);
						String filePath = ImageRotationUtils.getPathFromUri(this, uri);
						int angle = ImageRotationUtils.getRotationDegrees(filePath);
						if (angle != 0 && avatarBitmap != null) { // if image rotation
							Matrix m = new Matrix();
							m.postRotate(angle);
							avatarBitmap = Bitmap.createBitmap(avatarBitmap, 0, 0,
									avatarBitmap.getWidth(), avatarBitmap.getHeight(), m, true);
						}

						if (avatarBitmap != null) {
							avatarView.setImageBitmap(avatarBitmap);
						} else {
							avatarView.setImageResource(R.drawable.main_ibtn_default0);
						}
					} else if (codeInt == 6) {
						// A camera file deleted since the plan was saved shows preset picture 0.
						File targetFile = new File(uri.getPath());
						if (targetFile.exists()) {
							avatarBitmap = BitmapFactory.decodeFile(uri.getPath());
							String filePath = uri.getPath();
							int angle = ImageRotationUtils.getRotationDegrees(filePath);
							if (angle != 0 && avatarBitmap != null) { // if image rotation
								Matrix m = new Matrix();
								m.postRotate(angle);
								avatarBitmap = Bitmap.createBitmap(avatarBitmap, 0, 0,
										avatarBitmap.getWidth(), avatarBitmap.getHeight(), m, true);
							}

							if (avatarBitmap != null) {
								avatarView.setImageBitmap(avatarBitmap);
							} else {
								avatarView.setImageResource(R.drawable.main_ibtn_default0);
							}
						} else {
							avatarView.setImageResource(R.drawable.main_ibtn_default0);
						}
					} else {
						avatarView.setImageResource(R.drawable.main_ibtn_default0);
					}
				}

				// Maps the stored seconds back to a delay row. An unknown value falls back to row
				// 0, which is 15 seconds.
				switch (p.delaySeconds) {
					case 15:
						delayIndex = 0;
						delayText.setText(R.string.time_delay_15s);
						break;
					case 30:
						delayIndex = 1;
						delayText.setText(R.string.time_delay_30s);
						break;
					case 60:
						delayIndex = 2;
						delayText.setText(R.string.time_delay_1m);
						break;
					case 120:
						delayIndex = 3;
						delayText.setText(R.string.time_delay_2m);
						break;
					case 300:
						delayIndex = 4;
						delayText.setText(R.string.time_delay_5m);
						break;
					case 600:
						delayIndex = 5;
						delayText.setText(R.string.time_delay_10m);
						break;
					default:
						delayIndex = 0;
						delayText.setText(R.string.time_delay_15s);
				}

				ringUri = p.ringUri;
				// The saved plan's ringtone is shown by title, but as the default label when its
				// title matches the current default ringtone's title.
				// A ringtone that does not open, such as the symbolic default on a device without
				// one, shows as the default label too.
				Ringtone r = RingtoneManager.getRingtone(this, Uri.parse(ringUri));
				String name = r != null ? r.getTitle(this) : getString(R.string.default_ring);
				Ringtone defaultRingtone = RingtoneManager.getRingtone(this,
						RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE));
				if (defaultRingtone != null && name.equals(defaultRingtone.getTitle(this))) {
					ringText.setText(R.string.default_ring);
				} else {
					ringText.setText(name);
				}

				// The stored counts go through updateRepeatViews so that buttons, text and colours
				// agree with them.
				repeatTimes = p.repeatTimes;
				repeatInterval = p.repeatInterval;
				updateRepeatViews();

				shakeEnabled = p.shakeEnabled;
				if (shakeEnabled) {
					shakeLayout.setBackgroundResource(R.drawable.setting_layoutbtn_shake);
					shakeIcon.setImageResource(R.drawable.setting_icon_shake_on);
					shakeText.setText(R.string.shake_on_mark);
				} else {
					shakeLayout.setBackgroundResource(R.color.shake_off);
					shakeIcon.setImageResource(R.drawable.setting_icon_shake_off);
					shakeText.setText(R.string.shake_off_mark);
				}
			}
		} else if (launchMode == 1) {
			// Each preset fills in the name, the number, the picture and the matching single-digit
			// icon code together.
			if (defaultPicIndex == 0) {
				nameInput.setText(getString(R.string.default_name_0));
				numberInput.setText(getString(R.string.default_number_0));
				avatarView.setImageResource(R.drawable.main_ibtn_default0);
				iconCode = "0";
			} else if (defaultPicIndex == 1) {
				nameInput.setText(getString(R.string.default_name_1));
				numberInput.setText(getString(R.string.default_number_1));
				avatarView.setImageResource(R.drawable.main_ibtn_default1);
				iconCode = "1";
			} else if (defaultPicIndex == 2) {
				nameInput.setText(getString(R.string.default_name_2));
				numberInput.setText(getString(R.string.default_number_2));
				avatarView.setImageResource(R.drawable.main_ibtn_default2);
				iconCode = "2";
			} else if (defaultPicIndex == 3) {
				nameInput.setText(getString(R.string.default_name_3));
				numberInput.setText(getString(R.string.default_number_3));
				avatarView.setImageResource(R.drawable.main_ibtn_default3);
				iconCode = "3";
			}
		}

		// Closing the interstitial leaves for the home screen, which is how the Go flow ends when
		// this ad shows.
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(AdConfig.idPrefix + "/INTERSTITIAL_AD_UNIT_ID");
		interstitialAd.loadAd(new AdRequest.Builder().build());
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
				goHome();
			}
		});

		// The ad container is made visible only once a banner has loaded.
		final LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
		bannerAd = new AdView(this);
		bannerAd.setAdUnitId(AdConfig.idPrefix + "/BANNER_AD_UNIT_ID");
		bannerAd.setAdSize(AdSize.$__);
		layout.addView(bannerAd);

		bannerAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				layout.setVisibility(LinearLayout.VISIBLE);
			}
		});

		bannerAd.loadAd(new AdRequest.Builder().build());

		// Any positive Go count from earlier is reset each time this screen is created.
		if (CallCountStore.getInt(this, "clickgocount") > 0) {
			CallCountStore.reset(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdLifecycle.resume(this);
		bannerAd.resume();
	}

	@Override
	protected void onPause() {
		// Stops the ring preview so that it does not keep playing while the screen is hidden.
		AdLifecycle.pause(this);
		bannerAd.pause();
		if (previewRingtone != null) {
			previewRingtone.stop();
		}
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera may outlive this activity, so the file handed to it is kept for case 300.
		outState.putParcelable("cameraImageUri", cameraImageUri);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		cameraImageUri = savedInstanceState.getParcelable("cameraImageUri");
	}

	@Override
	protected void onDestroy() {
		bannerAd.destroy();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back stops the preview before the activity is left.
		if (previewRingtone != null) {
			previewRingtone.stop();
		}
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Contact pick (request 100): the name comes from the picked contact row, the numbers from
		// the phone table matched by the contact's _ID, and the avatar from the contact's photo.
		if (Activity.RESULT_OK == resultCode && 100 == requestCode) {
			Uri contactData = data.getData();
			Cursor c = getContentResolver().query(contactData, null, null, null, null);
			// The column index stays 0 on an empty cursor; in that case the loop below does not
			// run.
			int columnName = 0;
			if (c.getCount() > 0) {
				columnName = c.getColumnIndex(Contacts.DISPLAY_NAME);
			}
			String name = "";
			// When several rows come back, the last row's name wins.
			while (c.moveToNext()) {
				name = c.getString(columnName);
			}
			c.close();
			if (name != "") {
				nameInput.setText(name);
			}

			Uri dataUri = data.getData();
			Cursor cursor = getContentResolver().query(dataUri, null, null, null, null);
			String number = "";
			int indexId = 0;
			if (cursor.getCount() > 0) {
				indexId = cursor.getColumnIndex(Contacts._ID);
			}
			// Every number of every matched contact is appended with a trailing space. Two numbers
			// 111 and 222 give "111 222 ", and the last character is cut below.
			while (cursor.moveToNext()) {
				String contactId = cursor.getString(indexId);
				Cursor phones = getContentResolver().query(Phone.CONTENT_URI, null,
						Phone.CONTACT_ID + "=" + contactId, null, null);
				int columnNumber = 0;
				if (phones.getCount() > 0) {
					columnNumber = phones.getColumnIndex(Phone.NUMBER);
				}
				while (phones.moveToNext()) {
					number += phones.getString(columnNumber) + " ";
				}
				phones.close();
			}
			cursor.close();
			if (number != "") {
				number = number.substring(0, number.length() - 1);
			}
			if (number != "") {
				numberInput.setText(number);
			}

			// A contact with a photo sets code 4 plus the contact URI. Otherwise the plain default
			// and code 7 are restored, replacing any earlier avatar.
			avatarBitmap = ContentBitmapLoader.loadFromIntent(this, data);
			if (avatarBitmap != null) {
				avatarView.setImageBitmap(avatarBitmap);
				iconCode = "" + 4 + data.getData().toString();
			} else {
				avatarView.setImageResource(R.drawable.setting_default_ori);
				iconCode = "7";
			}
		} else if (Activity.RESULT_OK == resultCode && 200 == requestCode) {
			// Gallery pick (request 200): the image is rotated upright by the angle read from its
			// file and stored as code 5 plus the URI.
			if (data != null) {
				avatarBitmap = BitmapLoader.loadFromUri(this, data.getData());
				String filePath = ImageRotationUtils.getPathFromUri(this, data.getData());
				int angle = ImageRotationUtils.getRotationDegrees(filePath);
				if (angle != 0 && avatarBitmap != null) { // if image rotation
					Matrix m = new Matrix();
					m.postRotate(angle);
					avatarBitmap = Bitmap.createBitmap(avatarBitmap, 0, 0, avatarBitmap.getWidth(),
							avatarBitmap.getHeight(), m, true);
				}
				avatarView.setImageBitmap(avatarBitmap);
				iconCode = "" + 5 + data.getData().toString();
			}
		} else if (Activity.RESULT_OK == resultCode && 300 == requestCode) {
			// Camera shot (request 300): the photo is read from the file named by cameraImageUri,
			// which onRestoreInstanceState refills if the activity was rebuilt. Nothing changes if
			// the file was not written.
			File targetFile = new File(cameraImageUri.getPath());
			if (targetFile.exists()) {
				avatarBitmap = BitmapFactory.decodeFile(cameraImageUri.getPath());
				String filePath = cameraImageUri.getPath();
				int angle = ImageRotationUtils.getRotationDegrees(filePath);
				if (angle != 0 && avatarBitmap != null) { // if image rotation
					Matrix m = new Matrix();
					m.postRotate(angle);
					avatarBitmap = Bitmap.createBitmap(avatarBitmap, 0, 0, avatarBitmap.getWidth(),
							avatarBitmap.getHeight(), m, true);
				}
				avatarView.setImageBitmap(avatarBitmap);
				iconCode = "" + 6 + cameraImageUri.toString();
			}
		}
	}

	/**
	 * Brings the repeat controls in line with repeatTimes and repeatInterval. A minus button is
	 * disabled at the lower bound and a plus button at the upper bound (8 times, 20 interval).
	 * With a single repetition, the interval is shown grey and both its buttons are off. The
	 * numbers are written into the text views that Go later parses.
	 */
	private void updateRepeatViews() {
		if (repeatTimes <= 1) {
			timesMinusButton.setEnabled(false);
			timesAddButton.setEnabled(true);
		} else if (repeatTimes >= 8) {
			timesMinusButton.setEnabled(true);
			timesAddButton.setEnabled(false);
		} else {
			timesMinusButton.setEnabled(true);
			timesAddButton.setEnabled(true);
		}
		timesText.setText(repeatTimes + "");
		timesText.setTextColor(Color.BLACK);
		timesMarkText.setTextColor(Color.BLACK);

		if (repeatTimes <= 1) {
			intervalMinusButton.setEnabled(false);
			intervalAddButton.setEnabled(false);
			intervalText.setTextColor(Color.GRAY);
			intervalMarkText.setTextColor(Color.GRAY);
		} else {
			if (repeatInterval <= 1) {
				intervalMinusButton.setEnabled(false);
				intervalAddButton.setEnabled(true);
				intervalText.setTextColor(Color.BLACK);
				intervalMarkText.setTextColor(Color.BLACK);
			} else if (repeatInterval >= 20) {
				intervalMinusButton.setEnabled(true);
				intervalAddButton.setEnabled(false);
				intervalText.setTextColor(Color.BLACK);
				intervalMarkText.setTextColor(Color.BLACK);
			} else {
				intervalMinusButton.setEnabled(true);
				intervalAddButton.setEnabled(true);
				intervalText.setTextColor(Color.BLACK);
				intervalMarkText.setTextColor(Color.BLACK);
			}
		}
		intervalText.setText(repeatInterval + "");
	}

	/**
	 * Single handler for the main screen. The first chain opens the pickers and dialogs or toggles
	 * shake; the second changes the counters or runs Go.
	 */
	private View.OnClickListener mainClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int vId = v.getId();

			// Any click outside the two inputs hides the keyboard and takes focus from them.
			if (vId != R.id.etName && vId != R.id.etNumber) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				numberInput.clearFocus();
				nameInput.clearFocus();
			}

			if (vId == R.id.ibtnPick) {
				// Opens the contacts picker; the result comes back as request 100.
				Intent intentPickCon = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
				startActivityForResult(intentPickCon, 100);
			} else if (vId == R.id.ivHead) {
				headDialog.show();
			} else if (vId == R.id.layoutBtnDelay) {
				delayDialog.show();
			} else if (vId == R.id.layoutBtnRing) {
				ringDialog.show();
			} else if (vId == R.id.layoutBtnShake) {
				// Shake flips between on and off, updating the background, icon and label
				// together.
				if (shakeEnabled) {
					shakeEnabled = false;
					shakeLayout.setBackgroundResource(R.color.shake_off);
					shakeIcon.setImageResource(R.drawable.setting_icon_shake_off);
					shakeText.setText(R.string.shake_off_mark);
				} else {
					shakeEnabled = true;
					shakeLayout.setBackgroundResource(R.drawable.setting_layoutbtn_shake);
					shakeIcon.setImageResource(R.drawable.setting_icon_shake_on);
					shakeText.setText(R.string.shake_on_mark);
				}
			}

			if (vId == R.id.btnRepeatTimesMinus) {
				repeatTimes--;
				// Clamps at 1 as a second guard beside the disabled minus button; the plus
				// branches below clamp at 8 and 20 the same way.
				if (repeatTimes <= 0) {
					repeatTimes = 1;
				}
				updateRepeatViews();
			} else if (vId == R.id.btnRepeatTimesAdd) {
				repeatTimes++;
				if (repeatTimes > 8) {
					repeatTimes = 8;
				}
				updateRepeatViews();
			} else if (vId == R.id.btnRepeatIntervalMinus) {
				repeatInterval--;
				if (repeatInterval <= 0) {
					repeatInterval = 1;
				}
				updateRepeatViews();
			} else if (vId == R.id.btnRepeatIntervalAdd) {
				repeatInterval++;
				if (repeatInterval > 20) {
					repeatInterval = 20;
				}
				updateRepeatViews();
			} else if (vId == R.id.layoutBtnGo) {
				// Builds the plan from the form. An empty name or number takes the private
				// default. The call time is now plus the chosen delay, formatted as yyyy.MM.dd
				// HH:mm:ss, so a tap at 10:00:00 with delay row 3 stores 10:02:00 in the time
				// part.
				PlanStore.Plan p = new PlanStore.Plan();
				String name = nameInput.getText().toString();
				if (name != null && name.length() > 0) {
					p.name = name;
				} else {
					p.name = getString(R.string.default_name_private);
				}
				String number = numberInput.getText().toString();
				if (number != null && number.length() > 0) {
					p.number = number;
				} else {
					p.number = getString(R.string.default_number_private);
				}
				p.iconCode = iconCode;
				Calendar cal = Calendar.getInstance();
				Date curDate = new Date(System.currentTimeMillis());
				cal.setTime(curDate);
				// A delayIndex outside 0 to 5 adds no time and leaves delaySeconds unset here.
				if (delayIndex == 0) {
					p.delaySeconds = 15;
					cal.add(Calendar.SECOND, 15);
				} else if (delayIndex == 1) {
					p.delaySeconds = 30;
					cal.add(Calendar.SECOND, 30);
				} else if (delayIndex == 2) {
					p.delaySeconds = 60;
					cal.add(Calendar.MINUTE, 1);
				} else if (delayIndex == 3) {
					p.delaySeconds = 120;
					cal.add(Calendar.MINUTE, 2);
				} else if (delayIndex == 4) {
					p.delaySeconds = 300;
					cal.add(Calendar.MINUTE, 5);
				} else if (delayIndex == 5) {
					p.delaySeconds = 600;
					cal.add(Calendar.MINUTE, 10);
				}
				Date newDate = cal.getTime();
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
				String timeStr = formatter.format(newDate);
				p.time = timeStr;
				p.ringUri = ringUri;
				// The counts are read back from the text views that updateRepeatViews writes.
				p.repeatTimes = Integer.parseInt(timesText.getText() + "");
				p.repeatInterval = Integer.parseInt(intervalText.getText() + "");
				p.shakeEnabled = shakeEnabled;
				p.enabled = false;

				// Saving comes before scheduling, and scheduling uses the plan's id.
				PlanStore.save(p);
				PlanStore.schedule(p.id);

				// Stopping before starting makes the service start afresh rather than receive a
				// second start while it is running.
				serviceIntent = new Intent(SettingActivity.this, FakeCallService.class);
				stopService(serviceIntent);
				startService(serviceIntent);

				// A Go tap made while an earlier tap's ad exit is still pending leaves at once.
				// Otherwise the flag is raised. It is then cleared either when the interstitial
				// shows, whose close handler calls goHome, or when the other ad network confirms
				// and goHome runs.
				if (returnHome) {
					goHome();
				}
				returnHome = true;
				if (interstitialAd.isLoaded()) {
					returnHome = false;
					interstitialAd.show();
				} else {
					MobileCore.showInterstitial(SettingActivity.this, new CallbackResponse() {

						@Override
						public void onConfirmation(TYPE type) {
							returnHome = false;
							goHome();
						}
					});
				}

				// Counts Go taps in CallCountStore; the next onCreate resets the count.
				CallCountStore.putInt(SettingActivity.this, "clickgocount",
						CallCountStore.getInt(SettingActivity.this, "clickgocount") + 1);
			}
		}
	};

	/**
	 * Handles the avatar dialog. Gallery and camera start pickers that finish in onActivityResult.
	 * The default and the four presets set the picture and icon code at once, and the presets also
	 * fill in their name and number. The dialog closes after any tap.
	 */
	private View.OnClickListener headPhotoListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int vId = v.getId();

			if (vId == R.id.ivHeadGallery) {
				Intent intentOpenGallery = new Intent(Intent.ACTION_PICK,
						Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intentOpenGallery, 200);
			} else if (vId == R.id.ivHeadCamera) {
				Intent intentOpenCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes its photo into this file, and the URI is kept for request 300.
				File cameraFile = ImageRotationUtils.createCameraFile();
				cameraImageUri = Uri.fromFile(cameraFile);
				intentOpenCamera.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
				try {
					startActivityForResult(intentOpenCamera, 300);
				} catch (ActivityNotFoundException e) {
					// Without a camera app, a short notice is shown and cameraImageUri still
					// points at the unused file.
					Toast.makeText(SettingActivity.this, R.string.no_camera_app, Toast.LENGTH_SHORT).show();
				} catch (NullPointerException e) {
				}
			} else if (vId == R.id.ivHeadDefault) {
				avatarBitmap = BitmapLoader.loadResource(SettingActivity.this,
						R.drawable.setting_default_ori);
				avatarView.setImageBitmap(avatarBitmap);
				iconCode = "7";
			} else if (vId == R.id.ivHeadPic0) {
				nameInput.setText(getString(R.string.default_name_0));
				numberInput.setText(getString(R.string.default_number_0));
				avatarBitmap = BitmapLoader.loadResource(SettingActivity.this,
						R.drawable.main_ibtn_default0);
				avatarView.setImageBitmap(avatarBitmap);
				iconCode = "0";
			} else if (vId == R.id.ivHeadPic1) {
				nameInput.setText(getString(R.string.default_name_1));
				numberInput.setText(getString(R.string.default_number_1));
				avatarBitmap = BitmapLoader.loadResource(SettingActivity.this,
						R.drawable.main_ibtn_default1);
				avatarView.setImageBitmap(avatarBitmap);
				iconCode = "1";
			} else if (vId == R.id.ivHeadPic2) {
				nameInput.setText(getString(R.string.default_name_2));
				numberInput.setText(getString(R.string.default_number_2));
				avatarBitmap = BitmapLoader.loadResource(SettingActivity.this,
						R.drawable.main_ibtn_default2);
				avatarView.setImageBitmap(avatarBitmap);
				iconCode = "2";
			} else if (vId == R.id.ivHeadPic3) {
				nameInput.setText(getString(R.string.default_name_3));
				numberInput.setText(getString(R.string.default_number_3));
				avatarBitmap = BitmapLoader.loadResource(SettingActivity.this,
						R.drawable.main_ibtn_default3);
				avatarView.setImageBitmap(avatarBitmap);
				iconCode = "3";
			}

			headDialog.dismiss();
		}
	};

	/**
	 * Handles the ring dialog's two buttons. Both stop any preview and close the dialog; only Yes
	 * changes the choice.
	 */
	private View.OnClickListener ringButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btnRingYes) {
				// Persists the checked row under "RingCode". The next onCreate passes it to
				// RingAdapter as its initially checked position. Its URI becomes the plan's.
				prefsEditor.putInt(RING_PREFKEY, ringListView.getCheckedItemPosition()).commit();
				ringText.setText(ringTitle);
				ringUri = checkedRingUri;
				if (previewRingtone != null) {
					previewRingtone.stop();
				}
			} else if (v.getId() == R.id.btnRingNo) {
				if (previewRingtone != null) {
					previewRingtone.stop();
				}
			}

			ringDialog.dismiss();
		}

	};

	/**
	 * Shared by the delay and ring dialogs, so cancelling the ring dialog stops its preview.
	 */
	private DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			if (previewRingtone != null) {
				previewRingtone.stop();
			}
		}

	};

	/**
	 * Handles a tap in the ring list. It marks only the tapped row as checked in the adapter and
	 * stops any earlier preview. It then plays the tapped ringtone and records its title and URI
	 * as the pending choice for Yes. Row 0 uses the device default ringtone, or the symbolic
	 * default when none is set; row n uses RingtoneManager position n - 1.
	 */
	private AdapterView.OnItemClickListener ringItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			RingAdapter.ViewHolder vh = new RingAdapter.ViewHolder(parent);
			vh.itemView.setClickable(false);

			// Clearing before putting keeps exactly one checked row in the adapter's map.
			ringAdapter.checkedItems.clear();

			ringAdapter.checkedItems.put(position, true);
			ringAdapter.notifyDataSetChanged();

			if (previewRingtone != null) {
				previewRingtone.stop();
			}
			if (position != 0) {
				// A lookup failure leaves ringTitle, checkedRingUri and any preview from before this
				// tap unchanged.
				try {
					RingtoneManager ringManager = new RingtoneManager(SettingActivity.this);
					ringManager.setType(RingtoneManager.TYPE_RINGTONE);
					ringManager.getCursor();
					ringTitle = ringManager.getRingtone(position - 1).getTitle(SettingActivity.this);
					previewRingtone = ringManager.getRingtone(position - 1);
					previewRingtone.play();
					// ringUri changes only when Yes persists the checked row and updates the
					// label, while No and cancel just stop the preview.
					checkedRingUri = ringManager.getRingtoneUri(position - 1).toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (position == 0) {
				Uri defaultRingUri = RingtoneManager.getActualDefaultRingtoneUri(SettingActivity.this,
						RingtoneManager.TYPE_RINGTONE);
				if (defaultRingUri == null) {
					defaultRingUri = Settings.System.DEFAULT_RINGTONE_URI;
				}
				// The preview is guarded because the default may not open as a ringtone.
				previewRingtone = RingtoneManager.getRingtone(SettingActivity.this, defaultRingUri);
				if (previewRingtone != null) {
					previewRingtone.play();
				}
				ringTitle = getString(R.string.default_ring);
				checkedRingUri = defaultRingUri.toString();
			}
		}
	};

	/**
	 * Handles a tap in the delay list. It marks the row as checked, stores it in delayIndex,
	 * closes the dialog and shows the matching label. A row beyond 5 shows the 15-second label
	 * while delayIndex keeps the row.
	 */
	private AdapterView.OnItemClickListener delayItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			DelayAdapter.ViewHolder vh = new DelayAdapter.ViewHolder(parent);
			vh.itemView.setClickable(false);

			delayAdapter.checkedItems.clear();
			delayAdapter.checkedItems.put(position, true);
			delayAdapter.notifyDataSetChanged();

			delayIndex = position;
			delayDialog.dismiss();
			switch (delayIndex) {
				case 0:
					delayText.setText(R.string.time_delay_15s);
					break;
				case 1:
					delayText.setText(R.string.time_delay_30s);
					break;
				case 2:
					delayText.setText(R.string.time_delay_1m);
					break;
				case 3:
					delayText.setText(R.string.time_delay_2m);
					break;
				case 4:
					delayText.setText(R.string.time_delay_5m);
					break;
				case 5:
					delayText.setText(R.string.time_delay_10m);
					break;
				default:
					delayText.setText(R.string.time_delay_15s);
			}
		}
	};
}
