package net.ixletro.android.tasker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The image actions: Load Image puts a bitmap in memory, the edits change it in place and Save
 * Image writes it out (format from the file's extension).
 */
final class ImageActions {

	private static final String TAG = "ImageActions";
	/** The image loaded by Load Image, null when none. */
	private static Bitmap image;

	private ImageActions() {}

	/** Runs the action: true done, false failed (reason logged); an exception fails it with its message. */
	static boolean run(ExecuteService service, Action action, Bundle vars) throws Exception {
		final int code = action.getCode();
		if (code == 188)
			return load(service, action, vars);
		Bitmap b;
		synchronized (ImageActions.class) {
			b = image;
		}
		if (b == null)
			return FileActions.fail("no image loaded");
		int w = b.getWidth(), h = b.getHeight();
		Matrix m = new Matrix();
		switch (code) {
		case 189: {
			int l = w * arg(service, 0, action, vars) / 100, r = w * arg(service, 1, action, vars) / 100;
			int t = h * arg(service, 2, action, vars) / 100, bo = h * arg(service, 3, action, vars) / 100;
			if (l + r >= w || t + bo >= h)
				return FileActions.fail("crop leaves nothing");
			return set(Bitmap.createBitmap(b, l, t, w - l - r, h - t - bo));
		}
		case 190:
			m.preScale(action.getIntArg(0).getValue() == 0 ? -1 : 1, action.getIntArg(0).getValue() == 0 ? 1 : -1);
			return set(Bitmap.createBitmap(b, 0, 0, w, h, m, true));
		case 191:
			m.postRotate((action.getIntArg(0).getValue() == 0 ? -1 : 1) * Float.parseFloat(ActionSpecs.rotationAngles[action.getIntArg(1).getValue()]));
			return set(Bitmap.createBitmap(b, 0, 0, w, h, m, true));
		case 193: {
			int nw = arg(service, 0, action, vars), nh = arg(service, 1, action, vars);
			if (nw <= 0 && nh <= 0)
				return FileActions.fail("no size given");
			return set(Bitmap.createScaledBitmap(b, nw > 0 ? nw : w * nh / h, nh > 0 ? nh : h * nw / w, true));
		}
		case 185:
			return set(filter(b, action.getIntArg(0).getValue(), arg(service, 1, action, vars)));
		case 187: {
			File f = FileActions.file(service, FileActions.arg(service, 0, action, vars));
			String name = f.getName().toLowerCase();
			Bitmap.CompressFormat format = name.endsWith(".png") ? Bitmap.CompressFormat.PNG
					: name.endsWith(".webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
			OutputStream out = new FileOutputStream(f);
			try {
				if (!b.compress(format, arg(service, 1, action, vars), out))
					return FileActions.fail("can't encode " + f);
			} finally {
				out.close();
			}
			if (action.getBoolArg(2).getValue())
				set(null);
			return true;
		}
		default:
			throw new IllegalArgumentException("not an image action: " + code);
		}
	}

	private static int arg(ExecuteService service, int i, Action action, Bundle vars) {
		return ExecuteService.getIntArgWithVariables(service, i, action, vars);
	}

	private static synchronized boolean set(Bitmap b) {
		image = b;
		return true;
	}

	/** The image in memory (for the actions that show or send it), null when none. */
	static synchronized Bitmap getImage() {
		return image;
	}

	/** A file is decoded at most Max Size pixels on its longer side, turned as its EXIF says when asked. */
	private static boolean load(ExecuteService service, Action action, Bundle vars) throws Exception {
		String ref = FileActions.arg(service, 0, action, vars);
		int max = arg(service, 1, action, vars);
		if (ref.startsWith(File.separator) || new File(ref).exists() || ref.indexOf('.') > 0) {
			File f = FileActions.file(service, ref);
			byte[] data = FileActions.read(f);
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, o);
			o.inJustDecodeBounds = false;
			while (max > 0 && Math.max(o.outWidth, o.outHeight) / (o.inSampleSize == 0 ? 1 : o.inSampleSize) > max)
				o.inSampleSize = o.inSampleSize == 0 ? 2 : o.inSampleSize * 2;
			Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, o);
			if (b == null)
				return FileActions.fail("can't decode " + f);
			if (action.getBoolArg(2).getValue()) {
				int turn = new ExifInterface(new java.io.ByteArrayInputStream(data)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				Matrix m = new Matrix();
				m.postRotate(turn == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : turn == ExifInterface.ORIENTATION_ROTATE_180 ? 180
						: turn == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
				b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
			}
			return set(b);
		}
		Drawable d = new ImageRef(ref).getDrawable(service);
		if (d == null)
			return FileActions.fail("no image " + ref);
		return set(BitmapUtils.render(service, d, Math.max(1, d.getIntrinsicWidth()), Math.max(1, d.getIntrinsicHeight()), ref));
	}

	/** Filters of argument 0: black and white (threshold), enhance blue/green/red (by value), greyscale, alpha (value). */
	private static Bitmap filter(Bitmap b, int mode, int value) {
		int w = b.getWidth(), h = b.getHeight();
		int[] px = new int[w * h];
		b.getPixels(px, 0, w, 0, 0, w, h);
		for (int i = 0; i < px.length; i++) {
			int c = px[i], a = Color.alpha(c), r = Color.red(c), g = Color.green(c), bl = Color.blue(c);
			int grey = (r * 30 + g * 59 + bl * 11) / 100;
			switch (mode) {
			case 0: px[i] = grey >= value ? Color.argb(a, 255, 255, 255) : Color.argb(a, 0, 0, 0); break;
			case 1: px[i] = Color.argb(a, r, g, Math.min(255, bl + value)); break;
			case 2: px[i] = Color.argb(a, r, Math.min(255, g + value), bl); break;
			case 3: px[i] = Color.argb(a, Math.min(255, r + value), g, bl); break;
			case 4: px[i] = Color.argb(a, grey, grey, grey); break;
			default: px[i] = Color.argb(value, r, g, bl);
			}
		}
		Bitmap out = b.copy(Bitmap.Config.ARGB_8888, true);
		out.setPixels(px, 0, w, 0, 0, w, h);
		return out;
	}
}
