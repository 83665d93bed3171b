package net.ixletro.android.tasker;

import android.os.Bundle;

/**
 * Creates the key store that signs exported apps.
 * Its screen comes with a later issue: opened now, it closes at once with RESULT_CANCELED, and
 * the caller goes on as after a cancel.
 */
public class CreateKeyStore extends MyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
