package net.ixletro.android.tasker;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MonitorService extends MyService
{
	private static Map activityMap = new HashMap();
	private static String lastMessage = "";
	private static long lastCheckTime3 = -1;

	static volatile String currentKey = null;
	private static String currentCellId = "";
	static volatile int currentState2 = -1;
	private static volatile String activePackageName = "";

	// wifi scan results by key, with the time each was last seen
	static Map lastPluginValues = new HashMap();
	static Map decayingTimers = new HashMap();

	// bluetooth device records by address
	static Map bluetoothDevices = new HashMap();

	private static Map codeMap = new HashMap();

	/**
	 * Holds slots 0 to 39; case 161 reads the highest, 39.
	 */
	static String[][] stateValues = new String[40][];

	static Map activePluginTimes = new HashMap();

	private static final String[] stateLabels = { 
		"WIFI-EN", "BT-EN", 
		"BT-PAIR", "BT-LE-PAIR", "BT-UNKNOWN", "BT-LE-UNKNOWN",
		"APP-SERV", "APP-FORE"
	};

	static boolean accelEnabled = true;

	private Handler handler;

	long btScanStartTime;
	long btScanEndTime;

	// guarded by its own lock
	LinkedList eventQueue;

	private Map activeCodes;
	private List cellIdList;
	private List activeMonitorList;
	private List cellCodeList;

	private long lastEventTime = -2;
	private Set activeKeys = null;

	long callTime = 0;

	private ContentChangeObserver pendingCheck = null;

	int pendingGpsStops = 0;
	int btScanCount = 0;

	final boolean monitorActive[] = new boolean[22];
	/**
	 * Sized to match stateLabels; index 0 is WIFI-EN and index 1 is BT-EN.
	 */
	private boolean btEnabledFlags[] = new boolean[stateLabels.length];

	private CalendarCheck[] calendarChecks = new CalendarCheck[CalendarCheck.count()];

	WifiManager wifiManager = null;

	ContextStore monitorRegistry = null;

	private void checkMatchStates(Set handleCodesSet, boolean acceptEvent) {

		Set profileIdsToSet = new HashSet();

		String states = "";
		// Code names are logged only for sets of up to 4 codes, to keep the line short.
		if (handleCodesSet.size() < 5)
			for (Iterator i = handleCodesSet.iterator(); i.hasNext();)
				states += " " + StateTable.getName(
						((Integer) i.next()).intValue());
		Logger.debug("M", "checkMatchStates: handleChanges: " + acceptEvent
				+ " handle: " + states);

		List conNamesList;
		// Connected names are gathered only when code 3 is handled; otherwise the list stays null.
		if (handleCodesSet.contains(Integer.valueOf(3))) {
			conNamesList = new ArrayList();
			for (Iterator dri = codeMap.values().iterator(); dri.hasNext();) {
				DeviceRecord dr = (DeviceRecord) dri.next();
				if (dr.isConnected()) {
					Logger.debug("M", "cms: con: " + dr.getLabel() +
							" age " + dr.getAgeSeconds() + "s");
					conNamesList.add(dr.getConnectionName());
				}
			}
		} else
			conNamesList = null;

		List ipExactEvents = null;

		if (handleCodesSet.contains(Integer.valueOf(5))) {
			ipExactEvents = (List) 
					activeCodes.get(Integer.valueOf(5));
		}

		// Context slots 4 to 6 of each profile are checked in turn. The calendar, wifi and
		// bluetooth results are rebuilt on every pass, and a profile is collected if any slot
		// matches.
		for (int scanType = 4; scanType <= 6; scanType++) {
			// perform cal check
			boolean[][] calCheckList = new boolean[CalendarCheck.count()][];
			if (handleCodesSet.contains(Integer.valueOf(5))) {
				// This needs activeCodes to hold a list for code 5 whenever code 5 is handled.
				// calEvs is indexed like that list, which is also the list case 5 walks, so
				// calCheckList[ci][i] refers to the same profile.
				CalendarEvent[] calEvs = new CalendarEvent[ipExactEvents.size()];
				boolean gotAny = false;
				for (int i = 0; i < calEvs.length; i++) {
					calEvs[i] = null;
					Profile m3 = monitorRegistry.getProfile(
							((Integer) ipExactEvents.get(i)).intValue());
					if (!m3.hasContext(scanType)) continue;
					State m4 = (State) m3.getContext(scanType);
					if (m4.getCode() == 5) {
						gotAny = true;
						calEvs[i] = new CalendarEvent(
								m4.getStringArg(this, 0),
								m4.getStringArg(this, 1),
								m4.getStringArg(this, 2),
								m4.getArg(3).getInt(),
								2,
								m4.getStringArg(this, 4));
					}
				}

				if (gotAny) {
					Logger.debug("M", "have match");
					for (int i = 0; i < calendarChecks.length; i++) {
						CalendarCheck ccheck = calendarChecks[i];
						if (ccheck == null) {
							Logger.debug("M", "no cals " + i);
							calCheckList[i] = null;
						} else {
							try {
								calCheckList[i] = calendarChecks[i].check(this, calEvs);
								Logger.debug("M", "cal check finished");
							} catch (Exception e) {
								Logger.error("M", "checking current events", e);
							}
						}
					}
				}
			}

			boolean[] wifiPlugin = null;
			if (handleCodesSet.contains(Integer.valueOf(170)) 
					&& activeCodes.containsKey(
							Integer.valueOf(170))) {

				long discardInterval = accelEnabled ? getWifiPollInterval() : getLocationDelay();
				// The poll interval is in milliseconds and truncates to whole seconds; a 120000 ms
				// interval gives 120 s, which the next step widens to 233 s (twice the interval
				// less 7). Below 7 s the result is shorter than the interval, e.g. 5 s becomes 3
				// s.
				long maxSecondsToKeep = discardInterval / 1000;
				// allow entries somewhat older than the poll interval
				maxSecondsToKeep = maxSecondsToKeep + (maxSecondsToKeep - 7);

				List ipList = (List) 
						activeCodes.get(Integer.valueOf(170));
				wifiPlugin = new boolean[ipList.size()];
				List expiredAddrsList = new ArrayList();

				long timeNowMs = System.currentTimeMillis();

				for (int i = 0; i < ipList.size(); i++) {
					int id2 = ((Integer) ipList.get(i)).intValue();
					Profile item2 = monitorRegistry.getProfile(id2);

					wifiPlugin[i] = false;

					if (!item2.hasContext(scanType)) {
						continue;
					}

					State m3 = (State) item2.getContext(scanType);
					if (m3.getCode() != 170) {
						continue;
					}

					int wifiState = wifiManager.getWifiState();
					// before any scan results, wifi being on counts as a match
					if ((pendingGpsStops == 0) && m3.matchesUntilScanned()) {
						// Flag 0 is labelled WIFI-EN in stateLabels.
						if (btEnabledFlags[0] || (wifiState == WifiManager.WIFI_STATE_ENABLED)
								|| (wifiState == WifiManager.WIFI_STATE_ENABLING)) {
							wifiPlugin[i] = true;
							continue;
						}
					}

					for (Iterator j = lastPluginValues.entrySet().iterator(); j.hasNext();) {
						Map.Entry entry = (Map.Entry) j.next();
						String ourKey = (String) entry.getKey();
						// Every key in lastPluginValues needs a matching entry in decayingTimers,
						// or this unboxing throws.
						long lastSeenMs = ((Long) decayingTimers.get(ourKey)).longValue();

						long secondsSinceSeen = (timeNowMs - lastSeenMs) / 1000;

						// check timer
						if (secondsSinceSeen > maxSecondsToKeep) {
							expiredAddrsList.add(ourKey);
						} else {
							ScanResult sr = (ScanResult) entry.getValue();
							String lines[] = { sr.SSID, sr.BSSID, sr.capabilities };
							boolean gotMatch = true;
							for (int k = 0; k < 3; k++) {
								String sval = m3.getStringArg(this, k);
								// An empty pattern skips that field. SSID, BSSID and capabilities
								// are tested in that order, and the first mismatch ends the test.
								if (sval.length() > 0) {
									if (!GlobMatcher.matches(sval, lines[k])) {
										gotMatch = false;
										break;
									}
								}
							}
							
							if (gotMatch && !m3.ignoresSignalLevel()) {
								// calculateSignalLevel maps the RSSI onto levels 0 to 9, which are
								// compared with argument 3.
								int testSignalLevel = WifiManager.calculateSignalLevel(sr.level, 10);
								if (testSignalLevel < m3.getArg(3).getInt()) {
									gotMatch = false;
								}
							}
							if (gotMatch) {
								int reqFreq = m3.getArg(4).getInt();
								// A required band of 0 accepts any frequency.
								if (reqFreq != 0 && AppUtil.getWifiBand(sr.frequency) != reqFreq)
									gotMatch = false;
							}
							if (gotMatch) {
								wifiPlugin[i] = true;
								break;
							}
						}
					} // for wifi entries

				}

				// Expired keys are removed only after the loop over profiles, since removing them
				// during the entrySet iteration would throw ConcurrentModificationException. A key
				// can be listed once per profile; a repeated remove does nothing.
				for (Iterator j = expiredAddrsList.iterator(); j.hasNext();) {
					String address = (String) j.next();
					lastPluginValues.remove(address);
					decayingTimers.remove(address);
				}

			}

			boolean[] btDevice = null;
			if (handleCodesSet.contains(Integer.valueOf(4)) 
					&& activeCodes.containsKey(
							Integer.valueOf(4))) {

				long discardInterval = accelEnabled ? 
						getBtPollInterval() 
						: 
						getLocationDelay();

				long maxSecondsToKeep = discardInterval / 1000;
				// allow entries somewhat older than the poll interval
				maxSecondsToKeep = maxSecondsToKeep + (maxSecondsToKeep - 7);

				List ipList = (List) 
						activeCodes.get(Integer.valueOf(4));
				btDevice = new boolean[ipList.size()];

				List expiredAddrsList = new ArrayList();

				long timeNowMs = System.currentTimeMillis();

				BluetoothAdapter btAdapter = 
						BluetoothHelper.getAdapter(this);

				for (int i = 0; i < ipList.size(); i++) {
					int id2 = ((Integer) ipList.get(i)).intValue();
					Profile item2 = monitorRegistry.getProfile(id2);

					btDevice[i] = false;

					if (!item2.hasContext(scanType)) {
						continue;
					}

					State m3 = (State) item2.getContext(scanType);
					if (m3.getCode() == 4) {
						int btState = btAdapter.getState();

						// before any scan results, bluetooth being on counts as a match
						if ((btScanCount == 0) && m3.matchesUntilScanned()) {
							// Flag 1 is labelled BT-EN in stateLabels.
							if (btEnabledFlags[1]
									|| (btState == BluetoothAdapter.STATE_ON)
									|| (btState == BluetoothAdapter.STATE_TURNING_ON)) {
								btDevice[i] = true;
								continue;
							}
						}

						for (Iterator j = bluetoothDevices.entrySet()
								.iterator(); j.hasNext();) {
							Map.Entry entry = 
									(Map.Entry) j.next();
							String ourKey = (String) entry.getKey();
							DeviceRecord dr3 = (DeviceRecord) bluetoothDevices.get(ourKey);
							long lastSeenMs = dr3.getLastSeen();

							long secondsSinceSeen = (timeNowMs - lastSeenMs) / 1000;

							// check timer
							if (secondsSinceSeen > maxSecondsToKeep) {
								expiredAddrsList.add(ourKey);
							} else {

								if (m3.matchesDevice(this, (DeviceRecord) entry.getValue())) {
									btDevice[i] = true;
									break;
								}
							}
						} // for bluetooth entries

					} // bt filter

				}

				// Removal is deferred for the same reason as the wifi entries: bluetoothDevices is
				// being iterated above.
				for (Iterator j = expiredAddrsList.iterator(); j.hasNext();) {
					String address = (String) j.next();
					bluetoothDevices.remove(address);
				}
			}

			for (Iterator si = handleCodesSet.iterator(); si.hasNext();) {
				int stateKey = ((Integer) si.next()).intValue();
				// A tracked code must have a list in activeCodes, because the lookup below is not
				// checked for null.
				if (!isProfileTracked(stateKey)) {
					continue;
				}

				List ipList = (List) activeCodes.get(
						Integer.valueOf(stateKey));
				for (int i = 0; i < ipList.size(); i++) {
					int id2 = ((Integer) ipList.get(i)).intValue();
					Profile m2 = monitorRegistry.getProfile(id2);
					if (!m2.hasContext(scanType)) {
						continue;
					}
					State m3 = (State) m2.getContext(scanType);
					if (m3.getCode() != stateKey) 
						continue;

					Logger.debug("M", "p " + m2.getName() + " has state");

					String[] strArg = null, strArg2 = null,
							strArg3 = null;

					switch (stateKey) {

					case 2:
						strArg = stateValues[32];
						break;
					case 3:
						strArg = AppUtil.toStringArray(conNamesList);
						break;
					case 4:
						// Index i matches btDevice because ipList here is the same activeCodes
						// list for code 4 that filled it.
						strArg = new String[] { Boolean.toString(btDevice[i]) };
						break;
					case 5: {
						boolean calMatch = false;
						for (int ci = 0; ci < CalendarCheck.count(); ci++) {
							// calMatch becomes true once any calendar check marks profile i, and
							// it stays true for the remaining checks.
							if (!calMatch && ((calCheckList[ci] == null) || !calCheckList[ci][i])) {
								calMatch = false;
							} else {
								calMatch = true;
							}
						}
						strArg = new String[] { String.valueOf(calMatch) };
						break;
					}
					case 7:
						if (currentCellId.length() > 0) {
							strArg = new String[] { currentCellId };
						} else {
							strArg = new String[0];
						}
						break;
					case 10:
						strArg = stateValues[9];
						strArg2 = stateValues[10];
						strArg3 = stateValues[33];
						break;
					case 12:
						strArg = stateValues[37];
						break;
					case 30:
						strArg = stateValues[3];
						strArg2 = stateValues[2];
						break;
					case 40:
						strArg = stateValues[20];
						strArg2 = stateValues[30];
						break;
					case 50:
						strArg = stateValues[8];
						break;
					case 80:
						strArg = stateValues[6];
						strArg2 = stateValues[7];
						strArg3 = stateValues[36];
						break;
					case 100:
						strArg = stateValues[5];
						break;
					case 103:
						strArg = stateValues[24];
						break;
					case 104:
						strArg = stateValues[25];
						break;
					case 105:
						// Slots 13 to 18 must each hold at least one element. Note that 17 comes
						// before 16.
						strArg = new String[] { stateValues[13][0], stateValues[14][0], stateValues[15][0],
								stateValues[17][0], stateValues[16][0], stateValues[18][0] };
						break;
					case 106:
						strArg = stateValues[31];
						break;
					case 107:
						strArg = stateValues[21];
						break;
					case 110:
						strArg = stateValues[1];
						break;
					case 120:
						strArg = stateValues[19];
						break;
					case 122:
						strArg = stateValues[26];
						break;
					case 123:
						strArg = stateValues[27];
						break;
					case 125:
						strArg = stateValues[23];
						break;
					case 140:
						strArg = stateValues[11];
						break;
					case 142:
						strArg = stateValues[28];
						break;
					case 143:
						strArg = stateValues[29];
						break;
					case 145:
						strArg = stateValues[22];
						break;
					case 147:
						// -2 means the monitor state was never read; reading it first fills the
						// three lists used below.
						if (lastEventTime == -2)
							checkMonitorState(false);
						strArg = AppUtil.toStringArray(cellIdList);
						strArg2 = AppUtil.toStringArray(activeMonitorList);
						strArg3 = AppUtil.toStringArray(cellCodeList);
						break;
					case 150:
						strArg = stateValues[4];
						break;
					case 160:
						strArg = stateValues[12];
						break;
					case 161:
						strArg = stateValues[39];
						break;
					case 165:
						break;
					case 170: 
						// wifiPlugin is indexed by the same activeCodes list for code 170.
						strArg = new String[] { Boolean.toString(wifiPlugin[i]) };
						break;
					case 175:
						strArg = stateValues[34];
						break;
					case 180:
						strArg = stateValues[35];
						break;
					case 185:
						strArg = stateValues[38];
						break;

					default:
						Logger.error("M", "checkMatchStates: "
										+ "unknown code: "
										+ stateKey);
						break;
					}

					// No profile matches while TaskerVariables is unavailable.
					if (TaskerVariables.isAvailable(this) && m3.matches(this, strArg, strArg2, strArg3)) {
						Integer testId = Integer.valueOf(m2.getId());
						profileIdsToSet.add(testId);
					}
				} // for activeState
			} // for states
		} // for scan types

		// Matches from all scan types are sent in one message. With acceptEvent false the states
		// are evaluated and nothing is sent.
		if (acceptEvent && profileIdsToSet.size() > 0) {
			sendSetProfilesMessage(profileIdsToSet, null);
		}

		Logger.debug("M", "checkMatchStates: done");

	} // method

	static void onIntStateChanged(MonitorService service, int code, int value, boolean flag) {
		service.updateState(code, value, true);
	}

	static void onCodeValueChanged(MonitorService service, int code, int value, boolean flag, boolean flag2) {
		service.updateState(19, Integer.toString(value), true, true);
	}

	static void saveLocation(MonitorService service, int id, Location location) {
		service.getSharedPreferences(PrefFiles.LOCATIONS, 0).edit()
				.putString(Integer.toString(id), LocationCodec.encode(location)).commit();
	}

	static void onCollectionChanged(MonitorService service, int code, Collection values, boolean flag) {
		service.updateState(4, values, flag);
	}

	static void handlePluginEvent(MonitorService service, int profileId, PluginEventLock lock, Bundle extras) {
		if (service.monitorRegistry.hasProfile(profileId)) {
			Profile profile = service.monitorRegistry.getProfile(profileId);
			if (profile.isEnabled()) {
				lock.setHeld(true);
				if (service.handleProfileEvent(profile, null, extras)) {
					// The time is recorded only when the event was handled.
					activePluginTimes.put(profileId, System.currentTimeMillis());
				}
				lock.release();
			} else {
				Logger.debug("M", "handlePluginEvent: profile disabled");
			}
		} else {
			Logger.warn("M", "handlePluginEvent: unknown profile ID " + profileId);
		}
	}

	static void clearMonitorFlag(MonitorService service, int index, boolean flag) {
		service.monitorActive[0] = false;
	}

	static void onBooleanStateChanged(MonitorService service, int code, boolean value, boolean flag) {
		service.updateState(23, value, true);
	}

	static void onSensorValues(MonitorService service, int code, float[] values, boolean flag) {
		String[] strValues = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			strValues[i] = String.valueOf(values[i]);
		}
		service.updateState(31, strValues, true);
	}

	static void onBtScanResult(MonitorService service, BluetoothDevice device, String source) {
		long timeNowMs = System.currentTimeMillis();
		Logger.debug("M", source + ": result: " + device.getName() + ", " + device.getAddress());
		// Once a result has arrived, a nonzero count stops the rule that treats bluetooth being on
		// as a match.
		service.btScanCount++;
		service.btScanEndTime = timeNowMs;
		Logger.debug("M", "got scan result after : " + (timeNowMs - service.btScanStartTime) + "ms");
		String address = device.getAddress();
		// A known address only has its last-seen time refreshed, so the existing record is kept.
		if (bluetoothDevices.containsKey(address)) {
			((DeviceRecord) bluetoothDevices.get(address)).setLastSeen(timeNowMs);
		} else {
			bluetoothDevices.put(address, new DeviceRecord(device, false));
		}
		service.checkMatchState(4, true);
		if (service.isScanDone(4, service.btScanStartTime)) {
			service.stopScan(true);
		}
	}

	static void onEvent(MonitorService service, String event) {
		service.handleEvent(event);
	}

	static void saveFloatPref(MonitorService service, String key, float value) {
		AppUtil.getPrefs(service).edit().putFloat(key, value).commit();
	}

	static void queueActionEvent(MonitorService service, String action, int conId) {
		Intent intent = new Intent();
		intent.putExtra("eventType", 9996);
		intent.putExtra("eventAct", action);
		intent.putExtra("eventConID", conId);
		// The event is added and the queue processed while the queue lock is held, so no other
		// thread can use the queue between the two steps.
		synchronized (service.eventQueue) {
			service.eventQueue.add(intent);
			service.processEventQueue(-1);
		}
	}

	static void onAction(MonitorService service, String action, Bundle extras) {
		service.handleAction(action, null);
	}

	static void logUnknownPluginResult(MonitorService service, String source, String pluginName, PluginInfo info) {
		Logger.debug("M", "received UNKNOWN from plugin " + pluginName + " / " + info.getLabel(service.getResources()));
	}

	static void setProfiles(MonitorService service, Set profileIds, List list) {
		service.sendSetProfilesMessage(profileIds, null, null);
	}

	static void setProfiles(MonitorService service, Set profileIds, List list, Bundle extras) {
		service.sendSetProfilesMessage(profileIds, null, extras);
	}

}
