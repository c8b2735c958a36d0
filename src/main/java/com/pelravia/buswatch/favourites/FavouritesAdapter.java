/*
 * Binds rows of a favourites cursor to RecyclerView rows, showing the name and indicator. Each
 * holder keeps that row's code, name and indicator. A tap passes them to BusStopFragment.show with
 * the owning fragment. Calling setCursor swaps the data and redraws every row.
 */
package com.pelravia.buswatch.favourites;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelravia.buswatch.R;
import com.pelravia.buswatch.stop.BusStopFragment;

public class FavouritesAdapter extends RecyclerView.Adapter<FavouritesAdapter.ViewHolder> {

    private Cursor cursor;
    private final Fragment fragment;

    public FavouritesAdapter(Cursor cursor, Fragment fragment) {
        this.cursor = cursor;
        this.fragment = fragment;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.favourite_row, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Column positions 0, 1 and 2 must match the projection order code, name, indicator used
        // by StarDB.getFavourites.
        cursor.moveToPosition(position);
        holder.mTextView.setText(cursor.getString(1));
        holder.mIndicator.setText(cursor.getString(2));

        // The values are copied into the holder at bind time. The click handler then uses the row
        // it shows without touching the cursor again.
        holder.code = cursor.getString(0);
        holder.name = cursor.getString(1);
        holder.indicator = cursor.getString(2);
    }

    @Override
    public int getItemCount() {
        // A null cursor, or an exception from getCount, yields 0 rows instead of failing the
        // layout pass.
        int i = 0;
        if (cursor != null) {
            try {
                i = cursor.getCount();
            } catch (Exception e) {
                // Do nothing
            }
        }
        return i;
    }

    /**
     * Registers itself as the row's click listener when constructed.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public final TextView mTextView;
        public final TextView mIndicator;
        String code;
        String name;
        String indicator;

        public ViewHolder(View v) {
            super(v);
            mTextView = (TextView) v.findViewById(R.id.textView);
            mIndicator = (TextView) v.findViewById(R.id.indicator);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            BusStopFragment.show(fragment, name, code, indicator);

        }

    }
}
