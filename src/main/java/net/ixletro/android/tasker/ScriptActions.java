/*
 * Runs shell, scripting-layer and JavaScript actions, dispatched on the action code in run. shell
 * starts sh or su, drains stdout and stderr on two pool threads and returns the three results as
 * strings, which run then stores into variables. The JavaScript path copies the task's locals into
 * engine bindings and runs the script on one executor thread under a timeout. It copies qualifying
 * bindings back into vars only when the run ends in time.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * The script actions: shell commands (Runtime.exec, through su for root), JavaScript (a JSR-223
 * engine; the task's local variables are script variables, and what the script leaves in
 * lower-case variables comes back as locals) and scripts of the scripting-layer app.
 */
final class ScriptActions {

	private static final String TAG = "ScriptActions";
	/** The scripting-layer app's intent for running a script in the background. */
	private static final String SL4A_RUN = "com.googlecode.android_scripting.action.LAUNCH_BACKGROUND_SCRIPT";
	private static final String SL4A_PATH = "com.googlecode.android_scripting.extra.SCRIPT_PATH";
	/** Functions the scripts can call: global, setGlobal and flash (through the Java object "tk") and exit. */
	private static final String JS_FUNCTIONS = "function global(n){return String(tk.global(n));}"
			+ "function setGlobal(n,v){tk.setGlobal(n,String(v));}"
			+ "function flash(t){tk.log(String(t));}"
			+ "function exit(){throw '__exit__';}";

	private ScriptActions() {}

	/** The functions scripts can call, one per line: the library file a script editor can include. */
	static String getLibraryTemplate() {
		// Puts each of the four functions on its own line by breaking at every closing brace that
		// is followed by another function.
		return JS_FUNCTIONS.replace("}function ", "}\nfunction ") + "\n";
	}

	/** Runs the action: true done, false failed (reason logged); an exception fails it with its message. */
	static boolean run(ExecuteService service, Action action, Bundle vars) throws Exception {
		switch (action.getCode()) {
		case 123: {
			// Argument 0 is the command, 1 the timeout in seconds and 2 the root flag; res holds
			// {output, errors, exit code}.
			String[] res = shell(FileActions.arg(service, 0, action, vars), action.getBoolArg(2).getValue(),
					ExecuteService.getIntArgWithVariables(service, 1, action, vars));
			// Arguments 3, 4 and 5 name the variables for output, errors and exit code; an empty
			// name leaves that result unstored.
			for (int i = 0; i < 3; i++) {
				String var = action.getStringArg(3 + i).getValue();
				if (var.length() > 0)
					FileActions.store(service, var, res[i], vars);
			}
			// Succeeds only on the text "0"; any other exit code fails the action, with the error
			// output in the message.
			return "0".equals(res[2]) || FileActions.fail("exit code " + res[2] + ": " + res[1]);
		}
		case 112: {
			// The script path goes through FileActions.file, and argument 2 travels as the
			// PARAMETERS extra; Android needs NEW_TASK when the starting context is not an
			// activity.
			Intent i = new Intent(SL4A_RUN).putExtra(SL4A_PATH, FileActions.file(service, FileActions.arg(service, 0, action, vars)).getPath())
					.putExtra("PARAMETERS", FileActions.arg(service, 2, action, vars)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				service.startActivity(i);
				return true;
			} catch (android.content.ActivityNotFoundException e) {
				// Continue Task After Error (1) lets the task go on
				return FileActions.fail("no scripting app to run " + action.getStringArg(0).getValue()) || action.getBoolArg(1).getValue();
			}
		}
		case 129:
		case 131:
			return javascript(service, action, vars);
		default:
			throw new IllegalArgumentException("not a script action: " + action.getCode());
		}
	}

