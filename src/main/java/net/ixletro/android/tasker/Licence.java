/*
 * Manages an app licence key through a screen that shows licence status and trial days left, plus
 * static helpers. The helpers check the key's format, keep it in shared preferences under "lcl",
 * mirror it in an encrypted file on external storage, and start a network check through
 * LicenceCheckTask. A typed or restored key is saved to preferences first, because storeLicence
 * and startValidation read it back from there. Check results come back through onValidationResult,
 * which redraws the screen via refreshStatus. A static timestamp and a static progress dialog are
 * shared by every caller in the process.
 */
package net.ixletro.android.tasker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;

public class Licence extends MyActivity
	implements View.OnClickListener, ValidationListener
{
	private static final String LOG_TAG = "Licence";

	private TextView statusText, remainingText;

	EditText keyInput;
	Button validateButton;

	private Button exitButton;
	private TableRow remainingRow, keyRow;
	SharedPreferences prefs;
	
	/**
	 * Time of the last check not asked for by the user, in milliseconds. It is static, so every
	 * instance and caller shares it, and its starting value of 0 lets the first check through.
	 */
	private static long lastCheckTime = 0;
	
	/**
	 * Asks the telephony service for the device id. It falls back to defaultId when the service is
	 * missing, the call is refused, or the id is null or empty.
	 */
	static public String getDeviceId(Context context, String defaultId)
	{
		TelephonyManager telephonyManager = (TelephonyManager) ServiceLocator.getService(context, Context.TELEPHONY_SERVICE, LOG_TAG, "gdi");
		
		String devId;
		if (telephonyManager == null)
		{
			Logger.error(LOG_TAG, "getDeviceID: no telephony manager");
			devId = null;
		}
		else
			try { devId = telephonyManager.getDeviceId(); }
			// from Android 10 apps may not read it: the default stands in, as for no id
			catch (SecurityException e) { devId = null; }
		if (! TextUtils.isEmpty(devId))
			return devId;
		else
			// no device id available, use the given default
			return defaultId;
	}
	
	/**
	 * Closes the progress dialog that startValidation opens for user-requested checks, then clears
	 * the static reference so a second call does nothing.
	 */
	public static void dismissProgress()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void setResultAndFinish(int result)
	{
		setResult(result);
		finish();
	}
	
	/**
	 * Runs a background check in mode 0 with no listener and no progress dialog; because it is not
	 * user-requested it also restarts the throttle timer.
	 */
	public static void validateLicence(Context context)
	{
		startValidation(context, null, false, 0);
	}
	/**
	 * Builds the check request from the saved key and runs it on a LicenceCheckTask.
	 * User-requested checks are throttled to one per 60 seconds after the last background check:
	 * if that check was 45 seconds ago, diff is 45, the message gets 15, and nothing runs. modeAdd
	 * 1 and 2 each add a mode parameter, while 0 adds none.
	 */
	static void startValidation(Context context, ValidationListener activity, boolean userRequested, int modeAdd)
	{
		long diff = (System.currentTimeMillis() - lastCheckTime) / 1000;

		if (userRequested && diff < 60)
		{
			AppUtil.showMessage(context, 1285,
					new Object[] { 60-diff });
			return;
		}
		else if (! userRequested)
			// don't reset timer if requested by user
			lastCheckTime = System.currentTimeMillis();
		
		LicenceCheckTask checker = new LicenceCheckTask(context, activity, userRequested, modeAdd);
		
		String url = null;
		SharedPreferences prefs = AppUtil.getPrefs(context);
		// With no saved key, the error is shown and url stays null, so the task is created but
		// never executed.
		String key = prefs.getString("lcl", "");
		if (TextUtils.isEmpty(key))
			AppUtil.showError(context, 1027, new Object[0]);
		else 
		{
			String sdk = String.valueOf(AppUtil.getSdkVersion());
			// The device id is appended unencoded; the fixed default is used when no id can be
			// read.
			String devId = getDeviceId(context, "0000000");
			
			url = "https://app-server.example/cgi-bin/nph-validate.cgi?app=tasker&sdk=" + sdk + "&key=" + Uri.encode(key) + "&deviceID=" + devId;
			if (modeAdd == 1)
				url += "&mode=v";
			else if (modeAdd == 2)
				url += "&mode=r";
		}
		
		if (url == null)
			Logger.error(LOG_TAG, "check failed, couldn't get url");
		else
		{
			String[] urlArray = new String[1];
			urlArray[0] = url;
			checker.execute(urlArray);
			
			// Only user-requested checks show the indeterminate dialog, which is kept in the
			// static field so dismissProgress can close it.
			if (userRequested)
			{
				progressDialog = ProgressDialog.show(context, 
						ResourceStrings.get(context, 1244, new Object[0]),
						ResourceStrings.get(context, 258, new Object[0]),
						true);
			}
		}
		
	}
	/**
	 * autoRestore is passed as userRequested, so when it is true the check is throttled and shows
	 * progress; onValidationResult ignores mode 1 results.
	 */
	public static void validateLicenceWithDialog(Context context, boolean autoRestore)
	{
		startValidation(context, null, autoRestore, 1);
	}
	
	/**
	 * Reads the encrypted key file, decrypts it and, if the cleartext passes isValidKey, saves it
	 * into taskerPrefs. A missing file, a failed read or decrypt, or a malformed key leaves the
	 * preferences untouched.
	 */
	public static void restoreLicence(SharedPreferences depPrefs, SharedPreferences taskerPrefs)
	{
		String key = null;
		
		// try getting from sdcard
		File file = getLicenceFile();
		if (file != null && file.exists())
		{
			String cipherText = AppUtil.readFile(file);
			if (cipherText == null)
				Logger.error(LOG_TAG, "restoreLicence: null cipherText");
			else
			{
				// The cipher must be set up under the same alias before decrypting and released
				// afterwards; storeLicence follows the same sequence.
				configureCipher();
				key = Crypto.decrypt("&!&&&))(WE)", cipherText);
				Crypto.release("&!&&&))(WE)");
				
				if (key == null)
					Logger.error(LOG_TAG, "restoreLicence: null key");
				else if (! isValidKey(key))
				{
					Logger.error(LOG_TAG, "restoreLicence: bad cleartext key");
					key = null;
				}
			}
		}
		
		if (! TextUtils.isEmpty(key))
		{
			saveLicenceKey(taskerPrefs, key);
		}
	}
	/**
	 * Trims the key and writes it only when it differs from the stored one. commit writes
	 * synchronously, so the new key is saved before the next read.
	 */
	private static void saveLicenceKey(SharedPreferences prefs, String key)
	{
		key = key.trim();
		String oldKey = prefs.getString("lcl", "");
		if (! oldKey.equals(key))
			prefs.edit().putString("lcl", key).commit();
	}
	
	// handles a click on the validate button
	static void validateKeyClicked(Licence licence)
	{
		String key = AppUtil.getText(licence.keyInput);
		CharSequence label = licence.validateButton.getText();
		
		// The button's current label, set by refreshStatus, decides the action. Label 1087 shows
		// an info dialog, label 1204 starts a mode 2 check, and any other label validates and
		// submits the typed key.
		if (label.equals(ResourceStrings.get(licence, 1087, new Object[0])))
			Dialogs.showInfo(licence, 1087, 1081);
		else if (label.equals(ResourceStrings.get(licence, 1204, new Object[0])))
			startValidation(licence, licence, true, 2);
		else if (TextUtils.isEmpty(key))
			AppUtil.showMessage(licence, 130, new Object[0]);
		else
		{
			// The key is upper-cased and its spaces removed, so "ab1 cd2 ef3 gh4" becomes
			// "AB1CD2EF3GH4", which matches the letter-letter-digit pattern.
			String upperKey = key.toUpperCase().replace(" ", "");
			boolean valid;
			if (isValidKey(upperKey))
				valid = true;
			else
			{
				AppUtil.getSdkVersion();
				AppUtil.showError(licence, 1256, new Object[0]);
				valid = false;
			}
			
			// The key must be saved to preferences before storeLicence and startValidation run,
			// since both read it back from "lcl".
			if (valid)
			{
				saveLicenceKey(licence.prefs, upperKey);
				storeLicence(licence);
				startValidation(licence, licence, true, 0);
			}
		}
	}
	
	public static boolean hasLicence(SharedPreferences prefs)
	{
		return (prefs.getString("lcl", "").length() > 0);
	}

	/**
	 * Accepts either 12 or more digits, or exactly four groups of two upper-case letters and a
	 * digit (12 characters). Lower case or spaces fail the check, so callers normalise the key
	 * first.
	 */
	private static boolean isValidKey(String key)
	{
		return
		(key.matches("[0-9]{12,}") || key.matches("([A-Z][A-Z][0-9]){4}"));
		
	}

	/**
	 * Redraws the screen from the preferences and the state preferences. A validated app shows a
	 * green status and hides the days-left row. Otherwise the trial runs 7 days from install: the
	 * count turns red when 3 or fewer remain, and from day 7 the screen is marked expired with
	 * result 2. It also picks the validate button's label, which the click handlers read back
	 * later.
	 */
	private void refreshStatus()
	{
		String key = prefs.getString("lcl", null);
		boolean appValidated = AppUtil.getStatePrefs(this).contains(PrefKeys.VALIDATED_DATE);
		
		if (key != null)
			keyInput.setText(key);
		else
			keyInput.setText("");
		// Sets the default result to RESULT_OK; the expired branch below replaces it with 2.
		setResult(RESULT_OK);
		
		int statusColour;
		AppUtil.getSdkVersion();
		
		int statusID;
		int validateOrUndo;
		boolean allowKeyEdit = true;

		// With no install date stored, the -1 default makes daysPassed very large, so the trial
		// counts as expired.
		long installTime = AppUtil.getStatePrefs(this).getLong(PrefKeys.INSTALL_DATE, -1);

		long timeNow = System.currentTimeMillis();
		// Counts whole days since install, rounded down: 5.5 days gives 5, so 2 days are shown,
		// and in red.
		long daysPassed = (timeNow - installTime) / 86400000L;

		// A clock set behind the install time gives a negative count; 8 forces the expired branch.
		if (daysPassed < 0)
		{
			Logger.error(LOG_TAG, "days passed since install is negative");
			daysPassed = 8;
		}
		
		if (appValidated)
		{
			statusID = 1643;
			
			statusColour = AttrUtil.getColour(this, R.attr.colourGreen);
			statusText.setTextColor(statusColour);
			remainingRow.setVisibility(View.GONE);
			
			// After validation, the key stays editable only when no key is saved.
			allowKeyEdit = TextUtils.isEmpty(prefs.getString("lcl", ""));
			
			exitButton.setText(R.string.button_label_ok);
			validateOrUndo = 1204;
			AppUtil.getSdkVersion();
		}
		else
		{
			remainingRow.setVisibility(View.VISIBLE);
			AppUtil.getSdkVersion();
			
			if (! hasLicence(prefs))
			{
				statusID = 1135;
			}
			else		
			{
				statusID = 1779;
				statusText.setTextColor(AttrUtil.getColour(this, R.attr.colourRed));
			}

			if (7 - daysPassed <= 3)
				remainingText.setTextColor(AttrUtil.getColour(this, R.attr.colourRed));

			if (daysPassed >= 7)
			{
				remainingRow.setVisibility(View.GONE);
				exitButton.setText(ResourceStrings.get(this, R.string.button_label_exit, new Object[0]));
				statusID = 314;
				setResult(2);
			}
			else
			{
				remainingText.setText(
						String.valueOf(7-daysPassed) + " " +
						ResourceStrings.get(this, 906, new Object[0]));
				exitButton.setText(ResourceStrings.get(this, 39, new Object[0]));
			}
			
			AppUtil.getSdkVersion();
			
			
			// Uses label 1087 when no key is present, otherwise 1325.
			if (TextUtils.isEmpty(key))
				validateOrUndo = 1087;
			else
				validateOrUndo = 1325;
			
		}

		validateButton.setVisibility(View.VISIBLE);
		validateButton.setText(ResourceStrings.get(this, validateOrUndo, new Object[0]));
		statusText.setText(ResourceStrings.get(this, statusID, new Object[0]));
		
		AppUtil.setEditable(keyInput, allowKeyEdit);

		setTitle(ResourceStrings.get(this, 11, new Object[0]));
		keyRow.setVisibility(View.VISIBLE);		
	}

	/**
	 * Opens the download address in a browser through an ACTION_VIEW intent. If MonitorService is
	 * running, it shows a message and disables monitoring.
	 */
	public static void downloadUpdate(Context context)
	{
		String url = "https://app-server.example/TaskerICS.apk";

		Intent launchBrowser = new Intent();
		launchBrowser.setAction("android.intent.action.VIEW");
		launchBrowser.setData(Uri.parse(url));

		context.startActivity(launchBrowser);

		boolean usingIcons = AppUtil.isServiceRunning(context, MonitorService.class.getName());

		if (usingIcons)
		{
			AppUtil.showMessage(context, 316, new Object[0]);
			MonitorService.setMonitorEnabled(context, false);
		}
	}

	private static void configureCipher()
	{
		Crypto.init(
				"&!&&&))(WE)",
				"CIPHER_PASSWORD_PLACEHOLDER",
				"PBEWithMD5And128BitAES-CBC-OpenSSL", 5);
	
	}
	/**
	 * Encrypts the key saved under "lcl" and writes it to the licence file, where restoreLicence
	 * can read it back. Nothing is written without external storage or a saved key; encryption or
	 * write failures are only logged.
	 */
	public static void storeLicence(Context context)
	{
		context.getSharedPreferences(Consts.PREFERENCES_SHARED_NAME, 0);

		File file = getLicenceFile();
		if (file == null)
			Logger.info(LOG_TAG, "storeLicence: no SD card");
		else
		{
			String cleartext = AppUtil.getPrefs(context).getString("lcl", "");
			if (TextUtils.isEmpty(cleartext))
				Logger.debug(LOG_TAG, "storeLicence: empty licence");
			else
			{
				configureCipher();

				String cipherText = Crypto.encrypt("&!&&&))(WE)", cleartext);
				Crypto.release("&!&&&))(WE)");
				
				if (cipherText == null)
					Logger.error(LOG_TAG, "storeLicence: failed to encrypt it");
				else
				{
					if (! AppUtil.writeFile(cipherText, file, false))
						Logger.error(LOG_TAG, "storeLicence: file write failed");
				}
			}
		}
	}
	
	/**
	 * Returns the licence file in the data directory on external storage, creating the directory
	 * if needed, or null when there is no external storage. The file itself may not exist yet.
	 */
	private static File getLicenceFile()
	{
		File parent = AppUtil.getExternalStorageDir();
		File file = null;
		if (parent != null)
		{
			File dir = new File(parent, Consts.DATA_DIR);
			if (! dir.exists())
				dir.mkdirs();
			file = new File(dir, "licence.txt.enc");
		}
		
		return file;
	}

	/**
	 * Shared by all instances and set only for user-requested checks.
	 */
	private static ProgressDialog progressDialog = null;
	
	///////// ValidationListener implementation /////////
	@Override
	public final void onValidationResult(int mode, int response)
	{
		// Redraws only for results outside mode 1 whose response is 299 or 499; any other result
		// leaves the screen as it is.
		if
		(
			mode != 1 && 
			(response == 299 || response == 499)
		)
			refreshStatus();
	}
	//////////////////////////////
	
	@Override
	public void onClick(View v)
	{
		// The exit button's action depends on its label, set by refreshStatus. Label 39 or OK
		// finishes with RESULT_OK, label 1087 opens LicenceInfo, and any other label (the expired
		// Exit label) finishes with result 2.
		if (exitButton.equals(v))
		{
			String buttonLabel = exitButton.getText().toString();
			if 
			(
				buttonLabel.equals(ResourceStrings.get(this, 39, new Object[0])) ||
				buttonLabel.equals(ResourceStrings.get(this, R.string.button_label_ok, new Object[0]))
			)
				setResultAndFinish( RESULT_OK );
			else if (buttonLabel.equals(ResourceStrings.get(this, 1087, new Object[0])))
			{
				AppUtil.startActivitySafely(this, LicenceInfo.create(true));
			}
			else
				setResultAndFinish(2);
		}
		else if (validateButton.equals(v))
		{
			String key = AppUtil.getText(keyInput);
				
			if (TextUtils.isEmpty(key))
				AppUtil.showMessage(this, 130, new Object[0]);
			else
			{
				saveLicenceKey(prefs, key);
				startValidation(this, this, true, 0);
			}
		}
		
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    { 
        super.onCreate(savedInstanceState);
 
        
		// prefs must be set before refreshStatus runs, since it reads the key from there.
		prefs = AppUtil.getPrefs(this);

        setContentView(R.layout.licence);

        exitButton = (Button) findViewById(R.id.button_exit);
    	exitButton.setOnClickListener(this);

        validateButton = (Button) findViewById(R.id.button_validate);
        validateButton.setOnClickListener(new ValidateClickListener(this));
        validateButton.setText(ResourceStrings.get(this, 1325, new Object[0]));

        statusText = (TextView) findViewById(R.id.text_status);
        remainingText = (TextView) findViewById(R.id.text_remaining);

		keyInput = (EditText) findViewById(R.id.text_key);

		AppUtil.getSdkVersion();
		// Upper-case input with no suggestions keeps typed keys close to the form isValidKey
		// expects.
		keyInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		keyInput.addTextChangedListener(new KeyTextWatcher(this));

		remainingRow = (TableRow) findViewById(R.id.table_row_remaining);

		keyRow = (TableRow) findViewById(R.id.table_row_key);

		AppUtil.setLabel(this, R.id.licence_status_label, 1638);
		AppUtil.setLabel(this, R.id.licence_time_remaining_label, 520);
		AppUtil.setLabel(this, R.id.licence_key_label, 1631);
		AppUtil.setLabel(this, R.id.info, 1541);

		ActionBars.setHomeAsUp(this, true);

		// Runs last because refreshStatus writes to every view found above.
		refreshStatus();	
    }

    @Override
    public void onDestroy()
    {
    	super.onDestroy();

        // Drops view and preference references; clearing the shared static dialog also means a
        // later dismissProgress call does nothing.
        statusText = null;
        remainingText = null;
		keyInput = null;
		validateButton = null;

        exitButton = null;

    	remainingRow = null;
    	keyRow = null;

        prefs = null;
        
        progressDialog = null;
    }
    
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
    	
	    if(keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	String validateKey = AppUtil.getText(keyInput).trim();
	
	    	if (TextUtils.isEmpty(validateKey))
	   			saveLicenceKey(prefs, validateKey);
	    }
	    return super.onKeyDown(keyCode, msg); 
	} 
 
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
    	StringBuilder msg = new StringBuilder("vdd");

    	// Only the home button is handled, by finishing; every item returns true, as consumed.
    	switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				break;
		}
		return true;
	}
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	
    	// Saves a non-empty typed key when the screen leaves the foreground, so edits survive
    	// without pressing validate; saveLicenceKey trims it first.
    	String key = AppUtil.getText(keyInput);
    	if (! TextUtils.isEmpty(key))
    		saveLicenceKey(prefs, key);
    }
}
