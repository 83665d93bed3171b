package net.ixletro.android.tasker;

import android.os.Bundle;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The icon picker: a grid of the app's icons (its "icon_" drawables). A tap on one answers
 * RESULT_OK with "icon" (TaskerIcon.toString form); Back answers RESULT_CANCELED.
 */
public class ImageSelect extends MyActivity {

    /** Result extra: the icon picked, in TaskerIcon.toString form. */
    static final String EXTRA_ICON = "icon";

    /** The icon a result carries, null when none. */
    public static TaskerIcon getIcon(Intent result) {
        String icon = result == null ? null : result.getStringExtra(EXTRA_ICON);
        return icon == null ? null : TaskerIcon.fromString(icon);
    }

    /** The drawable ids of the app's icons, in name order. */
    static List<Integer> appIcons() {
        List<Integer> ids = new ArrayList<Integer>();
        for (Field f : R.drawable.class.getFields())
            if (f.getName().startsWith("icon_"))
                try {
                    ids.add(f.getInt(null));
                } catch (IllegalAccessException e) {
                    Logger.warn("ImageSelect", "icon " + f.getName() + ": " + e);
                }
        return ids;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        final List<Integer> icons = appIcons();
        final int size = ThemeUtils.dp(48);
        GridView grid = new GridView(this);
        grid.setColumnWidth(size);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setAdapter(new BaseAdapter() {
            public int getCount() { return icons.size(); }

            public Object getItem(int position) { return icons.get(position); }

            public long getItemId(int position) { return icons.get(position); }

            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView v = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(ImageSelect.this);
                v.setLayoutParams(new GridView.LayoutParams(size, size));
                v.setImageResource(icons.get(position));
                return v;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_ICON,
                        new TaskerIcon(getResources(), icons.get(position)).toString()));
                finish();
            }
        });
        setContentView(grid);
    }
}
