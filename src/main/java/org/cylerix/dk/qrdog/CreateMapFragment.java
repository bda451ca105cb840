/*
 * Lets the user pick a point for a map code. A name field, two coordinate fields and a draggable
 * marker on a Google map are kept in step, and the preview button turns them into a maps query URL
 * that CodeParser parses before CaptureResultFragment shows it. createContentView wires up the
 * fields and looks up the map fragment, polling until it exists. getMapAsync then calls
 * onMapReady, which adds the marker and asks for a location fix. isDragging keeps the text
 * watchers from moving the marker during a drag, and pendingLocation holds a fix that arrives
 * before the map does.
 */
package org.cylerix.dk.qrdog;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.craft.CodeParser;
import org.cylerix.dk.qrdog.craft.QrDogCommons;
import org.cylerix.dk.qrdog.data.CodeParserResultData;
import org.cylerix.dk.qrdog.shared.Defaults;
import org.cylerix.dk.qrdog.shared.DelayedHandler;
import org.cylerix.dk.qrdog.shared.PartialRegexInputFilter;
import org.cylerix.dk.qrdog.shared.PositionProvider;

/**
 * getMapAsync hands the map back to onMapReady through the OnMapReadyCallback interface, so every
 * map-dependent step starts from there.
 */
public class CreateMapFragment extends BaseDialogFragment implements OnMapReadyCallback {

    private SupportMapFragment mapFragment = null;
    private GoogleMap googleMap;
    private Marker marker;
    private Button previewButton;
    private EditText nameEditText;
    private EditText latitudeEditText;
    private EditText longitudeEditText;
    View rootView;
    /**
     * Accepts one or more digits, dots, commas and minus signs, so text can pass the filter and
     * still fail Double.valueOf, for example "12,5" or a lone "-"; the text watchers handle that
     * case.
     */
    static String coordinatePattern="^[0-9.,-]+$";
    private PositionProvider positionProvider;
    private DelayedHandler delayedHandler;
    /**
     * True only between onMarkerDragStart and onMarkerDragEnd; while it is set, both text watchers
     * return early, so text written from the marker does not feed back into setPosition.
     */
    private boolean isDragging = false;
    /**
     * Set when a location fix arrives before onMapReady, which applies it once and clears it.
     */
    private Location pendingLocation = null;

