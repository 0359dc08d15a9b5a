/*
 * The main Cordova activity: it decides whether the screen may rotate, starts the Cordova WebView
 * with Firebase crash and analytics reporting, and loads the launch URL while letting the window
 * show over and dismiss the lock screen. On Android 6 and later it then runs a chain of runtime
 * permission requests. Each EasyPermissions grant or deny callback starts the next group: storage,
 * phone, microphone, location, Bluetooth on Android 12 and later, and last the battery
 * optimization exemption. A Handler timer, restarted on each user interaction and focus change,
 * clears the screen-on and lock-screen window flags shortly before the system screen timeout. It
 * does so only while a VoIP plugin registered through setVoipPlugin reports device state 0. Static
 * fields and helpers (webView, visible, the tablet flags, moveToFront) keep state that is not tied
 * to one instance.
 */
package com.torrovo.sme.myportaltogo;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.engine.SystemWebViewEngine;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class myPortalMobile extends CordovaActivity
        implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks
{
	private static final String TAG = "[myPortalMobile]";

	/**
	 * Shared preferences file that holds the rotation flag and, opened multi-process in onCreate,
	 * the previousServiceConnection entry.
	 */
	static final String PREF = "com.torrovo.sme.myportaltogo";
	/**
	 * Key under which onSaveInstanceState stores TABLET; onCreate reads it back only on devices
	 * whose isTablet resource is false.
	 */
	static final String PREF_AOC = "togo.allow.orientationChange"; 

	/**
	 * These codes must stay distinct, because onPermissionsGranted and onPermissionsDenied compare
	 * against them to pick both the next step and the settings-dialog rationale.
	 */
	private static final int RC_READ_EXTERNAL_STORAGE_PERM = 125;
	private static final int RC_PHONE_RELATED_PERM = 126;
	private static final int RC_MICROPHONE_AUDIO_RELATED_PERM = 127;
	private static final int RC_LOCATION_RELATED_PERM = 128;
	/**
	 * Only coarselocationTask uses this code. Neither callback has a branch for it, so a grant or
	 * denial under it starts no further step, and a permanent denial gets the settings dialog with
	 * no rationale set.
	 */
	private static final int RC_COARSE_LOCATION_PERM = 129;
	private static final int RC_BLUETOOTH_SCAN_AND_CONNECT_PERM = 130;

	/**
	 * Requested as one group; hasPhoneRelatedPermissions is true only when all four are granted.
	 */
	private static final String[] PHONE_RELATED_PERMISSIONS = new String[]{
			Manifest.permission.CALL_PHONE,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.USE_SIP,
			Manifest.permission.MODIFY_AUDIO_SETTINGS
	};
	/**
	 * Requested together on Android 10 and later; older versions ask for coarse location alone.
	 */
	private static final String[] LOCATION_RELATED_PERMISSIONS = new String[] {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION
	};
	/**
	 * This group also includes READ_EXTERNAL_STORAGE, so it counts as granted only when storage is
	 * granted too.
	 */
	private static final String[] BLUETOOTH_SCAN_AND_CONNECT =  new String[] {
			Manifest.permission.BLUETOOTH_SCAN,
			Manifest.permission.BLUETOOTH_CONNECT,
			Manifest.permission.READ_EXTERNAL_STORAGE
	};

	/**
	 * TABLET decides whether rotation is allowed: it takes the isTablet resource on tablets and
	 * the stored PREF_AOC value on phones. ISTABLET keeps the resource value alone.
	 */
	static boolean TABLET = false;
	static boolean ISTABLET = false;
	/**
	 * Set true in onResume and false in onPause, so it tracks whether the activity is in the
	 * foreground.
	 */
	static boolean visible = false;
	/**
	 * Assigned in onCreate from the Cordova engine's view. hasBluetoothScanAndConnectPermissions
	 * reads its context, so that method needs onCreate to have reached that assignment.
	 */
	public static WebView webView;

