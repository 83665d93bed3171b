package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.File;
import java.util.Set;

/**
 * A reference to an image: a file path (starting with "/") or the name of one of the app's
 * drawables. An empty reference means no image.
 */
public class ImageRef {

    private final String ref;

    public ImageRef() {
        this("");
    }

    public ImageRef(String ref) {
        this.ref = ref == null ? "" : ref;
    }

    public final boolean isEmpty() { return TextUtils.isEmpty(ref); }

    public final boolean isFile() { return ref.startsWith("/"); }

    /**
     * The reference as text: the file path or the drawable name.
     */
    public final String getName() { return ref; }

    @Override
    public final String toString() { return ref; }

    /**
     * Null when the reference is empty or names nothing that exists.
     */
    public final Drawable getDrawable(Context context) {
        if (isEmpty()) return null;
        if (isFile()) {
            return new File(ref).exists() ? Drawable.createFromPath(ref) : null;
        }
        int id = context.getResources().getIdentifier(ref, "drawable", context.getPackageName());
        return id == 0 ? null : context.getResources().getDrawable(id);
    }

    /**
     * Adds the file this refers to, if it is one, to the set of files the owner depends on.
     */
    public final void addReferences(Set set) {
        if (isFile()) set.add(ref);
    }
}
