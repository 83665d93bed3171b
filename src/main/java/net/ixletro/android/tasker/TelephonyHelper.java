/*
 * Gathers telephony data for the monitor. getCellId and getCellIds call each other to turn a cell
 * location, a single cell info or a list of cell info into string ids of the form kind:id.area,
 * with a third system part for CDMA. A list is filtered to registered cells, and each element is
 * then formatted on its own. getTelephony reaches the framework's phone interface by reflection,
 * and getCellContexts hands back a new, empty ContextStore on each call.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.android.internal.telephony.ITelephony;

import java.util.ArrayList;
import java.util.List;

/** Telephony details the monitor needs: the phone interface, cell ids and learned cell contexts. */
final class TelephonyHelper {

	private TelephonyHelper() {
	}

	/** The framework's phone interface, reached through TelephonyManager, or null. */
	static ITelephony getTelephony(Context context) {
		// A context without the phone service gives null here.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null)
			return null;
		try {
			// The method is not public, so it is found by reflection and opened with
			// setAccessible. Any failure, such as a missing method or a refused call, is logged at
			// debug level and gives null.
			java.lang.reflect.Method m = TelephonyManager.class.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			Object o = m.invoke(tm);
			// The instanceof test also turns a null result into null without a cast.
			return o instanceof ITelephony ? (ITelephony) o : null;
		} catch (Throwable t) {
			Logger.debug("M", "getITelephony: " + t.toString());
			return null;
		}
	}

	/**
	 * The id of a cell location as "GSM:cid.lac" or "CDMA:bid.nid.sid", or null when the cell
	 * is not known. A cell info gives the id its cell location would have (an LTE or WCDMA cell
	 * counts as GSM, as the platform's GsmCellLocation reports them); a list of cell info gives
	 * the first registered cell's.
	 */
	static String getCellId(Object cellLocation) {
		// A list goes through getCellIds, which keeps only registered cells. The first id is used,
		// or null when no cell gave one.
		if (cellLocation instanceof List) {
			List<String> ids = getCellIds(cellLocation);
			return ids.isEmpty() ? null : ids.get(0);
		}
		if (cellLocation instanceof CellInfoGsm)
			return cellId("GSM:", ((CellInfoGsm) cellLocation).getCellIdentity().getCid(), ((CellInfoGsm) cellLocation).getCellIdentity().getLac(), -1);
		if (cellLocation instanceof CellInfoWcdma)
			return cellId("GSM:", ((CellInfoWcdma) cellLocation).getCellIdentity().getCid(), ((CellInfoWcdma) cellLocation).getCellIdentity().getLac(), -1);
		if (cellLocation instanceof CellInfoLte)
			return cellId("GSM:", ((CellInfoLte) cellLocation).getCellIdentity().getCi(), ((CellInfoLte) cellLocation).getCellIdentity().getTac(), -1);
		// CDMA ids keep three parts (base station, network and system), for example
		// "CDMA:5.10.20".
		if (cellLocation instanceof CellInfoCdma) {
			CellIdentityCdma c = ((CellInfoCdma) cellLocation).getCellIdentity();
			return cellId("CDMA:", c.getBasestationId(), c.getNetworkId(), c.getSystemId());
		}
		if (cellLocation instanceof GsmCellLocation) {
			GsmCellLocation gsm = (GsmCellLocation) cellLocation;
			// A cid of -1 marks an unknown cell and gives null rather than an id like "GSM:-1.-1".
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

	private static String cellId(String kind, int id, int area, int system) {
		// Both -1 and CellInfo.UNAVAILABLE mean no cell id. A system of -1 drops the third part,
		// which is why the GSM-style callers pass -1: cid 1234 with lac 56 gives "GSM:1234.56".
		if (id == -1 || id == CellInfo.UNAVAILABLE)
			return null;
		return kind + id + "." + area + (system == -1 ? "" : "." + system);
	}

	/** The ids of the cells a report names: a cell location's, or those of the registered cells in a list of cell info. */
	static List<String> getCellIds(Object report) {
		List<Object> cells = new ArrayList<Object>();
		// Elements that are not CellInfo, or are not registered, are dropped. A report that is not
		// a list is taken as one cell with no registration check, and a null report ends with an
		// empty list, because getCellId returns null for it.
		if (report instanceof List) {
			for (Object o : (List) report)
				if (o instanceof CellInfo && ((CellInfo) o).isRegistered())
					cells.add(o);
		} else
			cells.add(report);
		List<String> ids = new ArrayList<String>();
		for (Object cell : cells) {
			// Each element here is a single cell, so this call never takes the list branch. Cells
			// without a usable id are skipped.
			String id = getCellId(cell);
			if (id != null)
				ids.add(id);
		}
		return ids;
	}

	/**
	 * Profiles carrying the cells learned for cell-near states, to be merged into the service's
	 * profiles. No cells are learned outside the profiles yet, so the store is empty.
	 */
	static ContextStore getCellContexts(Context context) {
		return new ContextStore();
	}
}
