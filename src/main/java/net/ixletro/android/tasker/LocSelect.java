/*
 * Edits one location condition in an activity built from a layout. onCreate fills the fields from
 * the passed condition; with none, it starts with both providers checked. It also lists the other
 * conditions' names and descriptions. The fix button copies the newest last-known position into
 * the fields. accept checks the fields and returns a new condition with the same name, and cancel
 * returns RESULT_CANCELED.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The location picker, in its plain form without a map: latitude, longitude and radius typed in
 * or taken from the location providers' latest fix, the providers to use, and whether the profile
 * wants the device outside the circle. The other locations of the data are listed for reference.
 * In: "scntxt" (the location context's state), "olcntxt" (the other locations, as XML); out: "scntxt".
 */
public class LocSelect extends MyActivity {

    /** Extra, in and out: the location context's state. */
    static final String EXTRA_CONTEXT = "scntxt";
    /** Extra: the other location contexts, each as packed XML. */
    static final String EXTRA_OTHERS = "olcntxt";

    private EditText lat;
    private EditText lon;
    private EditText radius;
    private CheckBox gps;
    private CheckBox net;
    private CheckBox outside;
    /**
     * Taken from the incoming condition and written back unchanged; it stays null when no
     * condition was passed.
     */
    private String contextName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locselect);

        lat = (EditText) findViewById(R.id.loc_lat);
        lon = (EditText) findViewById(R.id.loc_lon);
        radius = (EditText) findViewById(R.id.loc_radius);
        gps = (CheckBox) findViewById(R.id.loc_gps);
        net = (CheckBox) findViewById(R.id.loc_net);
        outside = (CheckBox) findViewById(R.id.loc_outside);

        Bundle state = getIntent().getBundleExtra(EXTRA_CONTEXT);
        if (state != null) {
            ContextProfile start = new ContextProfile(new ElementState(state));
            contextName = start.getName();
            lat.setText(Double.toString(start.getLatitude()));
            lon.setText(Double.toString(start.getLongitude()));
            radius.setText(Integer.toString(start.getRadius()));
            gps.setChecked(start.usesGps());
            net.setChecked(start.usesNetwork());
            outside.setChecked(start.checksOutside());
        } else {
            // A new condition starts with both providers on and outside unchecked, leaving the
            // point and radius fields empty.
            gps.setChecked(true);
            net.setChecked(true);
        }

        TextView others = (TextView) findViewById(R.id.loc_others);
        ArrayList xml = getIntent().getStringArrayListExtra(EXTRA_OTHERS);
        // The reference text is hidden when there are no other conditions.
        if (xml == null || xml.isEmpty())
            others.setVisibility(View.GONE);
        else {
            StringBuilder sb = new StringBuilder(getString(R.string.locselect_others));
            // Each entry is parsed from XML. Unnamed entries show only their description.
            for (Object x : xml) {
                ContextProfile other = new ContextProfile(ElementState.fromXml((String) x));
                sb.append('\n');
                if (other.hasName())
                    sb.append(other.getName()).append(": ");
                sb.append(other.describe(getResources()));
            }
            others.setText(sb);
        }

        findViewById(R.id.loc_fix).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { useFix(); }
        });
        findViewById(R.id.button_accept).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { accept(); }
        });
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /** Takes the newest last-known fix of GPS and network; an empty radius gets the fix's accuracy. */
    private void useFix() {
        Location best = null;
        // Both providers are queried whichever boxes are checked.
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            Location l = ContextProfile.getLastLocation(this, provider);
            // The fix with the later getTime wins. On a tie the GPS fix is kept, because it is
            // checked first.
            if (l != null && (best == null || l.getTime() > best.getTime()))
                best = l;
        }
        if (best == null) {
            AppUtil.showError(this, R.string.locselect_no_fix);
            return;
        }
        lat.setText(Double.toString(best.getLatitude()));
        lon.setText(Double.toString(best.getLongitude()));
        // A radius that is already filled in is kept. An empty one takes the accuracy rounded up,
        // at least 1: 12.3 m gives 13 and 0.4 m gives 1.
        if (radius.getText().toString().trim().length() == 0 && best.hasAccuracy())
            radius.setText(Integer.toString(Math.max(1, (int) Math.ceil(best.getAccuracy()))));
    }

    /** Refuses a missing or out-of-range point, a radius under 1 metre, and no provider. */
    private void accept() {
        double la, lo;
        int r;
        try {
            la = Double.parseDouble(lat.getText().toString().trim());
            lo = Double.parseDouble(lon.getText().toString().trim());
        } catch (NumberFormatException e) {
            // NaN makes the range test below fail, since every comparison with NaN is false. A
            // non-number therefore gives the bad-point error.
            la = lo = Double.NaN;
        }
        // The bounds are inclusive, so a latitude of 90 and a longitude of -180 are accepted.
        if (!(la >= -90 && la <= 90 && lo >= -180 && lo <= 180)) {
            AppUtil.showError(this, R.string.locselect_bad_point);
            return;
        }
        try {
            r = Integer.parseInt(radius.getText().toString().trim());
        } catch (NumberFormatException e) {
            // An empty radius or a non-integer one such as 25.5 becomes 0 and is refused.
            r = 0;
        }
        if (r < 1) {
            AppUtil.showError(this, R.string.locselect_bad_radius);
            return;
        }
        if (!gps.isChecked() && !net.isChecked()) {
            AppUtil.showError(this, R.string.locselect_no_provider);
            return;
        }
        // A fresh condition is built instead of changing the incoming one, so only the values set
        // here and the name reach the result.
        ContextProfile condition = new ContextProfile();
        condition.setLocation(la, lo, r, gps.isChecked(), net.isChecked(), outside.isChecked());
        condition.setName(contextName);
        // The condition goes back under the same extra key it came in with, serialised with
        // version 0.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_CONTEXT, condition.serialize(0).toBundle()));
        finish();
    }
}
