/*
 * Sends one HTTP request off the main thread and turns its status code into a validation outcome
 * on the main thread. doInBackground may redirect the URL to a local server named in the
 * preferences, and it returns the status code or RESPONSE_NONE. onPostExecute dismisses Licence's
 * progress and updates the stored validation date. It then shows a message and finally passes mode
 * and code to the listener.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a validation request (the URL Licence.startValidation built) to the licence server in the
 * background and hands the server's answer to the listener. The server answers with its own status
 * line: 299 when the key is valid for this device, 499 when it is refused. A valid answer records
 * the validation date in the state preferences, where Main reads it too; a refusal removes it.
 */
class LicenceCheckTask extends AsyncTask<String, Void, Integer>
{
	private static final String TAG = "LicenceCheck";

	static final int RESPONSE_VALID = 299;
	static final int RESPONSE_REFUSED = 499;
	/** Not reached or no answer. */
	static final int RESPONSE_NONE = -1;

	private static final int TIMEOUT_MS = 30000;

	/** Where Licence sends validation requests. */
	static final String SERVER = "https://app-server.example";

	/**
	 * Setting (main preferences): a base URL on this machine (http://127.0.0.1:PORT or
	 * http://localhost:PORT) that takes the licence server's place, e.g. the refusing stand-in of
	 * stubs/. Other hosts are ignored. A valid answer from there is not recorded.
	 */
	static final String PREF_SERVER = "lsrvLocal";

	private final Context context;
	private final ValidationListener listener;
	private final boolean userRequested;
	private final int mode;
	// the request went to a stand-in on this machine
	private boolean local;

	LicenceCheckTask(Context context, ValidationListener listener, boolean userRequested, int mode)
	{
		this.context = context;
		this.listener = listener;
		this.userRequested = userRequested;
		this.mode = mode;
	}

	@Override
	protected Integer doInBackground(String... urls)
	{
		HttpURLConnection con = null;
		try
		{
			// Only the first URL passed to execute is used.
			con = (HttpURLConnection) new URL(target(urls[0])).openConnection();
			con.setConnectTimeout(TIMEOUT_MS);
			con.setReadTimeout(TIMEOUT_MS);
			con.setUseCaches(false);
			// The status code is the whole result; the response body is never read.
			return con.getResponseCode();
		}
		catch (IOException e)
		{
			Logger.warn(TAG, "no answer: " + e);
			return RESPONSE_NONE;
		}
		finally
		{
			// The connection is closed in every case, including after a failure.
			if (con != null)
				con.disconnect();
		}
	}

	// the URL with the licence server replaced by the local one the setting names, if any
	private String target(String url)
	{
		String base = AppUtil.getPrefs(context).getString(PREF_SERVER, null);
		// With no setting, or with a URL that doesn't begin with SERVER, the URL is used as given.
		if (base == null || !url.startsWith(SERVER))
			return url;
		String host = Uri.parse(base).getHost();
		// Only the two loopback host names are accepted. Any other host is logged and the licence
		// server is kept.
		if (!"127.0.0.1".equals(host) && !"localhost".equals(host))
		{
			Logger.warn(TAG, "ignoring licence server setting " + base);
			return url;
		}
		local = true;
		// The part of the URL after the SERVER prefix is appended to the configured base
		// unchanged.
		return base + url.substring(SERVER.length());
	}

	@Override
	protected void onPostExecute(Integer response)
	{
		Licence.dismissProgress();

		// A null result is treated like no answer at all.
		int code = response == null ? RESPONSE_NONE : response;
		Logger.info(TAG, "mode " + mode + ": response " + code);

		// A valid answer from a local server leaves the date alone. It falls through to the last
		// branch, so it shows the no-answer warning only when the user asked.
		if (code == RESPONSE_VALID && !local)
		{
			AppUtil.getStatePrefs(context).edit().putLong(PrefKeys.VALIDATED_DATE, System.currentTimeMillis()).commit();
			if (userRequested)
				AppUtil.showMessage(context, R.string.licence_valid);
		}
		else if (code == RESPONSE_REFUSED)
		{
			AppUtil.getStatePrefs(context).edit().remove(PrefKeys.VALIDATED_DATE).commit();
			// A refusal is shown whether or not the user asked for the check.
			AppUtil.showError(context, R.string.licence_refused);
		}
		else if (userRequested)
			AppUtil.showWarning(context, R.string.licence_no_answer);

		// The listener hears every outcome, and only after the preferences have been updated.
		if (listener != null)
			listener.onValidationResult(mode, code);
	}
}
