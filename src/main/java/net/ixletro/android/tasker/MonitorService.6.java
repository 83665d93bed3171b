package net.ixletro.android.tasker;
import android.content.res.Resources;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MonitorService extends MyService {	
	private Resources resources;
	
	private static Map sharedMap = new HashMap();

	private LinkedList trackedProfiles;

	private String customNotificationTitle = null;
	
	private long lastEventTime = -2L;
	
	private long lastBtChange = -2L;

	private static String lastMessage = "";
	private static long lastCheckTime3 = -1;
	
	private static final Object stateLock = new Object();
	private static volatile String activeClassName = "";
	private static volatile String activePackageName = "";
	
	static Map activePluginTimes = new HashMap();
	
	private static final Object btLock = new Object();
	
	private boolean appWatchActive = false;

	private String currentActivity = null;
	private String currentBssid = "";

	private int counter = 0;

	private boolean flagsInitialized = false;

	// enabled state of each monitor, indexed by monitor
	final boolean[] monitorEnabled = new boolean[22];

	ContextStore monitorRegistry = null;
	
	private void runExternalTask(Bundle extras)
	{			
		if (extras != null)
		{
			final String name = (String)AppUtil.getTypedExtra("BroadcastDecode", extras, "task_name", String.class, true);
			if (name != null)
			{
				Logger.debug("M", "external call, task name "+name);

				// With external access off, no task runs and the call is reported as failed.
				if (!Settings.isExternalAccessEnabled(MonitorService.this))
				{
					AppUtil.showHelpNotification(this, 1133, 1252, 1);
					ExecuteService.finishExternalCall(this, name, null, false);

					Logger.error("BroadcastDecode", "external access not enabled");
				}
				else
				{
					// check for task with same name in our list 
					BundleVarStore runTask = monitorRegistry.getTaskByName(name);

					// An existing task with this name takes precedence. Actions from the intent
					// are decoded only when no such task exists.
					if (runTask == null)
					{									
						Logger.debug("M", "task "+name+" doesn't exist, read actions from intent");
						
						runTask = ContextStore.createTask();
						
						boolean ok = decodeBroadcastActions(runTask, extras);
						if (ok)
						{
							String newName = name;
							
							runTask.setName(newName);

							Integer priority = (Integer)AppUtil.getTypedExtra("BroadcastDecode", extras, "task_priority", Integer.class, false);
							if (priority != null)
							{
								// An out-of-range priority is logged and dropped, and the task
								// keeps its default priority.
								if (!TaskPriority.isInRange(priority.intValue()))
								{
									Logger.warning("BroadcastDecode", "task priority out of range, ignoring");
								}
								else
									runTask.setPriority(priority.intValue());
							}
						}
						else
							runTask = null;
					}

					// Reached when the decoding of actions failed. The external call is finished
					// as unsuccessful.
					if (runTask == null)
					{
						AppUtil.showHelpNotification(this, 166, 1048, 0);
						ExecuteService.finishExternalCall(this, name, null, false);
					}
					else
					{
						// params
						ArrayList<String> paramsList = (ArrayList<String>)AppUtil.getTypedExtra("BroadcastDecode", extras, "params", ArrayList.class, false);
						Bundle taskerVars = null; 
						if (paramsList != null)
						{
							// An empty list is ignored and leaves taskerVars null.
							if (paramsList.size() == 0)
								Logger.warning("BroadcastDecode", "ignoring empty param list");
							else
							{
								taskerVars = new Bundle();
								for (int i = 0; i < paramsList.size(); i++)
								{
									String value = paramsList.get(i);
									if (value == null)
										Logger.warning("BroadcastDecode",  "ignoring null param value index "+i);
									else
									{
										// Params are numbered from 1, so list index 0 maps to
										// paramVarName(1). Entries that are null, invalid or not
										// local are skipped one by one.
										String paramName = BundleVarStore.paramVarName(i+1);
										if (!TaskerVariables.matchesVarName(paramName))
											Logger.warning("BroadcastDecode", "param: "+paramName+": invalid variable name");
										else
										{
											if (!TaskerVariables.isLocalVarName(paramName))
												Logger.warning("BroadcastDecode", "param: "+paramName+": not a local variable name");
											else
												taskerVars.putString(paramName, value);
										}
									}
								}
							}
						}
	
						// named variables
						ArrayList<String> varNames = (ArrayList<String>)AppUtil.getTypedExtra("BroadcastDecode", extras, "varNames", ArrayList.class, false);
						if (varNames != null)
						{
							if (varNames.size() == 0)
								Logger.warning("BroadcastDecode", "ignoring empty names list");
							else
							{								
								// Values are read only when names are present. A size mismatch
								// drops every named variable but keeps the params.
								ArrayList<String> varValues = (ArrayList<String>)AppUtil.getTypedExtra("BroadcastDecode", extras, "varValues", ArrayList.class, true);
																	
								if (varValues != null)
								{
									if (varValues.size() != varNames.size())
										Logger.warning("BroadcastDecode", "ignoring inconsistent var names and values lists");
									else
									{
										// Named variables share the params bundle, so a name equal
										// to a param name overwrites that param.
										if (taskerVars == null)
											taskerVars = new Bundle();
										
										for (int i = 0; i < varNames.size(); i++)
										{
											String varName = varNames.get(i);
											String varValue = varValues.get(i);
											
											if (varName == null)
												Logger.warning("BroadcastDecode",  "ignoring null var name index "+i);
											else
											{
												if (varValue == null)
													Logger.warning("BroadcastDecode",  "ignoring null var value index "+i);
												else
													if (!TaskerVariables.matchesVarName(varName))
														Logger.warning("BroadcastDecode", "var: "+varName+": invalid name");
													else
													{
														if (!TaskerVariables.isLocalVarName(varName))
															Logger.warning("BroadcastDecode", "var: "+varName+": not a local variable name");
														else
															taskerVars.putString(varName, varValue);
													}
											}
										}
									}
								}
							}
						}
						
						ExecuteService.runTask(this, runTask, 2,
								-1, -1, null, taskerVars);
					}
				}
			}
		}
		else
			Logger.error("BroadcastDecode", "error no intent extras");
	}

	private void handleHeadsetState(Bundle extras,
			boolean swapArgs)
	{
		// A missing state defaults to -1, which is treated as plugged in. Only 0 means unplugged.
		int state = extras.getInt("state", -1);
		int mic = extras.getInt("microphone");
		
		Logger.debug("M", "HEADSET: state: "+state+" mic: "+mic);
		
		// Unplugging clears both states. Plugging in sets just one of them and leaves the other
		// unchanged.
		if (state == 0)
		{
			// no headset
			setBooleanState(3, false, swapArgs);
			setBooleanState(2, false, swapArgs);
		}
		else
		{
			if (mic == 1)
				setBooleanState(3, true, swapArgs);
			else
				setBooleanState(2, true, swapArgs);
		}
	}
	
	private void dispatchPluginEdit(String className, Bundle extras)
	{
		Logger.debug("M", "queryPluginsWithEditClass: "+className);
				
		// Condition codes are checked first, so a class registered as both a condition and an
		// event is handled as a condition.
		int conditionCode = PluginRegistry.getCodeForClass(EventKind.Condition, className);

		if (conditionCode == -1)
		{
			int eventCode = PluginRegistry.getCodeForClass(EventKind.Event, className);

			if (eventCode == -1)
				Logger.warning("M", "queryPluginsWithCode: class: "+className+": unknown class");
			else
				queryPluginsWithEventCode(eventCode, extras);					
		}
		else
			queryPluginsForState(conditionCode, extras);
	}

	private static void addPluginEntry(String className, Bundle extras, List eventInstanceList)
	{				
		// find class in list
		for (int i = 0; i < RedditNotifyPackages.classNames.length; i++)
		{
			// Only the first matching class index is used, and it is stored as int arg 0.
			if (className.equals(RedditNotifyPackages.classNames[i]))
			{
				EventInstance eventInstance = new EventInstance(447);
				
				eventInstance.setIntArg(0, i);
				
				String key = RedditNotifyPackages.intExtraKeys[i];
								
				// When the int extra is missing, arg 1 stays unset, but the event is still added.
				if (extras.containsKey(key))
					eventInstance.setIntArg(1, extras.getInt(key));
				else
					Logger.warning("M", className+": no extra: "+key);

				key = RedditNotifyPackages.listExtraKeys[i];
				// A null list key means this class has no list extra.
				if (key != null)
				{
					if (extras.containsKey(key))
					{
						ArrayList<String> subRedditList = extras.getStringArrayList(key);
						
						if (AppUtil.isNullOrEmpty((Collection)subRedditList))
							Logger.warning("M", className+": no extra "+key);
						else
						{
							// List entries are joined with newlines, for example ["a","b"] becomes
							// "a\nb".
							StringBuilder sb = new StringBuilder();						
							for (String subReddit : subRedditList)
							{
								if (sb.length() > 0)
									sb.append("\n");
								sb.append(subReddit);
							}
							eventInstance.setStringArg(2, sb.toString());
						}
					}
				}
				
				eventInstanceList.add(eventInstance);
				
				break;
			}
		}
	}

	private void setTaskState(String packageName,
			String className, boolean appWatch)
	{
		// remember the previous activity before switching to the new one
		synchronized (stateLock)
		{
			if (currentActivity == null)
				activeClassName = "";
			else
				activeClassName = currentActivity;
			
			// currentBssid holds the package name passed in by the previous call.
			activePackageName = currentBssid;
		}
		
		currentActivity = className;
		currentBssid = packageName;
		
		counter=0;
		appWatchActive = appWatch;
	}

	private static void addStringIndex(String value, String[] strings, int eventCode,
			List eventList)
	{
		// Only the first match adds an event. A value matching no entry adds nothing.
		for (int i = 0; i < strings.length; i++)
		{
			if (value.equals(strings[i]))
			{
				EventInstance eventInstance = new EventInstance(eventCode);
				eventInstance.setIntArg(0, i);
				eventList.add(eventInstance);					
				break;
			}
		}
	}

	private void stopUnusedProfiles(List profilesChanged, ContextStore links)
	{
		// find all active profiles
		List activeProfiles = new LinkedList();

		Iterator i = monitorRegistry.getProfileIds().iterator();

		while (i.hasNext())
		{
			int id = ((Integer)i.next()).intValue();

			ContextData p = this.monitorRegistry.getProfile(id);

			if (canActivate(p))			
				activeProfiles.add(p);
		}

		// changed profiles that are no longer active
		List profilesDeactive = new LinkedList();

		// Only profiles in profilesChanged are considered. Those no longer able to activate are
		// deactivated before their exit tasks run.
		for (int j = 0; j < profilesChanged.size(); j++)
		{
			ContextData cp = (ContextData)profilesChanged.get(j);

			if (!containsProfile(cp, activeProfiles))
			{
				cp.deactivate();
				profilesDeactive.add(cp);
			}
		}
		
		executeTasks(links, profilesDeactive, false, false);				
	}

	private void executeTaskList(List linkList, boolean modal, boolean showOutput)
	{
		// sort into execution order
		Collections.sort(linkList, new LinkOrderComparator());

		for (int i = 0; i < linkList.size(); i++)
		{
			BundleVarStore linkVars = (BundleVarStore)linkList.get(i);
			
			// Works on a copy so that stripping duplicate actions never changes the stored link
			// task.
			BundleVarStore temp = linkVars.copy();

			// if any tasks in remaining tasks are same optional action, remove current
			for (int j = temp.getActionCount()-1; j >= 0; j--)
			{
				final int code = temp.getAction(j).getCode();
				
				if (ActionSpecs.hasOptionalParams(code))
				{
					for (int k = i+1; k < linkList.size(); k++)
					{
						BundleVarStore laterLinkVars = (BundleVarStore)linkList.get(k);
						
						for (int l = 0; l < laterLinkVars.getActionCount(); l++)
						{
							if (laterLinkVars.getAction(l).getCode() == code)
							{
								temp.removeAction(j);
								// Forces the k loop to end as well; the break alone would only
								// leave the l loop, and the action at j must not be removed twice.
								k = linkList.size(); // stop scanning later tasks
								break;
							}
						}
					}
				}
			}

			// A task whose actions were all removed as duplicates is skipped entirely.
			if (temp.getActionCount() > 0)
			{
				if (showOutput)
				{
					// With showOutput, each action is logged, but only codes 547, 549, 888 and 890
					// are actually run.
					for (int j = 0; j < temp.getActionCount(); j++)
					{
						Action action = temp.getAction(j);
						Logger.debug("M", action.getDescription(getResources()));
						
						switch (action.getCode())
						{
						case 547:
							ExecuteService.runActionForTask(this, action.getTaskName(), action, false, null);
							break;
						case 549:
							TaskerVariables.clearVar(this, action.getArg(0).getValue());
							break;
						
						case 888:
						case 890:
							ExecuteService.runAction(this, action, false, null);
							break;
						}																				
					}
				}
				else
					ExecuteService.runTask(this, temp, 
							modal?1:0,
							-1, temp.getProfileId(), null, linkVars.hasVars() ? linkVars.getVars() : null);
			}
		}
	}

	private void handleChangedProfiles(Set profilesChanged, List links)
	{
		handleProfileChanges(profilesChanged, links, null);
	}

	private void handleProfileChanges(Set profilesChanged, List links, Bundle extras)
	{
		Logger.debug("M", "handleProfileChanges");
		
		long startTime = System.currentTimeMillis();

		// deactivate contexts whose monitors are not running
		if (flagsInitialized)
		{
			Iterator<Integer> i = profilesChanged.iterator();
			
			while (i.hasNext())
			{
				int id = i.next().intValue();
				
				ContextData p = monitorRegistry.getProfile(id);
				
				if (p.isEnabled())
				{
					for (int j = 0; j < p.getContextCount(); j++)
					{
						PluginEvent cee = p.getContext(j);
						
						int type = cee.getType();
						
						switch (type)
						{
						case 1:
							if (!monitorEnabled[4])
							{
								Logger.debug("M", "p: "+p.getId()+" set time inactive");
								cee.setActive(false);
							}
							break;
						
						case 2:
							if (!monitorEnabled[4])
							{
								Logger.debug("M", "p: "+p.getId()+" set day inactive");
								cee.setActive(false);
							}
							break;
	
						case 0:
							if (!monitorEnabled[5])
							{
								Logger.debug("M", "p: "+p.getId()+" set app inactive");
								cee.setActive(false);
							}
							break;
						
						case 3:
							ContextProfile cel = (ContextProfile)cee;
							boolean gpsActive = cel.usesGps() && monitorEnabled[1];
							boolean netActive = cel.usesNetwork() && monitorEnabled[2];
							// A location context stays active if either of its providers is both
							// used and monitored.
							if (!(netActive || gpsActive))
							{
								Logger.debug("M", "p: "+p.getId()+" set loc inactive gps false net: false");
								cee.setActive(false);
							}
							break;
	
						case 4:
						case 5:
						case 6:
							ActivationState ces = (ActivationState)cee;
							
							switch (ces.getCode())
							{
							case 170:
								if (!monitorEnabled[3])
								{
									Logger.debug("M", "p: "+p.getId()+" set wifi near inactive");
									cee.setActive(false);
								}
								break;
							case 4:
								if (!monitorEnabled[20])
								{
									Logger.debug("M", "p: "+p.getId()+" set bt near inactive");
									cee.setActive(false);
								}
								break;
							case 5:
								if (!monitorEnabled[6])
								{
									Logger.debug("M",  "p: "+p.getId()+" set cal inactive");
									cee.setActive(false);
								}
								break;
							case 107:
								if (!monitorEnabled[9])
								{
									Logger.debug("M", "p: "+p.getId()+" set missed call inactive");
									cee.setActive(false);
								}
								break;							
							case 7:
							case 145:
								if (!monitorEnabled[10])
								{
									Logger.debug("M", "p: "+p.getId()+" set cell near/ss inactive");
									cee.setActive(false);
								}
								break;							
							case 120:
								if (!monitorEnabled[0])
								{
									Logger.debug("M", "p: "+p.getId()+" set orientation inactive");
									cee.setActive(false);
								}
								break;
							case 125:
								if (!monitorEnabled[12])
								{
									Logger.debug("M", "p: "+p.getId()+" set prox inactive");
									cee.setActive(false);
								}
								break;
							case 103:
								if (!monitorEnabled[13])
								{
									Logger.debug("M", "p: "+p.getId()+" set light inactive");
									cee.setActive(false);
								}
								break;	
							case 180:
								if (!monitorEnabled[19])
								{
									Logger.debug("M", "p: "+p.getId()+" set temp inactive");
									cee.setActive(false);
								}
								break;
							case 185:
								if (!monitorEnabled[21])
								{
									Logger.debug("M", "p: "+p.getId()+" set humidity inactive");
									cee.setActive(false);
								}
								break;					
							case 106:
								if (!monitorEnabled[17])
								{
									Logger.debug("M", "p: "+p.getId()+" set magnet inactive");
									cee.setActive(false);
								}
								break;
							case 104:
								if (!monitorEnabled[16])
								{
									Logger.debug("M", "p: "+p.getId()+" set pressure inactive");
									cee.setActive(false);
								}
								break;
							case 147:
								if (!monitorEnabled[14])
								{
									Logger.debug("M", "p: "+p.getId()+" set unread message"
											+ "inactive");
									cee.setActive(false);
								}
								break;
								
							}
							break;
						}
					}
				}
			}
		}
		else
			Logger.debug("M", "deactiveUnmonitoredContexts: skip, flags not initialized");

		HashSet activatedProfiles = new HashSet();
		List deactivatedProfiles = new LinkedList();
		
		// Order matters. Deactivation fills activatedProfiles and deactivatedProfiles before those
		// sets are filtered, and the pending restore is built after activation.
		List deactivatedLinks = deactivateProfiles(monitorRegistry, trackedProfiles, activatedProfiles, false, deactivatedProfiles);
		List linkList = filterActiveStates(activatedProfiles);

		List activatedLinks = activateProfiles(profilesChanged, links, startTime);

		BundleVarStore restoreSetup = buildPendingCalls(false);
		if (restoreSetup != null)
		{
			Logger.debug("M", "RESTORE: "+restoreSetup.getDescription(resources));
			
			// The restore task is tied to a profile only when exactly one profile was deactivated
			// and that profile still exists and is active.
			if (deactivatedProfiles.size() == 1)
			{
				// deactivatedProfiles holds Integer ids, which are unboxed here.
				int primaryId = (Integer)deactivatedProfiles.get(0);
				
				if (monitorRegistry.hasProfile(primaryId) &&
						monitorRegistry.getProfile(primaryId).isActive())
					restoreSetup.setProfileId(primaryId);
			}

			linkList.add(restoreSetup);
		}
					
		boolean callbackEventTrace = (extras != null);
		
		for (int i = 0; i < deactivatedLinks.size(); i++)
		{
			BundleVarStore deact = (BundleVarStore)deactivatedLinks.get(i);
			if (callbackEventTrace)
				deact.setVars((Bundle)null);
			linkList.add(deact);				
		}

		for (int i = 0; i < activatedLinks.size(); i++)
		{
			BundleVarStore act = (BundleVarStore)activatedLinks.get(i);
			if (callbackEventTrace)
				// important: use a clone
				act.setVars((Bundle)extras.clone());
			linkList.add(act);
		}
				
		executeTaskList(linkList, false, false);
		
		buildNotification(false);
		refreshQueuedEvents();
		
		handleMonitorChanges(profilesChanged, links);
		
		recordProfilesActive();

		// Runs after execution. It removes this event's vars from the stored link tasks so that a
		// later run does not inherit them.
		if (callbackEventTrace)
		{
			for (Iterator iter = activatedLinks.iterator(); iter.hasNext(); )
				((BundleVarStore)iter.next()).setVars((Bundle)null);
			for (Iterator iter = deactivatedLinks.iterator(); iter.hasNext(); )
				((BundleVarStore)iter.next()).setVars((Bundle)null);
		}
		
		Logger.debug("M", "handleProfileChanges: done");
	}
}
