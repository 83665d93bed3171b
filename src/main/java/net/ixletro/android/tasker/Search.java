package net.ixletro.android.tasker;

import android.os.Bundle;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the user's data; a picked result leaves the chain of found items (least specific last) in getResults.
 * Its screen comes with a later issue: opened now, it closes at once with RESULT_CANCELED, and
 * the caller goes on as after a cancel.
 */
public class Search extends MyActivity {

    /** The search screen shown last, until finishInstance. */
    private static Search instance;

    private final List<Object> results = new ArrayList<Object>();

    public static Search getInstance() {
        return instance;
    }

    /** Closes the search screen if one is open (the main screen is exiting). */
    public static void finishInstance(Context context) {
        if (instance != null && !instance.isFinishing())
            instance.finish();
        instance = null;
    }

    public final List<Object> getResults() {
        return results;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setResult(RESULT_CANCELED);
        finish();
    }
}
