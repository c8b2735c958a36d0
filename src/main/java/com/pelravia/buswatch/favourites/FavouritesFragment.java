/*
 * Lists starred stops in a RecyclerView. Each onResume queries StarDB afresh, builds a new adapter
 * and registers a receiver for STAR_CHANGED broadcasts. While the fragment is resumed, each
 * broadcast requeries the database and hands the new cursor to the adapter. onPause unregisters
 * the receiver.
 */
package com.pelravia.buswatch.favourites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelravia.buswatch.R;

public class FavouritesFragment extends Fragment {

    private StarChangedReceiver starChangedReceiver;
    private FavouritesAdapter mAdapter;
    private Context context;
    private RecyclerView mRecyclerView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_favourites, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        // Row count changes do not alter the RecyclerView's own size.
        mRecyclerView.setHasFixedSize(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Kept in a field so onPause unregisters from the same context it registered with.
        context = getActivity();
        IntentFilter intentFilter = new IntentFilter(StarDB.STAR_CHANGED);
        starChangedReceiver = new StarChangedReceiver();
        context.registerReceiver(starChangedReceiver, intentFilter);

        // A fresh query and adapter on every resume picks up stars changed while paused, since no
        // receiver is registered then.
        mAdapter = new FavouritesAdapter(StarDB.getInstance(context).getFavourites(), this);
        // specify an adapter
        mRecyclerView.setAdapter(mAdapter);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    @Override
    public void onPause() {
        if (starChangedReceiver != null) {
            context.unregisterReceiver(starChangedReceiver);
        }
        super.onPause();
    }

    private class StarChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs only while the fragment is resumed, because the receiver is removed in onPause.
            mAdapter.setCursor(StarDB.getInstance(context).getFavourites());
        }
    }
}
