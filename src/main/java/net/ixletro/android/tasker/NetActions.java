/*
 * Carries out one network action picked by its numeric code. run reads the action's arguments,
 * calls the matching platform API or setting, and returns true, or the result of FileActions.fail
 * when the step is refused. Switches that apps can't call directly go through call, which looks
 * them up by reflection and rethrows whatever the target throws. The HTTP actions go through http:
 * it builds the URL, encodes form text with form, sends the body, and stores status, length and
 * body into variables by index. Codes this switch doesn't know throw instead of failing.
 */
package net.ixletro.android.tasker;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The network actions: radios and tethering through WifiManager, BluetoothAdapter,
 * ConnectivityManager and TelephonyManager (hidden switches looked up by reflection), the
 * settings they keep, browsing and mail intents, and HTTP get and post (response code in %HTTPR,
 * body in %HTTPD or the output file, its length in %HTTPL).
 */
final class NetActions {

	private static final String TAG = "NetActions";
	/**
	 * Indexes handed to TaskerVariables.storeVarByIndex for the response status, body and body
	 * length.
	 */
	private static final int HTTP_CODE_VAR = 40, HTTP_DATA_VAR = 41, HTTP_LENGTH_VAR = 42;
	/** Radio names for airplane_mode_radios, parallel to Airplane Radios' arguments (the order the monitor stores them in). */
	private static final String[] RADIOS = {"bluetooth", "cell", "nfc", "wifi", "wimax"};
	/**
	 * Settings.Global preferred_network_mode values for Mobile Network Type's options (2G, 3G, 2G/3G, 4G preferred);
	 * a value from 256 up is a raw mode plus 256, as the monitor stores it to restore.
	 */
	private static final int[] NETWORK_MODES = {1, 2, 3, 9};

	private NetActions() {}

