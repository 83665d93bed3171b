/*
 * Runs the file-related actions, dispatching on the action code. Arguments are read with variables
 * replaced, and paths are resolved against external storage. Most actions either work through
 * java.io or, when their root flag is set, pass a quoted shell command to su. Failures come back
 * as false through fail, which logs the reason and keeps it per thread. The stream, copy, delete
 * and zip helpers are also used by other action classes.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The file actions: ExecuteService hands each one here with the task's local variables. Relative
 * paths are under external storage; "Use Root" runs the same job as a shell command through su.
 * The path and stream helpers here are shared by the other action classes.
 */
final class FileActions {

	private static final String TAG = "FileActions";

	private FileActions() {}

	/** Runs the action: true done, false failed (reason logged); an exception fails it with its message. */
	static boolean run(ExecuteService service, Action action, Bundle vars) throws Exception {
		final int code = action.getCode();
		switch (code) {
		case 900: {
			// the app's file browser, listing the files that Match (1), hidden ones only when asked (2)
			File dir = file(service, arg(service, 0, action, vars));
			// Returns true as soon as the browser activity is started; it does not wait for the
			// user to choose a file.
			service.startActivity(FileSelect.makeIntent(null, dir.getPath(), FileSelectMode.File, null, false, false)
					.putExtra(FileSelect.EXTRA_MATCH, arg(service, 1, action, vars)).putExtra(FileSelect.EXTRA_HIDDEN, action.getBoolArg(2).getValue())
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
		}
		case 412: {
			// Lists a directory into an array variable. An empty Match pattern accepts every name.
			File dir = file(service, arg(service, 0, action, vars));
			String match = arg(service, 1, action, vars);
			boolean hidden = action.getBoolArg(2).getValue();
			List names = new ArrayList();
			if (action.getBoolArg(3).getValue()) {
				// With root, names come from ls in the order ls gives them. The -a flag also
				// prints "." and "..", which are dropped below.
				String[] res = ScriptActions.shell("ls " + (hidden ? "-a " : "") + quote(dir.getPath()), true, 0);
				if (!"0".equals(res[2]))
					return fail("ls " + dir + ": " + res[1]);
				for (String n : res[0].split("\n"))
					if (n.length() > 0 && !n.equals(".") && !n.equals("..") && (match.length() == 0 || GlobMatcher.matches(match, n)))
						names.add(new File(dir, n).getPath());
			} else {
				// listFiles gives null for a missing or unreadable directory. The sort orders the
				// result by path.
				File[] files = dir.listFiles();
				if (files == null)
					return fail("can't list " + dir);
				Arrays.sort(files);
				for (File f : files)
					if ((hidden || !f.getName().startsWith(".")) && (match.length() == 0 || GlobMatcher.matches(match, f.getName())))
						names.add(f.getPath());
			}
			String var = action.getStringArg(4).getValue();
			// Variables matching the array name followed by * are cleared before the new array is
			// stored.
			TaskerVariables.clearVars(service, var + "*", true, false, true, vars);
			TaskerVariables.storeArray(service, var, names, vars);
			return true;
		}
		case 409: {
			File dir = file(service, arg(service, 0, action, vars));
			if (action.getBoolArg(2).getValue())
				return root("mkdir " + (action.getBoolArg(1).getValue() ? "-p " : "") + quote(dir.getPath()));
			// Argument 1 chooses mkdirs, which also creates missing parents, over mkdir. Either
			// call returns false when the directory already exists, so the action then fails.
			return (action.getBoolArg(1).getValue() ? dir.mkdirs() : dir.mkdir()) || fail("can't create " + dir);
		}
		case 408: {
			File dir = file(service, arg(service, 0, action, vars));
			boolean recurse = action.getBoolArg(1).getValue();
			if (action.getBoolArg(2).getValue())
				return root((recurse ? "rm -r " : "rmdir ") + quote(dir.getPath()));
			if (!dir.isDirectory())
				return fail("not a directory: " + dir);
			// Without recursion, File.delete refuses a directory that still has entries, so only
			// an empty directory can be removed.
			return (recurse ? delete(dir) : dir.delete()) || fail("can't delete " + dir);
		}
		case 400:
		case 404:
		case 405: {
			File from = file(service, arg(service, 0, action, vars));
			File to = file(service, arg(service, 1, action, vars));
			// The root path skips every check below and relies on the shell command alone. Code
			// 400 becomes mv, 404 becomes cp and 405 becomes cp -r.
			if (action.getBoolArg(2).getValue())
				return root((code == 400 ? "mv " : code == 404 ? "cp " : "cp -r ") + quote(from.getPath()) + " " + quote(to.getPath()));
			if (!from.exists())
				return fail("no such file: " + from);
			// When the target is an existing directory, the source keeps its name inside it; for
			// example, moving a.txt to Download gives Download/a.txt.
			if (to.isDirectory())
				to = new File(to, from.getName());
			if (code == 400)
				return from.renameTo(to) || (copy(from, to) && delete(from)) || fail("can't move " + from + " to " + to);
			if (code == 404 && from.isDirectory())
				return fail("not a file: " + from);
			return copy(from, to);
		}
		case 406: {
			File f = file(service, arg(service, 0, action, vars));
			if (action.getBoolArg(2).getValue())
				return root("rm " + quote(f.getPath()));
			if (!f.isFile())
				return fail("not a file: " + f);
			int times = ExecuteService.getIntArgWithVariables(service, 1, action, vars);
			SecureRandom random = new SecureRandom();
			for (int t = 0; t < times; t++) {
				// Each pass overwrites the whole file with fresh random bytes of its current
				// length before the delete. A count of 0 or less just deletes the file.
				byte[] noise = new byte[(int) f.length()];
				random.nextBytes(noise);
				write(f, noise, false);
			}
			return f.delete() || fail("can't delete " + f);
		}
		case 102: {
			File f = file(service, arg(service, 0, action, vars));
			String mime = arg(service, 1, action, vars);
			if (mime.length() == 0)
				mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(f).toString()));
			return startView(service, Uri.fromFile(f), mime == null ? "*/*" : mime);
		}
		case 417:
			// Reads the whole file as UTF-8 text into the variable named by argument 1.
			return store(service, action.getStringArg(1).getValue(), new String(read(file(service, arg(service, 0, action, vars))), StandardCharsets.UTF_8), vars);
		case 776:
			// NO_WRAP keeps the whole Base64 text on one line.
			return store(service, action.getStringArg(1).getValue(), Base64.encodeToString(read(file(service, arg(service, 0, action, vars))), Base64.NO_WRAP), vars);
		case 775: {
			String value = TaskerVariables.getVarValueAny(service, action.getStringArg(0).getValue(), vars);
			// An unset variable decodes as an empty string, so the target file is truncated to
			// zero bytes.
			write(file(service, arg(service, 1, action, vars)), Base64.decode(value == null ? "" : value, Base64.DEFAULT), false);
			return true;
		}
		case 415:
		case 416: {
			String text = new String(read(file(service, arg(service, 0, action, vars))), StandardCharsets.UTF_8);
			int n = Integer.parseInt(arg(service, 1, action, vars).trim());
			// Lines are split with limit -1, so a trailing newline leaves an empty last part.
			// Paragraphs are separated by two or more line breaks after trimming. For example,
			// "a\nb\n" gives ["a","b",""], and "a\n\nb" gives ["a","b"].
			String[] parts = code == 415 ? text.split("\r?\n", -1) : text.trim().split("(\r?\n){2,}");
			if (n < 1 || n > parts.length || (code == 415 && n == parts.length && parts[n - 1].length() == 0))
				return fail("no " + (code == 415 ? "line " : "paragraph ") + n + " in " + action.getStringArg(0).getValue());
			return store(service, action.getStringArg(2).getValue(), parts[n - 1], vars);
		}
		case 410: {
			// Argument 3 adds a newline, and argument 2 appends instead of overwriting.
			String text = arg(service, 1, action, vars) + (action.getBoolArg(3).getValue() ? "\n" : "");
			write(file(service, arg(service, 0, action, vars)), text.getBytes(StandardCharsets.UTF_8), action.getBoolArg(2).getValue());
			return true;
		}
		case 420: {
			File f = file(service, arg(service, 0, action, vars));
			if (!f.exists())
				return fail("no such file: " + f);
			// The archive is written beside the source, named as the source with ".zip" added.
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f.getPath() + ".zip"));
			try {
				// The level comes from argument 2. ZipOutputStream rejects values outside -1 to 9
				// with an exception, which fails the action.
				zip.setLevel(ExecuteService.getIntArgWithVariables(service, 2, action, vars));
				zip(zip, f, f.getName());
			} finally {
				zip.close();
			}
			// Argument 1 deletes the source only after the archive has been closed.
			return !action.getBoolArg(1).getValue() || delete(f) || fail("can't delete " + f);
		}
		case 422: {
			File f = file(service, arg(service, 0, action, vars));
			// Entries are extracted into the directory that holds the archive.
			File dir = f.getParentFile();
			ZipInputStream zip = new ZipInputStream(new FileInputStream(f));
			try {
				for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
					File out = new File(dir, e.getName());
					// An entry whose canonical path falls outside that directory, for example
					// "../x", stops the extraction with a failure. Entries extracted before it
					// stay on disk.
					if (!out.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
						return fail("entry outside the directory: " + e.getName());
					if (e.isDirectory())
						out.mkdirs();
					else {
						out.getParentFile().mkdirs();
						OutputStream os = new FileOutputStream(out);
						try {
							pipe(zip, os);
						} finally {
							os.close();
						}
					}
				}
			} finally {
				zip.close();
			}
			return !action.getBoolArg(1).getValue() || f.delete() || fail("can't delete " + f);
		}
		case 124: {
			String[] mounts = {"/system"};
			String mode = action.getBoolArg(1).getValue() ? "rw" : "ro";
			// Argument 0 indexes the mount points, and argument 1 chooses a read-write or
			// read-only remount.
			return root("mount -o remount," + mode + " " + mounts[action.getIntArg(0).getValue()]);
		}
		default:
			throw new IllegalArgumentException("not a file action: " + code);
		}
	}

	/** Text argument i with variables replaced. */
	static String arg(Context context, int i, Action action, Bundle vars) {
		String s = ExecuteService.getArgWithVariables(context, i, action, vars);
		// Null becomes an empty string, so callers can call length() and other methods without a
		// null check.
		return s == null ? "" : s;
	}

	/** A path as the user gives it: absolute, or relative to external storage. */
	static File file(Context context, String path) {
		File ext = AppUtil.getExternalStorageDir();
		// A path starting with the separator is used as it is. Any other path goes under external
		// storage; for example, "Tasker/a.txt" becomes <storage>/Tasker/a.txt. When no storage
		// directory is available, the path stays relative to the process's working directory.
		return path.startsWith(File.separator) || ext == null ? new File(path) : new File(ext, path);
	}

	/** Stores value in the variable named (a local one in vars); names are taken as written, not replaced. */
	static boolean store(Context context, String name, String value, Bundle vars) {
		TaskerVariables.storeVarLogged(context, name, value, true, vars, TAG);
		return true;
	}

	/** Why the last action on this thread failed through fail, for the run log. */
	static final ThreadLocal<String> failReason = new ThreadLocal<String>();

	/** Logs why an action failed, keeps the reason for the run log and gives false. */
	static boolean fail(String reason) {
		Logger.warn(TAG, reason);
		failReason.set(reason);
		// Always returns false, so it can end an "ok || fail(...)" chain and run only when ok is
		// false.
		return false;
	}

	/**
	 * The whole file is loaded into memory.
	 */
	static byte[] read(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			pipe(in, out);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	static void write(File f, byte[] data, boolean append) throws IOException {
		OutputStream out = new FileOutputStream(f, append);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * Copies until end of stream and closes neither stream; the caller owns both.
	 */
	static void pipe(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1;)
			out.write(buf, 0, n);
	}

	/** Copies a file or a directory tree. */
	static boolean copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			// A destination that is already a directory is reused, so copying merges into its
			// existing contents.
			if (!to.isDirectory() && !to.mkdirs())
				return fail("can't create " + to);
			for (File f : from.listFiles())
				if (!copy(f, new File(to, f.getName())))
					return false;
			return true;
		}
		// A file's content is read fully into memory and then written, replacing any existing
		// target.
		write(to, read(from), false);
		return true;
	}

	/** Deletes a file or a directory tree. */
	static boolean delete(File f) {
		// listFiles returns null for a plain file, so the recursion stops there. A child that
		// fails to delete leaves its parent non-empty, and the final delete then returns false.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		return f.delete();
	}

	private static void zip(ZipOutputStream zip, File f, String name) throws IOException {
		if (f.isDirectory()) {
			// Directory entries end in "/". Children are named by their path under the top name;
			// for example, docs/a.txt becomes the entries "docs/" and "docs/a.txt".
			zip.putNextEntry(new ZipEntry(name + "/"));
			zip.closeEntry();
			for (File c : f.listFiles())
				zip(zip, c, name + "/" + c.getName());
			return;
		}
		zip.putNextEntry(new ZipEntry(name));
		zip.write(read(f));
		zip.closeEntry();
	}

	private static String quote(String s) {
		// Wraps the string in single quotes, so spaces and shell characters stay literal. Each
		// embedded quote closes the quoted part, adds an escaped quote and reopens it; for
		// example, it's becomes 'it'\''s'.
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/** Runs a file command as root: true when su ran it with exit code 0. */
	private static boolean root(String command) throws Exception {
		String[] res = ScriptActions.shell(command, true, 0);
		// Index 2 of the shell result is the exit code as text, and index 1 is added to the
		// failure reason.
		return "0".equals(res[2]) || fail("su " + command + ": " + res[2] + " " + res[1]);
	}

	/** Starts a view activity for the data; false when nothing handles it. */
	static boolean startView(Context context, Uri uri, String mime) {
		Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(i);
			return true;
		} catch (android.content.ActivityNotFoundException e) {
			// Returns false, not an exception, when no installed app can view this URI and type.
			return fail("no activity for " + uri + " (" + mime + ")");
		}
	}
}
