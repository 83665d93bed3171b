package net.ixletro.android.tasker;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.android.internal.telephony.ITelephony;

/** Telephony details the monitor needs: the phone interface, cell ids and learned cell contexts. */
final class TelephonyHelper {

	private TelephonyHelper() {
	}

	/** The framework's phone interface, reached through TelephonyManager, or null. */
	static ITelephony getTelephony(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null)
			return null;
		try {
			java.lang.reflect.Method m = TelephonyManager.class.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			Object o = m.invoke(tm);
			return o instanceof ITelephony ? (ITelephony) o : null;
		} catch (Throwable t) {
			Logger.debug("M", "getITelephony: " + t.toString());
			return null;
		}
	}

	/**
	 * The id of a cell location as "GSM:cid.lac" or "CDMA:bid.nid.sid", or null when the cell
	 * is not known.
	 */
	static String getCellId(Object cellLocation) {
		if (cellLocation instanceof GsmCellLocation) {
			GsmCellLocation gsm = (GsmCellLocation) cellLocation;
			if (gsm.getCid() == -1)
				return null;
			return "GSM:" + gsm.getCid() + "." + gsm.getLac();
		}
		if (cellLocation instanceof CdmaCellLocation) {
			CdmaCellLocation cdma = (CdmaCellLocation) cellLocation;
			if (cdma.getBaseStationId() == -1)
				return null;
			return "CDMA:" + cdma.getBaseStationId() + "." + cdma.getNetworkId() + "." + cdma.getSystemId();
		}
		return null;
	}

	/**
	 * Profiles carrying the cells learned for cell-near states, to be merged into the service's
	 * profiles. No cells are learned outside the profiles yet, so the store is empty.
	 */
	static ContextStore getCellContexts(Context context) {
		return new ContextStore();
	}
}