	// start with permission manager
	@AfterPermissionGranted(RC_READ_EXTERNAL_STORAGE_PERM)
	public void readExternalStorageTask() {

		// First link of the chain, started from onCreate. Because of the annotation,
		// EasyPermissions reruns this method after a grant; by then the permission is held, so the
		// rerun only logs. If the permission is already held at startup, only the log line runs
		// and no later step is started from here.
		if (hasReadExternalStoragePermission()) {
			Log.i(TAG, "readExternalStorageTask hasReadExternalStoragePermission returned true!");
		} else {
			Log.i(TAG, "readExternalStorageTask hasReadExternalStoragePermission returned false asking for permissions!");
			EasyPermissions.requestPermissions(this, getString(R.string.rationale_read_external_storage), RC_READ_EXTERNAL_STORAGE_PERM, Manifest.permission.READ_EXTERNAL_STORAGE);
		}
	}

	/**
	 * Second link, reached from either callback after the storage request; its four permissions
	 * are asked for in one dialog.
	 */
	@AfterPermissionGranted(RC_PHONE_RELATED_PERM)
	public void phoneTask() {

		if (hasPhoneRelatedPermissions()) {
			Log.i(TAG, "phoneTask hasPhoneRelatedPermissions returned true!");
		} else {
			Log.i(TAG, "phoneTask hasPhoneRelatedPermissions returned false asking for permissions!");
			EasyPermissions.requestPermissions(this, getString(R.string.rationale_phone_related), RC_PHONE_RELATED_PERM, PHONE_RELATED_PERMISSIONS);
		}
	}

	/**
	 * Requests coarse location under its own code 129, outside the chain that the callbacks drive.
	 */
	@AfterPermissionGranted(RC_COARSE_LOCATION_PERM)
	public void coarselocationTask() {

		if (hasCoarseLocationPermission()) {
			Log.i(TAG, "coarselocationTask hasCoarseLocationPermission returned true!");
		} else {
			Log.i(TAG, "coarselocationTask hasCoarseLocationPermission returned false asking for permissions!");
			EasyPermissions.requestPermissions(this, getString(R.string.rationale_location_related), RC_COARSE_LOCATION_PERM, Manifest.permission.ACCESS_COARSE_LOCATION);
		}
	}

