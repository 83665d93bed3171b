package net.ixletro.android.tasker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MonitorService extends MyService
{
    private static Map sharedMap = new HashMap<>();
    private static String lastMessage = "";
    static volatile int currentState = -1;
    private static String currentCellId = "";
    static volatile int currentState2 = -1;
    private static final Object stateLock = new Object();
    private static final int[] codeValues = {-1, 110, 30, 30, 150, 100, 80, 80, 50, 10, 10, 140, 160, 105, 105, 105, 105, 105,
            105, 120, 40, 107, 145, 125, 103, 104, 122, 123, 142, 143, 40, 106, 2, 10, 175, 180, 80, 12, 185, 161};
    /**
     * One delay in ms per plugin type, indexed by the same code startTimer uses as the handler
     * message what.
     */
    static final long[] lastCheckTimes = new long[MonitorService.pluginTypeLabels.length];
    static Map triggerTimes = new HashMap<>();
    /**
     * Each label's position is its index into stateFlags and into found_btlevel in updateFlags: 0
     * WIFI-EN, 1 BT-EN, 2 and 3 pairing, 4 and 5 unknown devices, 6 APP-SERV, 7 APP-FORE.
     */
    private static final String[] stateLabels = {"WIFI-EN", "BT-EN", "BT-PAIR", "BT-LE-PAIR", "BT-UNKNOWN", "BT-LE-UNKNOWN",
            "APP-SERV", "APP-FORE"};
    private int activeFeatureFlags;
    private int alarmCount;
    private Handler handler;
    private Set activeIds;
    Map accelerometerMonitors;
    Map callFilterMap;
    private Map activeCodes;
    private List primaryList;
    private List secondaryList;
    private List tertiaryList;
    private long primaryTime = -2L;
    private long secondaryTime = -2L;
    private boolean has_glo_id = false;
    final boolean[] monitorFlags = new boolean[22];
    private boolean[] stateFlags = new boolean[MonitorService.stateLabels.length];
    private AlarmManager alarmManager = null;
    ContextStore monitorRegistry = null;
    private PendingIntent cooldownIntent = null;

    /**
     * Queues an empty handler message whose what is the plugin type code, delayed by that type's
     * lastCheckTimes entry. Returns true if a timer was already pending or is queued now, and
     * false only when the handler refuses the message. Codes 0 and 5 skip the "already started"
     * log; code 0 also skips the start log.
     */
    private boolean startTimer(int i2)
    {
        long thisCheckTime;
        boolean z2 = true;

        thisCheckTime = lastCheckTimes[i2];
        if (hasPendingMessage(i2))
        {
            if (i2 != 0 && i2 != 5)
            {
                Logger.info("M", "timer already started: " + pluginTypeLabels[i2]);
            }
        }
        else
        {
            if (i2 != 0)
            {
                Logger.info("M", "start timer: " + pluginTypeLabels[i2] + " " + thisCheckTime + "ms");
            }
            if (!this.handler.sendEmptyMessageDelayed(i2, thisCheckTime))
            {
                Logger.warn("M", "timer start failed, gulp");
                z2 = false;
            }
        }

        return z2;
    }

    /**
     * Returns currentState2, while getCurrentSubState returns currentState. Both are volatile,
     * read without stateLock, and -1 until set.
     */
    public static int getCurrentState()
    {
        return currentState2;
    }

    public static int getCurrentSubState()
    {
        return currentState;
    }

    private void updateFlags(String caller)
    {
        Logger.info("M", "update flags (" + caller + ")");

        // found_cpos mirrors monitorFlags index for index, and found_btlevel mirrors stateFlags.
        // Both are reset per profile and merged only after all of that profile's items are read.
        boolean[] found_cpos = new boolean[monitorFlags.length];
        boolean[] found_btlevel = new boolean[stateLabels.length];

        int profile_id;
        Iterator it;

        it = this.monitorRegistry.getIds().iterator();

        // All global flags are reset first because the loop below only ever sets them to true or
        // ORs bits in. Without the reset, flags from a profile that is no longer active would stay
        // set.
        clearFlags("updateFlags");

        long delayLong;
        long next_delay_min = Long.MAX_VALUE;

        while (it.hasNext())
        {
            profile_id = ((Integer) it.next()).intValue();

            ContextData profile = this.monitorRegistry.getProfile(profile_id);

            // A recently triggered profile that is not suspended contributes no flags this pass.
            // Only the shortest remaining delay across such profiles is kept, for the cooldown
            // alarm.
            if (wasTriggeredRecently(profile) && !profile.isSuspended())
            {
                // defer this one until its cooldown has passed
                delayLong = profile.getNextDelay(((Long) triggerTimes.get(Integer.valueOf(profile_id))).longValue());

                if (delayLong < next_delay_min)
                {
                    next_delay_min = delayLong;
                }
            }
            else if (profile.isActive())
            {
                Arrays.fill(found_cpos, false);
                Arrays.fill(found_btlevel, false);

                int feature_flags = 0;
                int alarmValue = 0;

                for (int olda=4; olda <= 6; olda++)
                {
                    if (profile.hasItem(olda))
                    {
                        ContextItem item = (ContextItem) profile.getItem(olda);
                        if (item.getType() == 105)
                        {
                            if (item.getArg(2).isTrue())
                            {
                                found_cpos[8] = true;
                            }
                        }
                    }
                }

                if (profile.hasItem(1))
                {
                    ContextValue context = (ContextValue) profile.getItem(1);
                    if (context.isSatisfied(this))
                    {
                        found_cpos[4] = true;
                    }
                }

                for (int olda=4; olda <= 6; olda++)
                {
                    // Order matters: a disabled entry clears only the positions listed after its
                    // own one, and its own position stays set. A disabled type 103 (position 13)
                    // clears position 0 alone; a disabled type 120 (position 0, last in the list)
                    // clears nothing.
                    int[] typesint = {14, 19, 21, 12, 16, 17, 13, 0};

                    if (profile.hasItem(olda))
                    {
                        ContextItem fininstance = (ContextItem) profile.getItem(olda);
                        int type = fininstance.getType();
                        int codepos;
                        if (type == 125)
                        {
                            codepos = 12;
                        } else if (type == 103)
                        {
                            codepos = 13;
                        } else if (type == 180)
                        {
                            codepos = 19;
                        } else if (type == 185)
                        {
                            codepos = 21;
                        } else if (type == 104)
                        {
                            codepos = 16;
                        } else if (type == 106)
                        {
                            codepos = 17;
                        } else if (type == 147)
                        {
                            codepos = 14;
                        } else if (type == 120)
                        {
                            codepos = 0;
                        } else
                        {
                            codepos = -1;
                        }
                        if (codepos != -1)
                        {
                            found_cpos[codepos] = true;
                            if (!fininstance.isEnabled())
                            {
                                // a disabled entry clears the flags that come after it in typesint
                                boolean found_disabled = false;
                                int i2 = 0;

                                while (true)
                                {
                                    if (i2 >= typesint.length)
                                    {
                                        break;
                                    }
                                    int type2 = typesint[i2];
                                    if (type2 == codepos)
                                    {
                                        found_disabled = true;
                                    }
                                    else if (found_disabled)
                                    {
                                        found_cpos[type2] = false;
                                    }
                                    i2++;
                                }
                            }
                        }
                    }
                }

                if (profile.hasItem(7))
                {
                    EventInstance event = (EventInstance) profile.getItem(7);
                    int code = event.getCode();
                    // Codes 3000 and 3001 need an entry for this profile id in
                    // accelerometerMonitors or callFilterMap; a missing entry throws
                    // NullPointerException on the setActive call.
                    if (code == 3000) {
                        found_cpos[0] = true;
                        ((AccelerometerMonitor) this.accelerometerMonitors.get(Integer.valueOf(profile_id))).setActive(true);
                    } else if (code == 3001)
                    {
                        found_cpos[15] = true;
                        ((ShakeMonitor) this.callFilterMap.get(Integer.valueOf(profile_id))).setActive(true);
                    } else if (EventSpecs.getCategory(code) == 30) {
                        found_cpos[7] = true;
                    } else if (code == 2003)
                    {
                        found_cpos[9] = true;
                    } else if (code == 7 && AppUtil.getSdkLevel() < 19) {
                        found_cpos[14] = true;
                    } else {
                        alarmValue |= EventSpecs.getMonitorFlags(event);
                    }
                }

                if (profile.hasItem(3))
                {
                    ContextProfile pro = (ContextProfile) profile.getItem(3);

                    if (pro.isEntered())
                    {
                        if (!pro.isEnabled()) {
                            // Each full wipe on a disabled item discards everything set by checks
                            // earlier in this pass, while later checks still add theirs. Moving a
                            // block therefore changes which flags survive.
                            Arrays.fill(found_cpos, false);
                        }
                        found_cpos[1] = true;
                    }
                }

                for (int olda=4; olda <= 6; olda++)
                {
                    if (profile.hasItem(olda))
                    {
                        ContextItem bt = (ContextItem) profile.getItem(olda);
                        if (bt.getType() == 170)
                        {
                            if (!bt.isEnabled()) {
                                Arrays.fill(found_cpos, false);
                            }
                            if (bt.getArg(5).isTrue()) {
                                found_btlevel[0] = true;
                            }
                            found_cpos[3] = true;
                        }
                    }
                }

                if (profile.hasItem(3))
                {
                    ContextProfile pro = (ContextProfile) profile.getItem(3);

                    if (pro.isExited())
                    {
                        if (!pro.isEnabled() && !pro.isEntered())
                        {
                            Arrays.fill(found_cpos, false);
                            Arrays.fill(found_btlevel, false);
                        }
                        // When the profile is also entered, position 1 was set at the enter check,
                        // but the type 170 loop in between may have wiped it. In that case the
                        // exit position 2 is not set either.
                        if (!pro.isEntered() || found_cpos[1]) {
                            found_cpos[2] = true;
                        }
                    }
                }

                for (int olda=4; olda <= 6; olda++)
                {
                    if (profile.hasItem(olda))
                    {
                        ContextItem nic = (ContextItem) profile.getItem(olda);
                        if (nic.getType() == 4)
                        {
                            if (!nic.isEnabled())
                            {
                                Arrays.fill(found_cpos, false);
                                Arrays.fill(found_btlevel, false);
                            }

                            if (nic.getArg(6).isTrue())
                            {
                                found_btlevel[1] = true;
                            }
                            boolean might_have_macs = nic.getArg(3).isTrue();
                            boolean might_have_names = nic.getArg(4).isTrue();
                            if (might_have_macs)
                            {
                                found_btlevel[2] = true;
                            }
                            if (might_have_names)
                            {
                                found_btlevel[3] = true;
                            }

                            if (nic.getArg(5).isTrue())
                            {
                                if (might_have_macs)
                                {
                                    found_btlevel[4] = true;
                                }
                                if (might_have_names)
                                {
                                    found_btlevel[5] = true;
                                }
                            }

                            found_cpos[20] = true;

                        }
                    }
                }

                if (profile.hasItem(0))
                {
                    ContextVars var = (ContextVars) profile.getItem(0);

                    if (!var.isEnabled())
                    {
                        Arrays.fill(found_cpos, false);
                        Arrays.fill(found_btlevel, false);
                    }
                    found_btlevel[6] = var.getValue();
                    found_btlevel[7] = var.isSet();
                    found_cpos[5] = true;
                }

                for (int olda=4; olda <= 6; olda++)
                {
                    if (profile.hasItem(olda))
                    {
                        ContextItem nic = (ContextItem) profile.getItem(olda);
                        if (nic.getType() == 7)
                        {
                            if (!nic.isEnabled())
                            {
                                Arrays.fill(found_cpos, false);
                                Arrays.fill(found_btlevel, false);
                            }
                            feature_flags |= 1;
                            if (PhoneStateListenerCommon.wantAndHaveNewAPI(this))
                            {
                                feature_flags |= 0x400;
                            }
                            else
                            {
                                feature_flags |= 0x10;
                            }
                        }
                    }
                }

                for (int olda=4; olda <= 6; olda++)
                {
                    if (profile.hasItem(olda)) {
                        ContextItem nic = (ContextItem) profile.getItem(olda);
                        if (nic.getType() == 5) {
                            if (!nic.isEnabled()) {
                                Arrays.fill(found_cpos, false);
                                Arrays.fill(found_btlevel, false);
                                // From here on a disabled item also zeroes the feature and alarm
                                // bits gathered for this profile; the earlier wipes leave those
                                // bits alone.
                                feature_flags = 0;
                                alarmValue = 0;
                            }
                            found_cpos[6] = true;
                        }
                    }
                }

                // Item 1 is checked twice. A satisfied value sets position 4 early, where later
                // wipes can still remove it; an unsatisfied one sets it here, after most wipes.
                if (profile.hasItem(1)) {
                    ContextValue context_value = (ContextValue) profile.getItem(1);

                    if (!context_value.isSatisfied(this)) {
                        if (!context_value.isEnabled()) {
                            Arrays.fill(found_cpos, false);
                            Arrays.fill(found_btlevel, false);
                            feature_flags = 0;
                            alarmValue = 0;
                        }
                        found_cpos[4] = true;
                    }
                }
                if (profile.hasItem(2)) {
                    DayCondition time_instance = (DayCondition) profile.getItem(2);
                    if (!time_instance.isEnabled()) {
                        Arrays.fill(found_cpos, false);
                        Arrays.fill(found_btlevel, false);
                        feature_flags = 0;
                        alarmValue = 0;
                    }
                    found_cpos[4] = true;
                }

                for (int olda=4; olda <= 6; olda++)
                {
                    if (profile.hasItem(olda)) {
                        ContextItem item = (ContextItem) profile.getItem(olda);
                        int tan = item.getType();
                        // Catch-all for item types not handled by the loops above: any such item
                        // that is disabled wipes all flags and bits gathered so far for this
                        // profile.
                        if (!(tan == 170 || tan == 4 || tan == 5 || tan == 105 || tan == 7 || tan == 120 || tan == 125 || tan == 103 || tan == 104 || tan == 180 || tan == 185 || tan == 106 || tan == 147) && !item.isEnabled()) {
                            Arrays.fill(found_cpos, false);
                            Arrays.fill(found_btlevel, false);
                            alarmValue = 0;
                            feature_flags = 0;
                        }
                        if (tan == 107) {
                            found_cpos[9] = true;
                        } else if (tan == 145) {
                            feature_flags |= (0x100 | 1);
                        }
                    }
                }

                // remember globally

                for (int i = 0; i < this.monitorFlags.length; i++) {
                    if (found_cpos[i]) {
                        this.monitorFlags[i] = true;
                    }
                }

                // Profiles with a type 4 or type 170 item are indexed under that type after their
                // flags are merged.
                if (found_cpos[20]) {
                    indexCurrentProfileData(profile, 4);
                }

                if (found_cpos[3]) {
                    indexCurrentProfileData(profile, 170);
                }

                if (!found_cpos[0] && this.accelerometerMonitors.containsKey(Integer.valueOf(profile_id))) {
                    ((AccelerometerMonitor) this.accelerometerMonitors.get(Integer.valueOf(profile_id))).setActive(false);
                }
                if (!found_cpos[15] && this.callFilterMap.containsKey(Integer.valueOf(profile_id))) {
                    ((ShakeMonitor) this.callFilterMap.get(Integer.valueOf(profile_id))).setActive(false);
                }

                // stateFlags only accumulate across profiles; a false found here never clears a
                // flag another profile set.
                for (int i = 0; i < this.stateFlags.length; i++) {
                    this.stateFlags[i] = this.stateFlags[i] || found_btlevel[i];
                }

                // Without Bluetooth LE support, BT-LE-PAIR (3) and BT-LE-UNKNOWN (5) are forced
                // off even if a profile asked for them.
                if (!BluetoothHelper.hasBluetoothLe(getPackageManager())) {
                    this.stateFlags[3] = false;
                    this.stateFlags[5] = false;
                }

                this.activeFeatureFlags |= feature_flags;
                this.alarmCount |= alarmValue;
            }
        }
        // Variables that are in use also switch on monitors, so these run even when no profile
        // needs them.
        if (TaskerVariables.isUsed(46) || this.monitorRegistry.hasProfile(22)) {
            this.monitorFlags[5] = true;
        }

        if (TaskerVariables.isUsed(100)) {
            this.alarmCount |= 0x20;
        }

        if (TaskerVariables.isUsed(61)) {
            this.alarmCount |= 0x40;
        }

        if (TaskerVariables.usesScreenVariables()) {
            this.monitorFlags[9] = true;
        }

        if (TaskerVariables.usesStateVariables()) {
            this.monitorFlags[18] = true;
        }

        if (TaskerVariables.usesLegacyVariables() && AppUtil.getSdkLevel() < 19) {
            this.monitorFlags[14] = true;
        }

        if (TaskerVariables.isUsed(18)) {
            this.activeFeatureFlags |= 0x100;
            this.activeFeatureFlags |= 1;
        }

        if (TaskerVariables.isUsed(17) || TaskerVariables.isUsed(76)) {
            this.activeFeatureFlags |= 1;
            if (PhoneStateListenerCommon.wantAndHaveNewAPI(this)) {
                this.activeFeatureFlags |= 0x400;
            } else {
                this.activeFeatureFlags |= 0x10;
            }
        }

        if (TaskerVariables.isUsed(19)) {
            this.activeFeatureFlags |= 1;
        }

        if (TaskerVariables.isUsed(48)) {
            this.monitorFlags[13] = true;
        }

        if (TaskerVariables.isUsed(83)) {
            this.monitorFlags[19] = true;
        }

        if (TaskerVariables.isUsed(43)) {
            this.monitorFlags[21] = true;
        }
        if (TaskerVariables.isUsed(57)) {
            this.monitorFlags[17] = true;
        }
        // Both aggregate tests run after all bits from profiles and variables are merged.
        if (this.alarmCount > 0) {
            this.monitorFlags[11] = true;
        }
        if (this.activeFeatureFlags > 0) {
            this.monitorFlags[10] = true;
        }

        logMonitorState("updateFlags/" + caller);

        // No alarm is set when no profile was deferred (the minimum is still Long.MAX_VALUE) or
        // when the shortest delay is zero or negative.
        if (next_delay_min < Long.MAX_VALUE && next_delay_min > 0)
        {
            // The 100 ms margin makes the alarm land after the cooldown has ended; a delay of 4900
            // ms schedules it 5000 ms from now.
            long adjustedDelay = next_delay_min + 100L;
            this.cancelCooldownAlarm();

            Logger.info("M", "set cooldown alarm for " + adjustedDelay + "ms");

            Intent intent = new Intent(this, ReceiverStaticInternal.class);
            intent.setAction("net.ixletro.android.tasker.COOLORUM");
            // FLAG_CANCEL_CURRENT replaces any earlier pending broadcast with request code 0 and
            // this action, so only one cooldown alarm is live. RTC_WAKEUP takes wall-clock time
            // and wakes the device.
            this.cooldownIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            this.alarmManager.set(AlarmManager.RTC_WAKEUP, adjustedDelay + System.currentTimeMillis(), this.cooldownIntent);
        }

        // Set only after the flags and any cooldown alarm are in place.
        this.has_glo_id = true;
    }

    /**
     * Sets the USB handler component and USBHandler's own flag to the same value, and only when
     * code 150 is tracked. The value is true only if the monitor is running and at least one
     * profile listed under 150 is active.
     */
    private void updateUsbHandler(boolean monitor_stopped)
    {
        if (isProfileTracked(150))
        {
            boolean enable_handler = false;

            if (!monitor_stopped)
            {
                if (isProfileTracked(150))
                {
                    // The first active profile ends the search.
                    Iterator it = ((List) activeCodes.get(150)).iterator();
                    while (it.hasNext())
                    {
                        int id = (Integer) it.next();
                        if (monitorRegistry.getProfile(id).isActive())
                        {
                            enable_handler = true;
                            break;
                        }
                    }
                }
            }

            final String className = USBHandler.class.getName();
            ActivityResolver.setComponentEnabled(this, className, enable_handler);

            USBHandler.setEnabled(this, enable_handler);
        }
    }

    /**
     * Returns true only if a message for this code was pending. removeMessages drops every queued
     * message with that code, not just one.
     */
    private boolean stopTimer(int code)
    {
        boolean found;

        if (hasPendingMessage(code))
        {
            Logger.info("M", "stop timer: " + pluginTypeLabels[code]);
            this.handler.removeMessages(code);
            found = true;
        }
        else
        {
            found = false;
        }
        return found;
    }
}
