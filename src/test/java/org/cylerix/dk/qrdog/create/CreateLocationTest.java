package org.cylerix.dk.qrdog.create;

import static org.cylerix.dk.qrdog.create.CreateTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 15: a location from the device's fix, typed in or tapped on the map becomes a geo code. */
@RunWith(RobolectricTestRunner.class)
public class CreateLocationTest {

    @Test
    public void fixTypedOrTappedCoordinatesBecomeAGeoCode() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = startOnCreateTab();
        clickRow(activity, activity.getString(R.string.location));
        View form = activity.getSupportFragmentManager().findFragmentByTag("CreateMapFragment").getView();
        EditText latitude = form.findViewById(R.id.fragment_create_map_et_latitude);
        EditText longitude = form.findViewById(R.id.fragment_create_map_et_longitude);

        shadowOf(locations).simulateLocation(fix(55.6761, 12.5684));
        ShadowLooper.idleMainLooper();
        assertEquals("55.67610", latitude.getText().toString());
        assertEquals("12.56840", longitude.getText().toString());

        // typed: what can't become a coordinate is refused and the field keeps its text; a number
        // typed into the cleared field before its reset to 0 is due stays
        latitude.setText("");
        latitude.setText("-33.8");
        latitude.getText().append("x");
        longitude.setText("151.2");
        ((EditText) form.findViewById(R.id.fragment_create_map_et_name)).setText("Opera House");
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("-33.8", latitude.getText().toString());
        // leaving and returning does not let a new fix overwrite the typed place
        androidx.fragment.app.Fragment mapScreen = activity.getSupportFragmentManager().findFragmentByTag("CreateMapFragment");
        mapScreen.onPause();
        mapScreen.onResume();
        shadowOf(locations).simulateLocation(fix(40.0, 10.0));
        ShadowLooper.idleMainLooper();
        assertEquals("-33.8", latitude.getText().toString());

        // a tap on the map centre takes the camera's place, where the fix put it
        View map = activity.getSupportFragmentManager().findFragmentByTag("CreateMapFragment")
                .getChildFragmentManager().findFragmentById(R.id.fragment_create_map_map).getView();
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        assertEquals("55.67610", latitude.getText().toString());
        assertEquals("12.56840", longitude.getText().toString());
        form.findViewById(R.id.fragment_create_map_but_preview).performClick();
        assertEquals("http://maps.google.com/maps?f=q&q=55.67610%2C12.56840+%28Opera+House%29", shownResult(activity).urls.get(0));
    }

    /** A GPS fix at this moment. */
    private static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }
}