	@AfterPermissionGranted(RC_LOCATION_RELATED_PERM)
	public void locationTask() {

		// On Android 12 and later hasLocationRelatedPermissions starts the Bluetooth request and
		// returns true, so there this branch only logs.
		if (hasLocationRelatedPermissions()) {
			Log.i(TAG, "locationTask hasLocationRelatedPermissions returned true!");
		} else {
			Log.i(TAG, "locationTask hasLocationRelatedPermissions returned false asking for permissions!");
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){ // android 12
				Log.i(TAG, "locationTask asking for android 12 and higher !");
				EasyPermissions.requestPermissions(this, getString(R.string.rationale_location_related), RC_LOCATION_RELATED_PERM, LOCATION_RELATED_PERMISSIONS);
			}
			else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){ // android 10
				Log.i(TAG, "locationTask asking for android 10 and 11 !");
				EasyPermissions.requestPermissions(this, getString(R.string.rationale_location_related), RC_LOCATION_RELATED_PERM, LOCATION_RELATED_PERMISSIONS);
			}
			else{ // android 9
				// On Android 9 and lower coarse location is enough, matching the check in
				// hasLocationRelatedPermissions.
				Log.i(TAG, "locationTask asking for android 9 and lower !");
				EasyPermissions.requestPermissions(this, getString(R.string.rationale_location_related), RC_LOCATION_RELATED_PERM, Manifest.permission.ACCESS_COARSE_LOCATION);
			}
		}
	}

	/**
	 * This method has no AfterPermissionGranted annotation, so after a grant the chain moves on
	 * only through onPermissionsGranted with code 127.
	 */
	public void microphoneAudioTask() {

		if (hasMicrophoneAudioPermission()) {
			Log.i(TAG, "microphoneAudioTask hasMicrophoneAudioPermission returned true!");
		} else {
			Log.i(TAG, "microphoneAudioTask hasMicrophoneAudioPermission returned false asking for permissions!");
			EasyPermissions.requestPermissions(this, getString(R.string.rationale_microphone_audio), RC_MICROPHONE_AUDIO_RELATED_PERM, Manifest.permission.RECORD_AUDIO);
		}
	}

	@AfterPermissionGranted(RC_BLUETOOTH_SCAN_AND_CONNECT_PERM)
	public void bluetoothScanAndConnectTask() {

		if (hasBluetoothScanAndConnectPermissions()) {
			Log.i(TAG, "bluetoothScanAndConnectTask hasBluetoothScanAndConnectPermissions returned true!");
		} else {
			Log.i(TAG, "bluetoothScanAndConnectTask hasBluetoothScanAndConnectPermissions returned false asking for permissions!");
			// Uses the PermissionRequest builder; request code 130 sends the result to the
			// Bluetooth branches of both callbacks.
			EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, RC_BLUETOOTH_SCAN_AND_CONNECT_PERM, BLUETOOTH_SCAN_AND_CONNECT).setRationale(R.string.rationale_bluetooth_scan_and_connect).build());
		}
	}

	/**
	 * Last link of the chain. It acts only on Android 6 and later and only when the app is not yet
	 * exempt from battery optimizations; otherwise nothing is started.
	 */
	public void askToIgnoreBatteryOptimizationsTask(){
		Intent intent = new Intent();
		String packageName = getPackageName();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // android 6
			if (!hasBatteryOptimizations()){
				PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
				// Rechecks the exemption. If it is now granted, the general battery optimization
				// settings list opens. Otherwise the per-app request dialog opens, and that dialog
				// needs the package: URI set below.
				if (pm.isIgnoringBatteryOptimizations(packageName))
					intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
				else {
					intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
					intent.setData(Uri.parse("package:" + packageName));
				}
				startActivity(intent);
			}
		}
	}

	/**
	 * Before Android 6 there is no per-app exemption to query, so the method reports false.
	 */
	public boolean hasBatteryOptimizations() {
		boolean rv = false;
		String packageName = getPackageName();
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // android 6
			rv = pm.isIgnoringBatteryOptimizations(packageName);
		}
		else{
			rv = false;
		}
		// true if the app is already exempt from battery optimizations
		return rv;
	}

	public boolean hasReadExternalStoragePermission() {
		return EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE);
	}
	public boolean hasCoarseLocationPermission() {
		return EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION);
	}
	public boolean hasPhoneRelatedPermissions() {
		return EasyPermissions.hasPermissions(this, PHONE_RELATED_PERMISSIONS);
	}
	/**
	 * On Android 12 and later this method has a side effect: each call may start the Bluetooth
	 * permission request. On 10 and 11 both coarse and fine location must be granted; on 9 and
	 * lower coarse alone is enough.
	 */
	public boolean hasLocationRelatedPermissions() {
		boolean rt=true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){ // android 12
			// return true and ask for the bluetooth permissions instead
			bluetoothScanAndConnectTask();
		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){ //android 10
			rt	= EasyPermissions.hasPermissions(this, LOCATION_RELATED_PERMISSIONS);
		}
		else{//android 9 and lower
			rt	= EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		return rt;
	}
	public boolean hasMicrophoneAudioPermission() {
		return EasyPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO);
	}
	/**
	 * The method is static, so it takes its context from the static webView. Calling it before
	 * onCreate assigns webView throws a NullPointerException.
	 */
	public static boolean hasBluetoothScanAndConnectPermissions() {
		return EasyPermissions.hasPermissions(webView.getContext(), BLUETOOTH_SCAN_AND_CONNECT);
	}
	public boolean hasCameraPermission() {
		return EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA);
	}

	/**
	 * The super call lets Cordova see the result first. EasyPermissions then splits the grants
	 * from the denials and calls onPermissionsGranted or onPermissionsDenied on this activity.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Forward results to EasyPermissions
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	/**
	 * Moves the chain one step per request code: 125 leads to phone, 126 to microphone, 127 to
	 * location, and 130 to the battery exemption. 128 leads to Bluetooth on Android 12 and later
	 * and to the battery exemption before that. The if blocks are independent, but any one code
	 * matches only one of them.
	 */
	@Override
	public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
		Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
		if (requestCode == RC_READ_EXTERNAL_STORAGE_PERM) {
			Log.e(TAG, "onPermissionsGranted Read External Storage granted! !");
			phoneTask(); // proceed to next round with phone related permissions

		}
		if (requestCode == RC_PHONE_RELATED_PERM) {
			Log.e(TAG, "onPermissionsGranted phone related permissions granted! !");
			microphoneAudioTask(); // proceed to next round with microphone audio permissions
		}
		if (requestCode == RC_MICROPHONE_AUDIO_RELATED_PERM) {
			Log.e(TAG, "onPermissionsGranted microphone_audio permissions granted! !");
			locationTask();
		}
		if (requestCode == RC_LOCATION_RELATED_PERM) {
			Log.e(TAG, "onPermissionsGranted Read External Storage granted! !");
			// bluetooth stuff
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){ // android 12
				bluetoothScanAndConnectTask();
			}
			else { // android 11 and below
				askToIgnoreBatteryOptimizationsTask();
			}
		}
		if (requestCode == RC_BLUETOOTH_SCAN_AND_CONNECT_PERM) {
			Log.e(TAG, "onPermissionsGranted Bluetooth Scan and Connect !");
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){ // android 12

				askToIgnoreBatteryOptimizationsTask();

			}
		}
	}

	/**
	 * Denials advance the chain exactly as grants do, so one refused group does not stop the later
	 * requests. Afterwards, if a permission in the list can no longer be requested, an
	 * app-settings dialog with the matching rationale is shown. The returns only skip the
	 * remaining dialog branches, because the next step has already been started above. For
	 * example, a permanently denied microphone request first calls locationTask and then shows the
	 * settings dialog with the microphone rationale.
	 */
	@Override
	public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
		Log.e(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());
		if (requestCode == RC_READ_EXTERNAL_STORAGE_PERM) {

			Log.e(TAG, "onPermissionsDenied Read External Storage denied! !");
			// Phone Task not dependent on read external storage
			phoneTask();
		}
		if (requestCode == RC_PHONE_RELATED_PERM) {

			Log.e(TAG, "onPermissionsDenied phone related permissions denied! !");
			microphoneAudioTask(); // just keep going
		}
		if (requestCode == RC_MICROPHONE_AUDIO_RELATED_PERM) {

			Log.e(TAG, "onPermissionsDenied microphone_audio permissions denied! !");
			locationTask(); // just keep going
		}
		if (requestCode == RC_LOCATION_RELATED_PERM){
			Log.e(TAG, "onPermissionsDenied location related permissions denied! !");
			// bluetooth stuff
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // android 12
				bluetoothScanAndConnectTask();
			} else { // android 11 and below
				askToIgnoreBatteryOptimizationsTask();
			}
		}
		if (requestCode == RC_BLUETOOTH_SCAN_AND_CONNECT_PERM) {
			Log.e(TAG, "onPermissionsDenied Bluetooth Scan and Connect denied !");
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){ // android 12

				askToIgnoreBatteryOptimizationsTask();

			}
		}
		// If the user checked "NEVER ASK AGAIN", direct them to the app settings
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {

			if(requestCode == RC_READ_EXTERNAL_STORAGE_PERM) {
				Log.e(TAG, "Read External Storage permanently denied!");
				Log.e(TAG, "Will display dialog to enable the permission in app settings ");
				new AppSettingsDialog.Builder(this)
						.setRationale(R.string.rationale_read_external_storage)
						.build()
						.show();
				return;
			}

			if(requestCode == RC_MICROPHONE_AUDIO_RELATED_PERM) {
				Log.e(TAG, "microphone_audio permissions permanently denied!");
				Log.e(TAG, "Will display dialog to enable the permission in app settings ");
				new AppSettingsDialog.Builder(this)
						.setRationale(R.string.rationale_microphone_audio)
						.build()
						.show();
				return;
			}
			if(requestCode == RC_PHONE_RELATED_PERM) {
				Log.e(TAG, "phone related permissions permanently denied!");
				Log.e(TAG, "Will display dialog to enable the permission in app settings ");
				new AppSettingsDialog.Builder(this)
						.setRationale(R.string.rationale_phone_related)
						.build()
						.show();
				return;
			}
			if(requestCode == RC_LOCATION_RELATED_PERM) {
				Log.e(TAG, "location related permissions permanently denied!");
				Log.e(TAG, "Will display dialog to enable the permission in app settings ");
				new AppSettingsDialog.Builder(this)
						.setRationale(R.string.rationale_location_related)
						.build()
						.show();
				return;
			}
			if(requestCode == RC_BLUETOOTH_SCAN_AND_CONNECT_PERM) {
				Log.e(TAG, "Bluetooth Scan and Connect user permanently denied!");
				Log.e(TAG, "Will display dialog to enable the permission in app settings ");
				new AppSettingsDialog.Builder(this)
						.setRationale(R.string.rationale_bluetooth_scan_and_connect)
						.build()
						.show();
				return;
			}
			// Reached for request codes with no branch of their own, such as 129, and shows the
			// dialog with no rationale set here.
			new AppSettingsDialog.Builder(this).build().show();

		}
    }

	/**
	 * The app-settings screen returns here under DEFAULT_SETTINGS_REQ_CODE. Whichever permission
	 * the dialog was shown for, only the Bluetooth group is checked, and only to log its state.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE){
			if(hasBluetoothScanAndConnectPermissions()) {
				Log.d(TAG, "onActivityResult BluetoothScanAndConnect was permitted !");
			}
			else{
				Log.d(TAG, "onActivityResult BluetoothScanAndConnect was not permitted !");
			}
		}
	}
	/**
	 * Rationale responses are only logged; the chain moves on only from the grant and deny
	 * callbacks.
	 */
	@Override
	public void onRationaleAccepted(int requestCode) {
		Log.d(TAG, "onRationaleAccepted:" + requestCode);
	}
	@Override
	public void onRationaleDenied(int requestCode) {
		Log.d(TAG, "onRationaleDenied:" + requestCode);
	}

	// end of permission manager stuff

	private boolean autoHide = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.v(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		// Launches that carry AUTOSTART set this one-shot flag; onStart then sends the task to the
		// background and clears it.
		autoHide = getIntent().getBooleanExtra("AUTOSTART", false);

		try {
			// If the resource lookup throws, both flags keep their earlier static values, which
			// start as false.
			ISTABLET = TABLET = getResources().getBoolean(R.bool.isTablet);
		}
		catch(Throwable e){
			Log.e(TAG, "myPortalMobile onCreate isTablet",e);
		}

		// On phones, a rotation choice saved by onSaveInstanceState replaces the default of false.
		if (!ISTABLET) {
			SharedPreferences extPrefs = getSharedPreferences(PREF, Context.MODE_PRIVATE);
			TABLET = extPrefs.getBoolean(PREF_AOC, false);
		}

		// Lock to portrait if phone mode
		if (!TABLET)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Enable debugging in debuggable builds
		enableWebViewDebugging();

		try {
			// init() builds Cordova's appView, and the engine lookups below depend on it. An
			// exception anywhere in this block skips the rest of it, but the timer setup and
			// loadUrl still run.
			init();

			// Initialize Firebase
			FirebaseApp.initializeApp(this);

			// Initialize Firebase Crashlytics
			FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
			// Collection is switched on here in code, and pending crash reports from earlier runs
			// are sent at once.
			crashlytics.setCrashlyticsCollectionEnabled(true);
			crashlytics.checkForUnsentReports();
			crashlytics.sendUnsentReports();

			// Initialize Firebase Analytics
			FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);

			Log.i(TAG, "starting mptg");

			// The engine's view is cast to WebView and stored in the static field that static
			// helpers such as hasBluetoothScanAndConnectPermissions rely on.
			webView = (WebView) appView.getEngine().getView();
			WebSettings webSettings = webView.getSettings();
			initWebSettings(webSettings);
			// The back key is passed to the page's JavaScript instead of being handled by the
			// activity.
			appView.setButtonPlumbedToJs(KeyEvent.KEYCODE_BACK, true);

			// permitAll turns off StrictMode checks on this main thread, so disk and network calls
			// made on it are not flagged.
			StrictMode.ThreadPolicy policy = (new StrictMode.ThreadPolicy.Builder()).permitAll().build();

			StrictMode.setThreadPolicy(policy);


            Log.i(TAG, "onCreate myPortalMobile saving previousServiceConnection to an empty string");
            // Opened multi-process. commit() writes synchronously, so the empty
            // previousServiceConnection is stored before loading continues.
            SharedPreferences.Editor preferenceEditor = this.getSharedPreferences(PREF, Context.MODE_MULTI_PROCESS).edit();
			preferenceEditor.putString("previousServiceConnection", "");

            preferenceEditor.commit();


            // The Cordova engine is handed to MyWebViewClient, which replaces whatever client the
            // view had before.
            SystemWebViewEngine parentEngine = (SystemWebViewEngine)appView.getEngine();
			MyWebViewClient client = new MyWebViewClient(parentEngine);
			webView.setWebViewClient(client);


			// From Android 8.1 activity methods take the place of the window flags; both branches
			// let the activity appear over the lock screen and turn the screen on. With a null
			// callback, the result of the dismiss request is not observed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
			{
				this.setShowWhenLocked(true);
				this.setTurnScreenOn(true);
				Log.v(TAG, " onCreate Checking keyguard manager");

				KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
				km.requestDismissKeyguard(this, null);
				Log.v(TAG, "onCreate km.requestDismissKeyguard(this,null)");

			}
			else
			{
				Window wnd = getWindow();
				wnd.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			}
		} catch (Exception e) {
			Log.e(TAG, "Unknown error during webview in activity", e);
		}

		// do this one time at start
        handler = new Handler();
		// Clears the screen-on flags shortly before the screen timeout while the phone is idle
		handlerRunnable = new Runnable()
		{
			// Runs once after the delay set in startHandler. At state 0 it drops the screen-on and
			// lock-screen flags so the display can time out normally. At any other state it stops
			// the timer and drops the Handler, so startHandler does nothing until
			// onWindowFocusChanged builds a new Handler.
			@Override
			public void run()
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if ((telaVoipStuff != null) && (telaVoipStuff.getDevstate()==0))
						{
							myPortalMobile.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
									WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
									WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
									WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							);
						}

						if ((telaVoipStuff != null) && (telaVoipStuff.getDevstate() != 0))
						{
							myPortalMobile.this.stopHandler();
							myPortalMobile.this.handler = null;
						}



					}
				});
			}
		};  // end runnableHander

		// startHandler posts only when a plugin is registered and reports state 0; otherwise the
		// timer starts on a later interaction or focus change.
		startHandler();

		super.loadUrl(launchUrl);

		// Runtime permissions exist only from Android 6, so older versions skip the permission
		// chain entirely.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Ask for permissions
			Log.d(TAG, "Asking for permission with readExternalStorageTask");
			readExternalStorageTask();
		}


	}

	@Override
	protected void onNewIntent(Intent intent)
	{
        if (intent != null) {
            Log.i(TAG, "Foreground service onNewIntent");

        }
        super.onNewIntent(intent);
	}

    /**
     * Set through setVoipPlugin. While it is null, the screen timer never posts and key presses
     * get the normal handling.
     */
    private OssoHfaPlugin telaVoipStuff = null;


    @Override
    public void onUserInteraction()
    {
		super.onUserInteraction();

        // Each interaction is passed to the plugin and then restarts the timer, so the flags are
        // cleared only after a full idle period with no touches or keys.
        if (telaVoipStuff != null)
        {
            telaVoipStuff.onUserInteraction();
        }
        stopHandler();
        // Restart the screen timeout handler
        startHandler();

    }


    /**
     * Also acts as the on/off switch: while it is null, startHandler returns at once, and the
     * timer stays off until a new Handler is created.
     */
    public Handler handler;
	Runnable handlerRunnable;

	/**
	 * Reports whether a Handler exists, not whether a callback is currently posted.
	 */
	public Boolean isActivityHandlerRunning()
	{
		if (handler != null)
			return true;
		else
			return false;
	}

	/**
	 * Removes a pending run but keeps the Handler, so startHandler can post again.
	 */
	public void stopHandler()
	{
		if (handler != null)
			handler.removeCallbacks(handlerRunnable);
	}


	/**
	 * Unlike stopHandler, this also drops the Handler, which turns the timer off until a new one
	 * is created.
	 */
	public void cleanupHandler()
	{
		stopHandler();
		handler = null;
	}


    /**
     * The last system screen timeout read, in milliseconds.
     */
    int screen_off_timeout;

	public void startHandler()
	{

        if (handler == null) {
            return;
        }
        if ((telaVoipStuff != null) && (telaVoipStuff.getDevstate()==0))
		{

			try {
				// The setting is read on each start, so a changed system timeout applies from the
				// next interaction.
				screen_off_timeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
				//If the screen timeout is not set let's use 3 minutes
				screen_off_timeout = 3*60*1000;
			}
			//You probably want a little less than your actual screen timeout
			int offset = screen_off_timeout*10/100;
			// The delay is 90 percent of the timeout: 30000 ms gives an offset of 3000 and a delay
			// of 27000, and the 180000 ms fallback gives 162000. The multiplication is done in
			// int, so a timeout above 214748364 ms wraps before the division.
			int handler_timeout = screen_off_timeout - offset;

			handler.postDelayed(handlerRunnable, handler_timeout);
		}
	}

	/**
	 * TABLET is written to preferences rather than to the Bundle, so the rotation choice outlives
	 * the process; apply() writes it in the background.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Log.i(TAG, "myPortalMobile onSaveInstanceState");

		SharedPreferences.Editor edit = this.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit();
		edit.putBoolean(PREF_AOC, TABLET);
		edit.apply();

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		Log.i(TAG, "myPortalMobile onRestoreInstanceState");

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
    public void onWindowFocusChanged(boolean hasFocus) {

	    //hasFocus will be true each time the screen is turned off and on
        super.onWindowFocusChanged(hasFocus);
        // When focus returns at state 0, a fresh Handler restarts the timer with a full delay.
        // Losing focus stops and drops the Handler, so interactions cannot restart the timer until
        // focus comes back at state 0.
        if (hasFocus) {
        	Log.v(TAG, "myPortal HAS FOCUS");

	        // called to reset timers
	        if((telaVoipStuff != null) && (telaVoipStuff.getDevstate()==0)){
		        stopHandler();

		        handler = new Handler();
		        startHandler();

	        }

        }
        else {
            stopHandler();
            handler = null;

        }
    }




	@Override
	protected void onStart()
	{
		Log.i(TAG, "onStart activity");

		// Move the app to the background when it was started automatically
		if (autoHide) {
			// The flag is cleared first, so the task is sent back only once and not on every later
			// onStart.
			autoHide = false;
			cordovaInterface.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					cordovaInterface.getActivity().moveTaskToBack(true);
				}
			});
		}

		try {
			Intent telaIntent = getIntent();
			if (telaIntent != null) {
				Log.i(TAG, "myPortalMobile onStart got intent: " + telaIntent.toString());
				String action = telaIntent.getAction();
				if (action != null)
					Log.i(TAG, "myPortalMobile onStart got action for intent: " + action);
			}
		}
		catch(Exception e){
			super.onStart();
		}
		super.onStart();
	}

	@Override
	public void onAttachedToWindow()
	{
		Log.v(TAG, "onAttachedToWindow activity");

		// Repeats the lock-screen setup from onCreate each time the window is attached.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
		{
			this.setShowWhenLocked(true);
			this.setTurnScreenOn(true);
			Log.v(TAG, "onAttachedToWindow setShowWhenLocked(true) setTurnScreenOn(true)");

			Log.v(TAG, " onCreate Checking keyguard manager");

			KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
			km.requestDismissKeyguard(this, null);
			Log.v(TAG, "onAttachedToWindow km.requestDismissKeyguard(this,null)");

		}
		else
		{
			Window wnd = getWindow();

			Log.v(TAG, "Adding window flags FLAG_TURN_SCREEN_ON,FLAG_KEEP_SCREEN_ON,FLAG_DISMISS_KEYGUARD,FLAG_SHOW_WHEN_LOCKED");
			wnd.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
		super.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow()
	{
		Log.v(TAG, "onDetachedFromWindow activity");

		// Undoes the lock-screen behavior when the window detaches, unless the activity is
		// finishing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
		{
			if (!isFinishing()) {
				this.setShowWhenLocked(false);
				this.setTurnScreenOn(false);

				Log.v(TAG, "onDetachedFromWindow setShowWhenLocked(false) setTurnScreenOn(false)");
			}
		}
		else
		{
			if (!isFinishing()) {
				Window wnd = getWindow();

				Log.v(TAG, "Clearing window flags FLAG_TURN_SCREEN_ON,FLAG_KEEP_SCREEN_ON,FLAG_DISMISS_KEYGUARD,FLAG_SHOW_WHEN_LOCKED");
				wnd.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			}
		}

		super.onDetachedFromWindow();
	}


	@Override
	public void onDestroy() {
		LOG.v(        TAG, "onDestroy");

		super.onDestroy();

	}

	/**
	 * Stops the notification service and its foreground state, then removes the whole task instead
	 * of calling super.finish. The work is posted to the UI thread, so the method can be called
	 * from any thread.
	 */
	@Override
	public void finish()
	{
		stopService(new Intent(this, NotificationService.class));

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The static instance is null when the service is not running. The Throwable
					// catch lets finishAndRemoveTask run even if stopping the service fails.
					if (NotificationService.instance != null){
						NotificationService.instance.stopForeground(true);
					}
				}
				catch(Throwable e){
					Log.e(TAG, "myPortalMobile finish", e);
				}
				finishAndRemoveTask();
			}
		});
	}

    /**
     * Stops the WebView from storing form entries and passwords and turns off zoom; called once
     * from onCreate.
     */
    protected void initWebSettings(WebSettings webSettings)
    {
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setSupportZoom(false);
    }

    /**
     * Can be called from a background thread: the work is posted to the activity's UI thread with
     * no extra window flags.
     */
    public static void moveToFront(final CordovaWebView wv, final CordovaInterface cif)
    {
        cif.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                moveToFrontOnUi(wv, cif, 0);
            }
        });
    }

    /**
     * When newFlags is non-zero, the flags are added both before and after the task move; with 0,
     * as moveToFront passes, only the move happens.
     */
    public static void moveToFrontOnUi(CordovaWebView cordovaWebview, CordovaInterface cordovaInterface, int newFlags)
    {
        if (newFlags != 0)
            cordovaInterface.getActivity().getWindow().addFlags(newFlags);

        moveToFront11(cordovaWebview.getContext());

        if (newFlags != 0)
            cordovaInterface.getActivity().getWindow().addFlags(newFlags);
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        visible = false;
    }

    @Override
    protected void onResume()
    {
	    // Adds the lock-screen flags on every resume, before super.onResume runs.
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
			                         | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        super.onResume();

        visible = true;

    }



    /**
     * While a plugin is set, every key press goes to it: the headset hook to handleKeyDown and any
     * other key to the volume adjuster, whose result is returned. So super.onKeyDown is not
     * reached for any key; without a plugin, normal handling applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (telaVoipStuff != null && keyCode == KeyEvent.KEYCODE_HEADSETHOOK)
            return telaVoipStuff.handleKeyDown(keyCode, event);
        else if (telaVoipStuff != null) {
            return telaVoipStuff.voipAudioManager.onKeyVolumeAdjust(keyCode);
        }
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * Registering a plugin turns on both the idle timer, which needs the plugin's device state,
	 * and the key routing in onKeyDown.
	 */
	void setVoipPlugin(OssoHfaPlugin plgn)
	{
		telaVoipStuff = plgn;
	}

	/**
	 * The first running task whose base activity is this class is moved to the front together with
	 * the home screen. If no task matches, nothing happens.
	 */
	private static void moveToFront11(Context context)
	{
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
		for (ActivityManager.RunningTaskInfo task : tasks)
		{
			if (task.baseActivity.getClassName().equals(myPortalMobile.class.getName()))
			{
				am.moveTaskToFront(task.id, ActivityManager.MOVE_TASK_WITH_HOME);
				break;
			}
		}
	}

	private static void enableWebViewDebugging(){
		try {
			// Web contents debugging is turned on only when the installed app carries
			// FLAG_DEBUGGABLE.
			WebView.setWebContentsDebuggingEnabled((MyApplication.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}
		catch(Exception e){
			Log.e(TAG, "Unknown error during enabling web view debugging", e);
		}
	}
}