	/** Runs the action: true done, false failed (reason logged); an exception fails it with its message. */
	static boolean run(ExecuteService service, Action action, Bundle vars) throws Exception {
		final int code = action.getCode();
		ContentResolver cr = service.getContentResolver();
		// Fetched before the switch so the Wi-Fi and Bluetooth branches can share them; either may
		// be null, and those branches check for it.
		WifiManager wifi = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		BluetoothAdapter bt = BluetoothHelper.getAdapter(service);
		switch (code) {
		case 333: {
			boolean on = action.getBoolArg(0).getValue();
			Settings.Global.putInt(cr, Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
			// Writing the setting alone tells nobody; the broadcast carries the new state under
			// "state" so that listeners learn of it.
			service.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
			return true;
		}
		case 323: {
			StringBuilder radios = new StringBuilder();
			// Builds a comma list of the ticked radios in RADIOS order. Arguments 0 and 3 ticked
			// give "bluetooth,wifi"; none ticked writes an empty string.
			for (int i = 0; i < RADIOS.length; i++)
				if (action.getBoolArg(i).getValue())
					radios.append(radios.length() > 0 ? "," : "").append(RADIOS[i]);
			return Settings.Global.putString(cr, "airplane_mode_radios", radios.toString()) || FileActions.fail("can't set airplane radios");
		}
		case 331:
			ContentResolver.setMasterSyncAutomatically(action.getBoolArg(0).getValue());
			return true;
		case 294:
			if (bt == null)
				return FileActions.fail("no bluetooth");
			// enable and disable return whether the adapter accepted the request; a refusal goes
			// through fail so its reason is logged.
			return (action.getBoolArg(0).getValue() ? bt.enable() : bt.disable()) || FileActions.fail("bluetooth refused the switch");
		case 295:
			if (bt == null)
				return FileActions.fail("no bluetooth");
			return bt.setName(FileActions.arg(service, 0, action, vars)) || FileActions.fail("bluetooth refused the name");
		case 104:
			return FileActions.startView(service, Uri.parse(FileActions.arg(service, 0, action, vars)), null);
		case 125:
			// Uri.encode leaves "," and "@" as they are, so a comma-separated address list keeps
			// its separators while other characters are escaped. NEW_TASK is required because a
			// service has no task to start an activity in.
			service.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(FileActions.arg(service, 0, action, vars), ",@")))
					.putExtra(Intent.EXTRA_SUBJECT, FileActions.arg(service, 1, action, vars))
					.putExtra(Intent.EXTRA_TEXT, FileActions.arg(service, 2, action, vars)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
		case 116:
		case 118:
			// Both codes share http; only 116 sends a body.
			return http(service, action, vars, code == 116);
		case 433: {
			TelephonyManager tm = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
			tm.setDataEnabled(action.getBoolArg(0).getValue());
			return true;
		}
		case 735: {
			int mode = action.getIntArg(0).getValue();
			// The argument is either an index into NETWORK_MODES or a raw mode offset by 256.
			// Option 2 writes 3, while 265 writes 9.
			return Settings.Global.putInt(cr, "preferred_network_mode", mode >= 256 ? mode - 256 : NETWORK_MODES[mode]) || FileActions.fail("can't set network mode");
		}
		case 114:
			if (!NetworkUtils.canTetherUsb(service))
				return FileActions.fail("USB tethering not available");
			// The framework tethering config is checked first; only then is setUsbTethering
			// invoked on ConnectivityManager with one boolean.
			return call(service.getSystemService(Context.CONNECTIVITY_SERVICE), "setUsbTethering", new Class[] {boolean.class},
					action.getBoolArg(0).getValue());
		case 113:
			if (wifi == null)
				return FileActions.fail("no wifi");
			// The null configuration and the switch value travel as two varargs, matching the two
			// parameter types given.
			return call(wifi, "setWifiApEnabled", new Class[] {android.net.wifi.WifiConfiguration.class, boolean.class}, null, action.getBoolArg(0).getValue());
		case 425:
			if (wifi == null)
				return FileActions.fail("no wifi");
			return wifi.setWifiEnabled(action.getBoolArg(0).getValue()) || FileActions.fail("wifi refused the switch");
		case 426: {
			if (wifi == null)
				return FileActions.fail("no wifi");
			int what = action.getIntArg(0).getValue();
			// Connected means connection info exists and carries a network id other than -1, which
			// WifiManager uses for no network.
			boolean connected = wifi.getConnectionInfo() != null && wifi.getConnectionInfo().getNetworkId() != -1;
			// what 0 asks to connect and 1 to disconnect. When the link is already in that state
			// and argument 1 is off, nothing is sent, and argument 2 decides whether that counts
			// as done or as a failure.
			if ((what == 0 && connected || what == 1 && !connected) && !action.getBoolArg(1).getValue())
				return action.getBoolArg(2).getValue() || FileActions.fail("wifi already " + (connected ? "connected" : "disconnected"));
			// Any what other than 1 or 2 reconnects.
			boolean ok = what == 1 ? wifi.disconnect() : what == 2 ? wifi.reassociate() : wifi.reconnect();
			return ok || FileActions.fail("wifi refused the request");
		}
		case 427:
			return Settings.Global.putInt(cr, Settings.Global.WIFI_SLEEP_POLICY, action.getIntArg(0).getValue()) || FileActions.fail("can't set sleep policy");
		case 439:
			if (!WimaxUtils.isSupported(service))
				return FileActions.fail("no WiMAX");
			// The system service is looked up by its name string; call fails cleanly when it is
			// missing.
			return call(service.getSystemService("wimax"), "setWimaxEnabled", new Class[] {boolean.class}, action.getBoolArg(0).getValue());
		default:
			// Thrown instead of failed, so a code routed here by mistake surfaces as an error with
			// its number.
			throw new IllegalArgumentException("not a network action: " + code);
		}
	}

