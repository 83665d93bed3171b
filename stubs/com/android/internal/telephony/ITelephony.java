// Stand-in for Android's hidden telephony interface com.android.internal.telephony.ITelephony,
// which is not part of the public SDK and can't be had from a registry. It declares only the
// members this app calls; on a device the real interface is reached through the phone service.
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {

	/** Whether the phone radio is on. */
	boolean isRadioOn() throws RemoteException;
}