	/**
	 * Runs a command with sh (or su when root) and gives {output, errors, exit code}, the outputs
	 * without their last newline. A timeout of 0 waits for the end; past a timeout the command is
	 * killed and a TimeoutException thrown.
	 */
	static String[] shell(String command, boolean root, int timeoutSeconds) throws Exception {
		final Process p = Runtime.getRuntime().exec(new String[] {root ? "su" : "sh", "-c", command});
		// Closing stdin at once makes a command that reads input see end of file instead of
		// waiting for it.
		p.getOutputStream().close();
		ExecutorService readers = Executors.newFixedThreadPool(2);
		try {
			// Both streams are drained at the same time, so a command that writes a lot to either
			// can't stall on a full pipe before it exits.
			Future out = readers.submit(reader(p.getInputStream()));
			Future err = readers.submit(reader(p.getErrorStream()));
			if (timeoutSeconds <= 0)
				p.waitFor();
			else if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
				p.destroy();
				throw new TimeoutException("timeout after " + timeoutSeconds + "s: " + command);
			}
			return new String[] {(String) out.get(), (String) err.get(), String.valueOf(p.exitValue())};
		} finally {
			readers.shutdownNow();
		}
	}

	/**
	 * Reads to end of stream as UTF-8 and drops only one trailing newline: "a\n\n" gives "a\n".
	 */
	private static Callable reader(final InputStream in) {
		return new Callable() {
			public Object call() throws Exception {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				FileActions.pipe(in, buf);
				String s = buf.toString("UTF-8");
				return s.endsWith("\n") ? s.substring(0, s.length() - 1) : s;
			}
		};
	}

	/** What a script reaches of the app through "tk". */
	public static final class ScriptHost {
		private final Context context;
		private final Bundle vars;

		ScriptHost(Context context, Bundle vars) {
			this.context = context;
			this.vars = vars;
		}

		/**
		 * Scripts pass names without the percent sign, which is added here; an unset variable
		 * reads as "", so the script never gets null.
		 */
		public String global(String name) {
			String v = TaskerVariables.getVarValueAny(context, "%" + name, vars);
			return v == null ? "" : v;
		}

		public void setGlobal(String name, String value) {
			TaskerVariables.storeVarLogged(context, "%" + name, value, true, null, TAG);
		}

		public void log(String text) {
			Logger.info(TAG, text);
		}
	}

	/** A script value as its Java value: engines may hand strings back in a wrapper with unwrap(). */
	private static Object unwrap(Object v) {
		try {
			// Strings and numbers pass unchanged; anything else is tried with a reflective
			// unwrap() call, and an object without one, such as a Boolean, comes back unchanged.
			return v == null || v instanceof CharSequence || v instanceof Number ? v : v.getClass().getMethod("unwrap").invoke(v);
		} catch (Exception e) {
			return v;
		}
	}

	/**
	 * JavaScript(let): libraries first, then the script, within the timeout (argument 3). Without
	 * Auto Exit (argument 2) it ends only when the script calls exit(): one that doesn't runs on
	 * to the timeout and fails.
	 */
	private static boolean javascript(final Context context, Action action, final Bundle vars) throws Exception {
		final String script = ScriptUtils.getScriptFromAction(context, action, vars);
		if (script == null)
			return FileActions.fail("no script: " + action.getStringArg(0).getValue());
		ScriptEngineManager manager = new ScriptEngineManager();
		// Prefers an engine registered as rhino and falls back to the generic javascript name.
		final ScriptEngine engine = manager.getEngineByName("rhino") != null ? manager.getEngineByName("rhino") : manager.getEngineByName("javascript");
		if (engine == null)
			return FileActions.fail("no JavaScript engine");
		final Bindings scope = engine.getBindings(ScriptContext.ENGINE_SCOPE);
		// Only String values whose keys are longer than one character are copied, and the first
		// character is dropped: %count becomes the script variable count.
		if (vars != null)
			for (String key : vars.keySet())
				if (vars.get(key) instanceof String && key.length() > 1)
					scope.put(key.substring(1), vars.getString(key));
		scope.put("tk", new ScriptHost(context, vars));
		final String libs = FileActions.arg(context, 1, action, vars);
		// A timeout of 0 or less is turned into Integer.MAX_VALUE seconds below, which in effect
		// means no limit.
		int timeout = ExecuteService.getIntArgWithVariables(context, 3, action, vars);
		final boolean autoExit = action.getBoolArg(2).getValue();
		ExecutorService runner = Executors.newSingleThreadExecutor();
		try {
			runner.submit(new Callable() {
				public Object call() throws Exception {
					engine.eval(JS_FUNCTIONS);
					// Argument 1 lists library files, one per line; blank lines are skipped, and
					// each file is read as UTF-8 and evaluated in order.
					for (String lib : libs.split("\n"))
						if (lib.trim().length() > 0)
							engine.eval(new String(FileActions.read(FileActions.file(context, lib.trim())), StandardCharsets.UTF_8));
					try {
						engine.eval(script);
					} catch (javax.script.ScriptException e) {
						// exit() throws the string __exit__, which the engine reports inside a
						// ScriptException message; this ends the run normally whatever Auto Exit
						// says.
						if (String.valueOf(e.getMessage()).contains("__exit__"))
							return null;
						throw e;
					}
					// The thread sleeps until get times out and shutdownNow interrupts it, so the
					// run then fails as a timeout.
					if (!autoExit)
						Thread.sleep(Long.MAX_VALUE);
					return null;
				}
			}).get(timeout > 0 ? timeout : Integer.MAX_VALUE, TimeUnit.SECONDS);
		} catch (java.util.concurrent.ExecutionException e) {
			// A failure inside the script is rethrown as its own exception, so run reports that
			// message.
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		} catch (TimeoutException e) {
			return FileActions.fail("script still running after " + timeout + "s");
		} finally {
			runner.shutdownNow();
		}
		// Only a run that ended within the timeout gets here, and copying back needs a vars bundle
		// to write into.
		if (vars != null)
			for (String name : scope.keySet()) {
				Object v = unwrap(scope.get(name));
				// Functions and tk are skipped, as are names that are not local once % is added
				// back; whole finite doubles lose their fraction, so 3.0 is stored as "3" and 2.5
				// as "2.5", and infinity is excluded because rint leaves it unchanged.
				if ((v instanceof CharSequence || v instanceof Number || v instanceof Boolean) && TaskerVariables.isLocalVarName("%" + name))
					BundleVarStore.putVar(vars, "%" + name, v instanceof Double && (Double) v == Math.rint((Double) v) && !Double.isInfinite((Double) v)
							? String.valueOf(((Double) v).longValue()) : v.toString());
			}
		return true;
	}
}