    public static CreateMapFragment newInstance() {
        CreateMapFragment createMapFragment = new CreateMapFragment();

        // The bundle is empty, but setting it means getArguments returns a Bundle rather than
        // null.
        Bundle args = new Bundle();
        createMapFragment.setArguments(args);
        return createMapFragment;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.draggable(true);
        markerOptions.position(new LatLng(0, 0));
        // The marker starts at 0,0 and must exist before the text watchers can move it; until then
        // they skip all marker updates.
        marker = this.googleMap.addMarker(markerOptions);
        // For a fix that came before the map, setting the fields fires the watchers, which now
        // move the existing marker; this text is the plain double string, not five decimals.
        if (pendingLocation != null) {
            latitudeEditText.setText(String.valueOf(pendingLocation.getLatitude()));
            longitudeEditText.setText(String.valueOf(pendingLocation.getLongitude()));
            final CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(pendingLocation.getLatitude(), pendingLocation.getLongitude()));
            final CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
            this.googleMap.moveCamera(center);
            this.googleMap.animateCamera(zoom);
            marker.setPosition(new LatLng(pendingLocation.getLatitude(), pendingLocation.getLongitude()));
            if (positionProvider != null)
                positionProvider.stop();
            pendingLocation = null;
        }
        this.googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
                isDragging = true;
            }

            @Override
            public void onMarkerDrag(Marker marker) {
                // Drag updates use five decimal places with a dot, as Double.valueOf reads them,
                // matching map taps and location fixes.
                longitudeEditText.setText(String.format(Locale.US, "%.5f", marker.getPosition().longitude));
                latitudeEditText.setText(String.format(Locale.US, "%.5f", marker.getPosition().latitude));
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // The final position is written before isDragging is cleared, so the watchers
                // still skip it and the marker keeps its exact dragged position instead of the
                // rounded text.
                longitudeEditText.setText(String.format(Locale.US, "%.5f", marker.getPosition().longitude));
                latitudeEditText.setText(String.format(Locale.US, "%.5f", marker.getPosition().latitude));
                isDragging = false;
            }
        });
        this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // isDragging is false here, so each setText fires its watcher: the longitude write
                // moves the marker's longitude, then the latitude write moves its latitude, e.g. a
                // tap at 55.676098 leaves the marker at 55.67610.
                longitudeEditText.setText(String.format(Locale.US, "%.5f", latLng.longitude));
                latitudeEditText.setText(String.format(Locale.US, "%.5f", latLng.latitude));
            }
        });
        // Shows the world view centred on 0,0 at zoom level 1.
        final CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 1);
        this.googleMap.moveCamera(center);

        boolean permissionNotGranted = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;

        if (permissionNotGranted) {
            if (permissionNotGranted) {
                // Permission is requested, with request code 1, only when no rationale is due;
                // when one is due, neither a request nor requestLocation happens here.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            1);
                }
            }
        }
        else
            requestLocation();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // positionProvider is null until requestLocation has run and again after a fix, hence the
        // checks here and in onPause and onResume.
        if (positionProvider != null)
            positionProvider.stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map fragment is removed with this view, from the manager it was looked up in (the
        // parent's on tablets); it stays referenced until found again.
        if (this.mapFragment != null) {
            FragmentTransaction ft = (Defaults.getInstance().isTablet() ? getFragmentManager() : getChildFragmentManager()).beginTransaction();
            ft.remove(this.mapFragment);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Repeats the removal from onDestroyView; commitAllowingStateLoss does not throw when the
        // state is already saved, where commit would.
        if (this.mapFragment != null) {
            FragmentTransaction ft = (Defaults.getInstance().isTablet() ? getFragmentManager() : getChildFragmentManager()).beginTransaction();
            ft.remove(this.mapFragment);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (positionProvider != null)
            positionProvider.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (positionProvider != null)
            positionProvider.start();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_create_map, container, false);
        nameEditText = (EditText)rootView.findViewById(R.id.fragment_create_map_et_name);
        latitudeEditText = (EditText)rootView.findViewById(R.id.fragment_create_map_et_latitude);
        // Both coordinate fields get the same filter; this watcher parses the text on each change
        // and replaces only the marker's latitude, keeping its longitude.
        latitudeEditText.setFilters(new InputFilter[]{new PartialRegexInputFilter(coordinatePattern, false)});
        latitudeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Text written during a drag is skipped, so the marker keeps its dragged position.
                if (isDragging)
                    return;

                // value stays 0.0 when parsing fails, so text such as "-" moves the marker to
                // latitude 0 while the field keeps the text.
                double value = 0.0;
                boolean isError = false;

                try {
                    value = Double.valueOf(editable.toString());
                } catch (Exception e) {

                    isError = true;
                }

                // The marker is null until onMapReady; text typed before then is not checked,
                // because the reset is scheduled only inside this branch.
                if (marker != null) {
                    double longitude = marker.getPosition().longitude;
                    marker.setPosition(new LatLng(value, longitude));
                    // After the delay passed to reschedule, the field is re-read on the UI thread
                    // and set to "0" if it is still unparseable; that setText fires this watcher
                    // again, which parses 0 cleanly.
                    if (isError) {
                        new DelayedHandler(new Runnable() {
                            @Override
                            public void run() {
                                Defaults.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A number typed within the delay stays.
                                        try {
                                            Double.valueOf(latitudeEditText.getText().toString());
                                        } catch (Exception e) {
                                            latitudeEditText.setText("0");
                                        }
                                    }
                                });
                            }
                        }).reschedule(100);

                    }
                }
            }
        });
        longitudeEditText = (EditText)rootView.findViewById(R.id.fragment_create_map_et_longitude);
        longitudeEditText.setFilters(new InputFilter[]{new PartialRegexInputFilter(coordinatePattern, false)});
        // Mirrors the latitude watcher with the axes swapped: the parsed value replaces the
        // marker's longitude and its latitude is kept, with the same reset to "0" for unparseable
        // text.
        longitudeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                if (isDragging)
                    return;

                double value = 0.0;
                boolean isError = false;

                try {
                    value = Double.valueOf(editable.toString());
                } catch (Exception e) {

                    isError = true;
                }

                if (marker != null) {
                    double latitude = marker.getPosition().latitude;
                    marker.setPosition(new LatLng(latitude, value));
                    if (isError) {
                        new DelayedHandler(new Runnable() {
                            @Override
                            public void run() {
                                Defaults.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A number typed within the delay stays.
                                        try {
                                            Double.valueOf(longitudeEditText.getText().toString());
                                        } catch (Exception e) {
                                            longitudeEditText.setText("0");
                                        }
                                    }
                                });
                            }
                        }).reschedule(100);

                    }
                }
            }
        });

        // On tablets the map fragment is looked up in the parent's manager, otherwise in the child
        // manager; onDestroyView and onDetach remove it using the same choice.
        FragmentManager fragmentManager;
        if (Defaults.getInstance().isTablet())
            fragmentManager = getFragmentManager();
        else
            fragmentManager = getChildFragmentManager();

        mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.fragment_create_map_map);
        if (mapFragment == null) {
            // The map fragment may not be attached yet; poll until it is.
            delayedHandler = new DelayedHandler(new Runnable() {
                @Override
                public void run() {
                    mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.fragment_create_map_map);
                    // Each attempt asks the manager again; a miss schedules another attempt after
                    // 1000 with no limit, and a hit requests the map for this fragment.
                    if (mapFragment == null)
                        delayedHandler.reschedule(1000);
                    else
                        mapFragment.getMapAsync(CreateMapFragment.this);
                }
            });
            delayedHandler.reschedule(1000);
        }
        else
            mapFragment.getMapAsync(this);

        previewButton = (Button)rootView.findViewById(R.id.fragment_create_map_but_preview);
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name;
                String lat = latitudeEditText.getText().toString();
                String lng = longitudeEditText.getText().toString();
                try {
                    name = URLEncoder.encode("(" + nameEditText.getText().toString() + ")", "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    name = "";
                }

                String text = String.format("http://maps.google.com/maps?f=q&q=%s%s%s+%s",lat,"%2C",lng,name);
                CodeParserResultData workingData = CodeParser.parseCode(activity, text, QrDogCommons.QRDOG_BARCODE_FORMAT.QRCODE, false);
                // Phones show the result in the main container with both flags true; tablets use
                // the result container with both flags false.
                if (!Defaults.getInstance().isTablet())
                    CaptureResultFragment.show(activity, workingData, R.id.main_fl_main, true, true);
                else
                    CaptureResultFragment.show(activity, workingData, R.id.main_fl_main_result, false, false);

            }
        });
        return rootView;
    }
    /**
     * Counts null fixes since the last requestLocation call.
     */
    int retryCount = 0;
    public void requestLocation() {
        retryCount = 0;
        // Creates a provider with "mixed" and 2000 as given and starts it at once. Each non-null
        // fix fills both fields at five decimals, which moves the marker through the watchers,
        // then centres the map and zooms it.
        positionProvider = new PositionProvider(activity, "mixed", 2000, new PositionProvider.PositionListener() {
            @Override
            public void onPositionChanged(Location location) {
                if (location != null) {
                    latitudeEditText.setText(String.format(Locale.US, "%.5f", location.getLatitude()));
                    longitudeEditText.setText(String.format(Locale.US, "%.5f", location.getLongitude()));
                    final CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
                    final CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
                    // Without a map yet, the fix is parked in pendingLocation for onMapReady; the
                    // marker is touched here only when googleMap is set, since onMapReady assigns
                    // both.
                    if (googleMap != null) {
                        googleMap.moveCamera(center);
                        googleMap.animateCamera(zoom);
                        marker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                        positionProvider.stop();
                    } else {
                        pendingLocation = location;
                    }
                    positionProvider.stop();
                    // Dropped, so onResume does not restart it over a position the user set since.
                    positionProvider = null;
                }
                else {
                    // Null fixes are counted: the fifth switches the interval to 10000, and the
                    // tenth stops the provider but keeps it, so onResume starts it again; counts
                    // past ten change nothing more.
                    retryCount++;
                    if (retryCount == 5)
                        positionProvider.setInterval(10000);
                    if (retryCount == 10)
                        positionProvider.stop();
                }
            }
        }).start();
    }
}
