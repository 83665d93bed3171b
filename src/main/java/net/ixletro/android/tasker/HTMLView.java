/*
 * Shows an app help or information page in a WebView. Confirm and InformWithAccept add a row of
 * buttons under it. The page stays until a button or Back ends it. show starts the activity with
 * or without a result, onCreate builds the layout and preset result, and onClick turns the button
 * tapped into the result.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Shows one of the app's help and information pages: a page name is read from the app's assets,
 * anything with a scheme (http:, file:) is loaded as it is. Confirm mode asks to accept the page
 * (RESULT_OK) or decline it (RESULT_CANCELED, also on Back); InformWithAccept has one accept
 * button; Inform only shows the page.
 */
public class HTMLView extends MyActivity implements View.OnClickListener {

    static final String EXTRA_PAGE = "page";
    static final String EXTRA_MODE = "mode";

    /**
     * Both are null in Inform mode; decline is also null in InformWithAccept.
     */
    private Button accept, decline;

    /** Opens the page; requestCode -1 needs no result. */
    public static void show(Activity activity, String page, int requestCode, HtmlMode mode) {
        Intent intent = new Intent(activity, HTMLView.class);
        intent.putExtra(EXTRA_PAGE, page);
        intent.putExtra(EXTRA_MODE, mode.toString());
        if (requestCode == -1)
            activity.startActivity(intent);
        else
            activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String page = getIntent().getStringExtra(EXTRA_PAGE);
        String modeName = getIntent().getStringExtra(EXTRA_MODE);
        // A mode name that is no HtmlMode makes valueOf throw IllegalArgumentException.
        HtmlMode mode = modeName == null ? HtmlMode.Inform : HtmlMode.valueOf(modeName);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        WebView web = new WebView(this);
        // Height 0 with weight 1 lets the page take all space above the buttons.
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        if (mode != HtmlMode.Inform) {
            LinearLayout buttons = new LinearLayout(this);
            accept = new Button(this);
            accept.setText(R.string.accept);
            accept.setOnClickListener(this);
            buttons.addView(accept, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            if (mode == HtmlMode.Confirm) {
                decline = new Button(this);
                decline.setText(R.string.decline);
                decline.setOnClickListener(this);
                buttons.addView(decline, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            }
            root.addView(buttons);
        }
        setContentView(root);
        // Leaving by Back declines a page that must be confirmed.
        setResult(mode == HtmlMode.Confirm ? RESULT_CANCELED : RESULT_OK);
        // With no page the view stays blank.
        if (page != null)
            web.loadUrl(page.contains(":") ? page : "file:///android_asset/" + page);
    }

    @Override
    public void onClick(View v) {
        // Any view other than accept, which can only be decline, cancels.
        setResult(v == accept ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
