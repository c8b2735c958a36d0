/*
 * Shows one bus stop as a title-less dialog with its name, its indicator, a list of buses fed by
 * BusAdapter and a star toggle backed by StarDB. The static show method packs name, code and
 * indicator into arguments, and onCreate reads them before building the adapter for that code.
 * onResume starts and registers the adapter and reopens StarDB to reload the star, and onPause
 * stops, unregisters and closes them. Tapping a bus starts BusService with that bus and this stop.
 */
package com.pelravia.buswatch.stop;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelravia.buswatch.R;
import com.pelravia.buswatch.favourites.StarDB;

public class BusStopFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String EXTRA_NAME = "ARG_NAME";
    private static final String EXTRA_CODE = "ARG_CODE";
    /**
     * Public because onItemClick also uses this key for the indicator extra it sends to
     * BusService.
     */
    public static final String EXTRA_INDICATOR= "ARG_PLATFORMNAME";


    private ImageView starView;
    private BusAdapter busAdapter;
    private String name;
    private String code;
    private String indicator;
    private StarDB starDB;
    /**
     * Mirrors StarDB's state for code; it is reloaded on each resume and flipped by starOnClick.
     */
    private boolean starred;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        name = bundle.getString(BusStopFragment.EXTRA_NAME);
        code = bundle.getString(BusStopFragment.EXTRA_CODE);
        indicator = bundle.getString(BusStopFragment.EXTRA_INDICATOR);
        // Built here so onCreateView can attach it to the list, which needs the arguments that
        // show sets.
        busAdapter = new BusAdapter(getActivity(), code);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reverses onResume: the adapter is stopped and unregistered, then the database is closed,
        // so the star handlers depend on onResume reopening it.
        busAdapter.stop();
        busAdapter.unregister();
        starDB.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (busAdapter != null) {
            busAdapter.start();
            busAdapter.register(this);
        }
        // Fetched again on every resume because onPause closed it, and starred is re-read so a
        // star changed while paused shows correctly.
        starDB =StarDB.getInstance(getContext());
        starred = starDB.isStarred(code);
        setStarImage();
    }

    /**
     * Assumes onCreateView has already assigned progressBar.
     */
    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The window feature has to be requested before the dialog's content is set, which happens
        // only after this view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_bus_stop, container, false);
        ((TextView)view.findViewById(R.id.textViewName)).setText(name);
        ((TextView)view.findViewById(R.id.textViewCode)).setText(indicator);

        ListView listViewBuses = ((ListView)view.findViewById(R.id.listViewBuses));
        listViewBuses.setAdapter(busAdapter);
        listViewBuses.setOnItemClickListener(this);

        starView = (ImageView)view.findViewById(R.id.starView);
        starView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                starOnClick();
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        return view;
    }

    private void starOnClick() {
        // The state flips first, then the new value is stored, so starred false becomes true and
        // adds a star with code, name and indicator.
        starred = !starred;
        if (starred){
            starDB.addStar(code, name, indicator );
        } else {
            starDB.removeStar(code);
        }
        // The STAR_CHANGED broadcast lets other receivers refresh their starred lists.
        getContext().sendBroadcast(new Intent(StarDB.STAR_CHANGED));
        setStarImage();
    }

    private void setStarImage() {
        if (starred) {
            starView.setImageResource(R.drawable.ic_star_filled);
        } else {
            starView.setImageResource(R.drawable.ic_star_empty);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent serviceIntent = new Intent(getActivity(), BusService.class);
        // The tapped position selects the adapter row whose vehicle id is sent along with this
        // stop's details.
        serviceIntent.putExtra(BusService.EXTRA_VEHICLE_ID, busAdapter.getItem(position).vehicleId);
        serviceIntent.putExtra(BusService.EXTRA_STOP_CODE, code);
        serviceIntent.putExtra(BusService.EXTRA_STOP_NAME, name);
        serviceIntent.putExtra(BusStopFragment.EXTRA_INDICATOR, indicator);
        // The application context starts the service, so the start is not tied to the hosting
        // activity.
        getActivity().getApplicationContext().startService(serviceIntent);

    }



    public static void show(Fragment fragment, String name, String code, String indicator) {
        FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
        // An earlier dialog with the same tag is removed in this transaction, so the new one
        // replaces it instead of stacking.
        Fragment prev = fragment.getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        BusStopFragment busStopFragment = new BusStopFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BusStopFragment.EXTRA_NAME, name);
        bundle.putString(BusStopFragment.EXTRA_CODE, code);
        bundle.putString(BusStopFragment.EXTRA_INDICATOR, indicator);
        busStopFragment.setArguments(bundle);

        // This commit does not throw if the host has already saved its state, but the dialog may
        // then be lost on restore.
        ft.add(busStopFragment , "dialog").commitAllowingStateLoss();
    }


}
