// Stand-in for the App Factory (package net.example.android.appfactory), the separate app that
// builds a stand-alone app from an exported task or project; it can't be had. It takes the build
// request the app sends (action net.example.android.appfactory.BUILD, extras "data" (the
// project's XML), "keystore" (path of the signing key store), "storepass", "alias", "keypass")
// and gives the activity result the real factory would: RESULT_OK (-1) when the request is
// complete and the key store file exists, 1 (the build failed) otherwise. It builds nothing.
package net.example.android.appfactory;

import android.content.Intent;

import java.io.File;

public final class AppFactoryStandIn {

	public static final String PACKAGE_NAME = "net.example.android.appfactory";
	public static final String ACTION_BUILD = PACKAGE_NAME + ".BUILD";
	/** The version code the factory reports (the app asks for 5 or later). */
	public static final int VERSION_CODE = 5;

	private AppFactoryStandIn() {}

	/** The result code for the request (RESULT_CANCELED, 0, for a request that isn't a build). */
	public static int answer(Intent request) {
		if (request == null || !ACTION_BUILD.equals(request.getAction()) || !PACKAGE_NAME.equals(request.getPackage()))
			return 0;
		String data = request.getStringExtra("data"), store = request.getStringExtra("keystore");
		boolean complete = data != null && data.trim().startsWith("<") && store != null && new File(store).isFile()
				&& request.getStringExtra("storepass") != null && request.getStringExtra("alias") != null
				&& request.getStringExtra("keypass") != null;
		return complete ? -1 : 1;
	}
}
