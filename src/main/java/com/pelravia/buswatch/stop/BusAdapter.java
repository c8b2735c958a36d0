/*
 * Feeds a list view with the upcoming arrivals at one stop, using two timers on a main-thread
 * Handler. downloadList fetches the stop's arrivals feed on a new thread, turns each JSON entry
 * into a Bus, drops duplicates and sorts by ETA. It then posts the result to the handler, which
 * swaps in the list and runs updateList. updateList redraws the rows every second so the shown
 * ETAs count down, while downloads repeat every thirty seconds until stop() is called. A fragment
 * given to register() has its progress bar hidden after each download.
 */
package com.pelravia.buswatch.stop;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelravia.buswatch.Bus;
import com.pelravia.buswatch.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BusAdapter extends BaseAdapter {

    /**
     * Milliseconds between feed downloads (30 s); interval is the 1 s redraw period.
     */
    private static final int downloadInterval = 30000;
    private static final int interval = 1000;
    private final Context context;
    private final String code;
    private final Handler handler;
    private ArrayList<Bus> buses;
    /**
     * Cleared by start() and set by stop(); both timers reschedule themselves only while it is
     * false.
     */
    private boolean stop = true;
    private BusStopFragment busStopFragment;
    /**
     * Set while a download thread is working, so a download triggered meanwhile does nothing.
     */
    private boolean busy = false;

    public BusAdapter(Context c, String stopcode) {
        this.buses = new ArrayList<>();
        this.code = stopcode;
        this.context = c;
        handler = new Handler();
        // Downloading begins in the constructor, so the adapter starts refreshing as soon as it
        // exists.
        start();
    }

    /**
     * Removes pending runs of both timers. A download already on its thread still posts its
     * result, but it does not schedule another.
     */
    public void stop() {
        handler.removeCallbacks(downloadList);
        handler.removeCallbacks(updateList);
        stop = true;
    }

    public void start() {
        if (stop) {
            stop = false;
        }
        // Calling this while already running triggers one extra download at once, unless one is
        // still in flight.
        downloadList.run();
    }

    private void sortList(ArrayList<Bus> buses) {
        if (buses.size() > 1) {
            Collections.sort(buses, new Comparator<Bus>() {
                @Override
                public int compare(Bus lhs, Bus rhs) {
                    // Ascending by eta: etas of 120 and 300 give -180, so the first bus is listed
                    // first.
                    return (int) (lhs.eta - rhs.eta);
                }
            });
        }
    }

    private final Runnable downloadList = new Runnable() {
        public void run() {
            // The network call runs off the main thread, and UI changes go back through
            // handler.post.
            new Thread(new Runnable() {
                public void run() {

                    // A new list is built on each run, so the shown list is replaced whole rather
                    // than changed while the view reads it.
                    final ArrayList<Bus> buses = new ArrayList<>();
                    if (!busy) {
                        busy = true;
                        // The URL comes from a format resource, filled with the stop code, then
                        // the app id and the app key.
                        String url = String.format(context.getString(R.string.bus_stop_feed),
                                code,
                                context.getString(R.string.tfl_app_id),
                                context.getString(R.string.tfl_app_key)
                        );
                        OkHttpClient httpClient = new OkHttpClient();
                        Request request = new Request.Builder()
                                .url(url)
                                .build();
                        Response response;
                        JSONArray arrivals;
                        try {
                            response = httpClient.newCall(request).execute();
                            arrivals = new JSONArray(response.body().string());
                        } catch (IOException | JSONException e) {
                            // On a network or parse failure busy is cleared and this run ends
                            // without scheduling another, so downloads stop until start() runs
                            // again.
                            e.printStackTrace();
                            busy = false;
                            return;
                        }

                        for(int i = 0;i<arrivals.length();i++) {
                            try {
                                JSONObject JSONBus = arrivals.getJSONObject(i);
                                final Bus bus = new Bus()
                                        .setRoute(JSONBus.getString("lineName"))
                                        .setDestination(JSONBus.getString("destinationName"))
                                        .setVehicleId(JSONBus.getString("vehicleId"))
                                        .setEta(JSONBus.getString("expectedArrival"));

                                // Entries equal to one already kept, by Bus.equals, are skipped.
                                if (!buses.contains(bus)) {
                                    buses.add(bus);
                                }

                            } catch (JSONException e) {
                                // Only the bad entry is skipped; the rest of the array is still
                                // read.
                                e.printStackTrace();
                            }
                        }

                        sortList(buses);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (busStopFragment != null) {
                                    busStopFragment.hideProgressBar();
                                }
                                BusAdapter.this.buses = buses;
                                // Running updateList here also starts the one-second redraw loop,
                                // or restarts it if it was pending.
                                updateList.run();
                            }
                        });
                        if (!stop) {
                            // Removing first leaves a single pending download, even if start() was
                            // called meanwhile.
                            handler.removeCallbacks(downloadList);
                            handler.postDelayed(downloadList, downloadInterval);
                        }
                        Log.d("BusAdapter", "Updated list requested");
                        busy = false;
                    }
                }
            }).start();
        }
    };

    private final Runnable updateList = new Runnable() {
        public void run() {
            notifyDataSetChanged();
            // Removing before posting keeps exactly one pending redraw, however often this runs.
            handler.removeCallbacks(updateList);
            if (!stop) {
                handler.postDelayed(updateList, interval);
            }
        }
    };

    @Override
    public int getCount() {
        return buses.size();
    }

    @Override
    public Bus getItem(int position) {
        return buses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as is; only a new one is inflated.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.row_bus, parent, false);
        }

        TextView textViewRoute = (TextView) convertView.findViewById(R.id.textViewRoute);
        TextView textViewEta = (TextView) convertView.findViewById(R.id.textViewETA);
        TextView textViewDestination = (TextView) convertView.findViewById(R.id.textViewDestination);

        try {
            Bus bus = buses.get(position);

            textViewRoute.setText(bus.route);
            textViewEta.setText(bus.getEta());
            textViewDestination.setText(bus.destination);

        } catch (Exception ignored) {
            // A failed lookup, such as a position beyond the current list, makes this return null
            // instead of a row.
            convertView = null;
        }

        return convertView;
    }

    /**
     * The fragment is held until unregister(), which makes later downloads skip the progress-bar
     * call.
     */
    public void register(BusStopFragment busStopFragment) {
        this.busStopFragment = busStopFragment;
    }

    public void unregister() {
        this.busStopFragment = null;
    }
}