	/**
	 * Calls a framework method that apps can't call directly (hidden or removed); fails when it
	 * doesn't exist here or answers false.
	 */
	static boolean call(Object target, String name, Class[] types, Object... args) throws Exception {
		// A missing service is an ordinary failure, not an exception.
		if (target == null)
			return FileActions.fail("no service for " + name);
		Method m;
		try {
			// getMethod finds only public methods, on the runtime class or its supertypes, with
			// exactly these parameter types.
			m = target.getClass().getMethod(name, types);
		} catch (NoSuchMethodException e) {
			return FileActions.fail(target.getClass().getSimpleName() + " has no " + name);
		}
		try {
			// Only Boolean.FALSE counts as refused. Void methods return null and count as done, as
			// does any other value.
			return !Boolean.FALSE.equals(m.invoke(target, args)) || FileActions.fail(name + " refused");
		} catch (java.lang.reflect.InvocationTargetException e) {
			// Unwraps what the target threw, so the caller sees the real exception and its
			// message; a cause that is an Error stays wrapped.
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	/**
	 * HTTP Get (attributes "name=value" lines as the query) or Post (data: a file's bytes, or text:
	 * "name=value" lines form-encoded under the default content type).
	 */
	private static boolean http(ExecuteService service, Action action, Bundle vars, boolean post) throws Exception {
		// Arguments used: 0 server, 1 path, 2 data, 3 cookies, 4 timeout in seconds, 5 type, 6
		// output file, 7 the flag for trustAll.
		String server = FileActions.arg(service, 0, action, vars), path = FileActions.arg(service, 1, action, vars);
		String data = FileActions.arg(service, 2, action, vars), type = FileActions.arg(service, 5, action, vars);
		String url = (server.contains("://") ? server : "http://" + server).replaceAll("/+$", "") + (path.length() == 0 || path.startsWith("/") ? "" : "/") + path;
		byte[] body = null;
		if (post) {
			// Post data names a file only when it resolves to an existing file; otherwise the data
			// text itself becomes the body.
			File f = data.length() > 0 ? FileActions.file(service, data) : null;
			if (type.length() == 0)
				type = "application/x-www-form-urlencoded";
			// Text is form-encoded only under the form type; with any other type it is sent as is
			// in UTF-8.
			body = f != null && f.isFile() ? FileActions.read(f)
					: (type.equals("application/x-www-form-urlencoded") ? form(data) : data).getBytes(StandardCharsets.UTF_8);
		} else if (data.length() > 0)
			url += (url.contains("?") ? "&" : "?") + form(data);
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (c instanceof HttpsURLConnection && action.getBoolArg(7).getValue())
			trustAll((HttpsURLConnection) c);
		// Seconds become milliseconds; 0 means HttpURLConnection waits without limit.
		int timeout = ExecuteService.getIntArgWithVariables(service, 4, action, vars) * 1000;
		c.setConnectTimeout(timeout);
		c.setReadTimeout(timeout);
		String cookies = FileActions.arg(service, 3, action, vars);
		if (cookies.length() > 0)
			c.setRequestProperty("Cookie", cookies.replace("\n", "; "));
		// For Get the type argument is sent as Accept; for Post it becomes Content-Type below.
		if (!post && type.length() > 0)
			c.setRequestProperty("Accept", type);
		try {
			if (post) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", type);
				// A fixed length sends Content-Length and streams without buffering; body is
				// always set when post is true.
				c.setFixedLengthStreamingMode(body.length);
				OutputStream out = c.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			// getResponseCode sends the request if it has not gone yet and waits for the status
			// line.
			int status = c.getResponseCode();
			TaskerVariables.storeVarByIndex(service, HTTP_CODE_VAR, String.valueOf(status));
			// From 400 up the body comes from the error stream, which may be null when there is
			// none; the length is then stored as 0.
			InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			if (in != null)
				try {
					FileActions.pipe(in, got);
				} finally {
					in.close();
				}
			// The stored length is a byte count, not a character count.
			TaskerVariables.storeVarByIndex(service, HTTP_LENGTH_VAR, String.valueOf(got.size()));
			String outFile = FileActions.arg(service, 6, action, vars);
			// With an output file the bytes go there and the data variable is left as it was;
			// otherwise the body is decoded as UTF-8 into that variable.
			if (outFile.length() > 0)
				FileActions.write(FileActions.file(service, outFile), got.toByteArray(), false);
			else
				TaskerVariables.storeVarByIndex(service, HTTP_DATA_VAR, got.toString("UTF-8"));
			// The response variables are set even for an error status; only after that does the
			// action fail.
			return status < 400 || FileActions.fail("HTTP " + status + " from " + url);
		} finally {
			// Runs on success and on exception, so the connection is always released.
			c.disconnect();
		}
	}

	/** "name=value" lines as an application/x-www-form-urlencoded string. */
	private static String form(String lines) throws Exception {
		StringBuilder s = new StringBuilder();
		// Empty lines are skipped. A line without "=" sends only its encoded name, and only the
		// first "=" splits, so "q=a=b" gives "q=a%3Db".
		for (String line : lines.split("\n")) {
			if (line.length() == 0)
				continue;
			int eq = line.indexOf('=');
			s.append(s.length() > 0 ? "&" : "").append(URLEncoder.encode(eq < 0 ? line : line.substring(0, eq), "UTF-8"));
			if (eq >= 0)
				s.append('=').append(URLEncoder.encode(line.substring(eq + 1), "UTF-8"));
		}
		return s.toString();
	}

	/** Trust Any Certificate: no certificate or host name check on this connection. */
	private static void trustAll(HttpsURLConnection c) throws Exception {
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, new TrustManager[] {new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		}}, null);
		c.setSSLSocketFactory(ssl.getSocketFactory());
		c.setHostnameVerifier(new HostnameVerifier() {
			public boolean verify(String host, SSLSession session) { return true; }
		});
	}
}
