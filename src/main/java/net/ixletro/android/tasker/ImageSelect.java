package net.ixletro.android.tasker;

import android.os.Bundle;
import android.content.Intent;

/**
 * The icon picker. Out: "icon" (TaskerIcon.toString form).
 * Its screen comes with a later issue: opened now, it closes at once with RESULT_CANCELED, and
 * the caller goes on as after a cancel.
 */
public class ImageSelect extends MyActivity {

    /** Result extra: the icon picked, in TaskerIcon.toString form. */
    static final String EXTRA_ICON = "icon";

    /** The icon a result carries, null when none. */
    public static TaskerIcon getIcon(Intent result) {
        String icon = result == null ? null : result.getStringExtra(EXTRA_ICON);
        return icon == null ? null : TaskerIcon.fromString(icon);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
