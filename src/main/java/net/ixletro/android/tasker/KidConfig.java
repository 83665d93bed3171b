package net.ixletro.android.tasker;

import android.os.Bundle;

/**
 * The app export's configuration. In: "d" (the extracted data, Encoding.encode'd XML); out: "b" (the KidConfigAction's state).
 * Its screen comes with a later issue: opened now, it closes at once with RESULT_CANCELED, and
 * the caller goes on as after a cancel.
 */
public class KidConfig extends MyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
