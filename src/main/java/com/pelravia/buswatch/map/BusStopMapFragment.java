/*
 * Shows bus stops on a map, fetched from a web stop-points API using app keys from string
 * resources. Each camera change at or above start_zoom starts a background task for stops around
 * the visible centre. Below that zoom, markers and both lookup maps are cleared and a card is
 * shown. The camera position is saved on every change and restored when the map is ready. Tapping
 * a marker may show a tip. Tapping its info window looks up the stop through marker→code→stop
 * bimaps and opens BusStopFragment.
 */
package com.pelravia.buswatch.map;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelravia.buswatch.Preferences;
import com.pelravia.buswatch.R;
import com.pelravia.buswatch.stop.BusStop;
import com.pelravia.buswatch.stop.BusStopFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.common.collect.HashBiMap;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusStopMapFragment extends Fragment
        implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMarkerClickListener {

    /**
     * Sent through LocalBroadcastManager by GetBusStopsTask when a fetch starts and when it
     * finishes parsing.
     */
    public static final String LOADING_STARTED = "com.example.buswatch.loading";
    public static final String LOADING_FINISHED = "com.example.buswatch.loadingfinished";

    /**
     * Static, so they are shared by every instance. They are set in onCreate before any task can
     * run.
     */
    private static String app_id;
    private static String app_key;
    /**
     * The visible-region centre, written on the UI thread in addBusStops and read by the
     * background task.
     */
    private LatLng latLng;

    private GoogleMap map;
    private InfoWindowAdapter infoWindowAdapter;
    /**
     * A bimap rejects a value already bound to another key. addBusStop catches the
     * IllegalArgumentException this raises.
     */
    private final HashBiMap<Marker, String> allMarkersMap = HashBiMap.create();
    private final HashBiMap<String, BusStop> allBusStopsMap = HashBiMap.create();
    private BitmapDescriptor ic_busstop;
    private BitmapDescriptor ic_busstop_n;
    private BitmapDescriptor ic_busstop_s;
    private BitmapDescriptor ic_busstop_e;
    private BitmapDescriptor ic_busstop_w;
    private Preferences pref;
    private CardView cardView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app_id = getResources().getString(R.string.tfl_app_id);
        app_key = getResources().getString(R.string.tfl_app_key);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_map, container, false);
        cardView = (CardView)view.findViewById(R.id.card_view);
        SupportMapFragment mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called later, once the map is available.
        mapFragment.getMapAsync(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        pref = new Preferences(getContext());
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // onMapReady can arrive before onResume has created pref, so it is created here if still
        // missing.
        if (pref == null) pref = new Preferences(getContext());
        infoWindowAdapter = new InfoWindowAdapter(getContext());
        map = googleMap;
        ic_busstop = BitmapDescriptorFactory.fromResource(R.drawable.ic_busstop);
        ic_busstop_n = BitmapDescriptorFactory.fromResource(R.drawable.ic_busstop_n);
        ic_busstop_s = BitmapDescriptorFactory.fromResource(R.drawable.ic_busstop_s);
        ic_busstop_e = BitmapDescriptorFactory.fromResource(R.drawable.ic_busstop_e);
        ic_busstop_w = BitmapDescriptorFactory.fromResource(R.drawable.ic_busstop_w);

        map.moveCamera(pref.getCameraPosition());
        map.setOnInfoWindowClickListener(this);
        map.setOnMarkerClickListener(this);
        map.setInfoWindowAdapter(infoWindowAdapter);
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Any exception is swallowed, including getResources failing when the fragment is
                // detached. The position is then not saved.
                try{
                    if (cameraPosition.zoom >= getResources().getInteger(R.integer.start_zoom)) {
                        addBusStops();
                        cardView.setVisibility(View.GONE);
                    } else {
                        // Clearing both maps as well as the markers lets every stop be added again
                        // when zooming back in.
                        allMarkersMap.clear();
                        allBusStopsMap.clear();
                        map.clear();
                        cardView.setVisibility(View.VISIBLE);
                    }
                    pref.saveCameraPosition(cameraPosition);
                } catch (Exception e) {
                    // Ignore
                }
            }
        });

        int permissionCheck = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED){
            map.setMyLocationEnabled(true);
        } else {
            // Request code 1 is the one onRequestPermissionsResult checks.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }

        map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                gotoMyLocation();
                // Returning true replaces the default button action with gotoMyLocation's
                // animation at location_zoom.
                return true;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    map.setMyLocationEnabled(true);
                }
            }
        }
    }

    private void gotoMyLocation(){
        // Null until the map has a location fix, and then the button does nothing.
        Location loc = map.getMyLocation();
        if (loc != null) {
            LatLng ll = new LatLng(loc.getLatitude(), loc.getLongitude());
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(ll, getResources().getInteger(R.integer.location_zoom));
            map.animateCamera(update);
        }
    }

    private void addBusStops() {
        // Taken on the UI thread before the task starts, because the task reads only this field.
        latLng = map.getProjection().getVisibleRegion().latLngBounds.getCenter();
        if (map.getCameraPosition().zoom >= getResources().getInteger(R.integer.start_zoom)) {
            // Each qualifying camera change launches a new task. Stops already shown are skipped
            // by the task's containsValue check.
            new GetBusStopsTask().execute();
        } else {
            allMarkersMap.clear();
            allBusStopsMap.clear();
            map.clear();
        }
    }

    private void addBusStop(BusStop busStop){

        Marker marker = map.addMarker(
                new MarkerOptions()
                        .position(busStop.latLng)
                        .title(busStop.name)
                        .snippet(busStop.indicator)
        );

        // With no CompassPoint property found, the value matches no case and the plain icon is
        // used.
        switch (busStop.compassPoint){
            case "N":
                marker.setIcon(ic_busstop_n);
                break;
            case "S":
                marker.setIcon(ic_busstop_s);
                break;
            case "E":
                marker.setIcon(ic_busstop_e);
                break;
            case "W":
                marker.setIcon(ic_busstop_w);
                break;
            default:
                marker.setIcon(ic_busstop);
                break;
        }

        // If the code is already bound to another marker, the first put throws. This marker is
        // then drawn but not recorded, so its info window click finds no stop.
        try {
            allMarkersMap.put(marker, busStop.code);
            allBusStopsMap.put(busStop.code, busStop);
        } catch (IllegalArgumentException iae) {
            // Do nothing
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the default action of showing the info window. The tip appears
        // until an info window has opened a stop once.
        if (pref.showFragmentTip()){
            Toast.makeText(getContext(),"Tap again to open the live arrivals", Toast.LENGTH_LONG).show();

        }
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // A marker missing from the maps gives a null code and then a null stop, so nothing opens.
        String code = allMarkersMap.get(marker);
        BusStop busStop = allBusStopsMap.get(code);
        if (busStop != null){
            BusStopFragment.show(this, marker.getTitle(), code, busStop.indicator);
            // After the first successful open, onMarkerClick stops showing the tip.
            pref.setShowFragmentTip();
        }
    }

    /**
     * Fetches stop points around latLng off the UI thread. Each new stop is handed to the UI
     * thread through publishProgress, where addBusStop places its marker.
     */
    private class GetBusStopsTask extends AsyncTask<Void, BusStop, Void> {

        LocalBroadcastManager localBroadcastManager;
        Context context;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Read on the UI thread. When it is null, no broadcast is sent and doInBackground does
            // nothing.
            context = getContext();
            if (context != null) {
                localBroadcastManager = LocalBroadcastManager.getInstance(context);
                localBroadcastManager.sendBroadcast(new Intent(LOADING_STARTED));
            }
        }

        @Override
        protected Void doInBackground(Void... args) {
            if (latLng != null && context != null){
                // The format arguments are latitude, longitude, app id and key, in that order.
                String url = String.format(context.getString(R.string.bus_stops), latLng.latitude, latLng.longitude, app_id, app_key);
                OkHttpClient httpClient = new OkHttpClient();
                Request request = new Request.Builder().url(url).build();
                JSONObject object;
                try {
                    Response response = httpClient.newCall(request).execute();
                    object = new JSONObject(response.body().string());
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    // Returning here skips the LOADING_FINISHED broadcast.
                    return null;
                }

                JSONArray stopPointsArray;
                try {
                    stopPointsArray = object.getJSONArray("stopPoints");

                    // getJSONArray throws if "stopPoints" is absent, so a missing key lands in the
                    // catch below.
                    if (stopPointsArray != null && stopPointsArray.length() != 0) {

                        for (int i = 0; i < stopPointsArray.length(); i++) {
                            JSONObject stop = stopPointsArray.getJSONObject(i);
                            String code = stop.getString("naptanId");
                            String indicator = stop.getString("indicator");
                            String compassPoint = "";
                            JSONArray lines = stop.getJSONArray("lines");
                            JSONArray additionalProperties = stop.getJSONArray("additionalProperties");

                            // Skips stops served by no lines and stops whose code is already on a
                            // marker.
                            if (lines.length() > 0 && !allMarkersMap.containsValue(code)) {

                                BusStop busStop = BusStop.fromTFL(code,
                                        stop.getString("commonName"),
                                        indicator,
                                        stop.getDouble("lat"),
                                        stop.getDouble("lon"));

                                String allLines = "";
                                for (int j = 0; j<lines.length(); j++){
                                    JSONObject line = lines.getJSONObject(j);
                                    allLines += line.getString("name");
                                    if (j < lines.length() - 1) allLines += ";";
                                }

                                // The first CompassPoint property wins.
                                for (int j = 0; j<additionalProperties.length(); j++) {
                                    JSONObject property = additionalProperties.getJSONObject(j);
                                    String key = property.getString("key");

                                    if (!TextUtils.isEmpty(key) && key.equals("CompassPoint")){
                                        compassPoint = property.getString("value");
                                        break;
                                    }
                                }

                                busStop.setLines(allLines);
                                busStop.setCompassPoint(compassPoint);
                                publishProgress(busStop);
                            }
                        }
                        // Reached only when the stop list is non-empty and every entry parsed.
                        infoWindowAdapter.setAllMarkersMap(allMarkersMap);
                        infoWindowAdapter.setAllBusStopsMap(allBusStopsMap);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sent even after a JSON error inside the loop, so a LOADING_STARTED is matched on
                // this path.
                localBroadcastManager.sendBroadcast(new Intent(LOADING_FINISHED));
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(BusStop... busStops) {
            // Runs on the UI thread, where marker changes on the map must happen.
            for (BusStop busStop: busStops) {
                addBusStop(busStop);
            }
        }
    }

}
