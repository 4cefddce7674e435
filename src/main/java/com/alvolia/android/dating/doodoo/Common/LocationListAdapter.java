/*
 * Binds the location list to row_location rows and filters it by name. filter rebuilds shownItems
 * from items, and every adapter position refers to shownItems, so positions change with each
 * search. On a tap, the row's code is stored in selectedCode before LocationActivity.itemSelect
 * runs, so itemSelect can already read it.
 */
package com.alvolia.android.dating.doodoo.Common;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.Setting.LocationActivity;

import java.util.ArrayList;

/**
 * Rows of the location list. items is the whole list; only the items matching the search text are
 * shown. A row click keeps the row's code in selectedCode, then hands the row to
 * LocationActivity.itemSelect.
 */
public final class LocationListAdapter extends RecyclerView.Adapter {

    ArrayList<LocationItem> items;
    /**
     * Starts as a copy of all items, so the list is full before any search.
     */
    ArrayList<LocationItem> shownItems = new ArrayList<>();

    /**
     * Code of the row tapped last; "" before any tap.
     */
    public String selectedCode = "";

    // 생성자
    public LocationListAdapter(ArrayList<LocationItem> items) {
        super();

        this.items = items;
        this.shownItems.addAll(items);
    }

    // ViewHolder
    public final class LocationViewHolder extends RecyclerView.ViewHolder {

        TextView countryView;

        public LocationViewHolder(View root) {

            super(root);

            countryView = (TextView) root.findViewById(R.id.tvw_country);

            // Registered once per holder. The tag read on click is the one set at the last bind,
            // so a reused row reports its current item. The holder is a non-static inner class so
            // that it can write this adapter's selectedCode.
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // v is the row itself, whose tag is the code set in onBindViewHolder.
                    selectedCode = v.getTag().toString();

                    LocationActivity activity = (LocationActivity) LocationActivity.activityContext;
                    activity.itemSelect(v);
                }
            });
        }
    }

    /**
     * Shows the items whose name contains the text, ignoring case; empty text shows them all.
     */
    public void filter(String text) {

        shownItems.clear();

        for (LocationItem item : items) {
            // Both sides are lower-cased with the default locale. For example, the text "AN"
            // matches the name "Japan".
            if (item.name.toLowerCase().contains(text.toLowerCase())) {
                shownItems.add(item);
            }
        }

        // The whole list is refreshed because the shown set can change at any position.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater li = LayoutInflater.from(parent.getContext());
        View v = li.inflate(R.layout.row_location, parent, false);

        return new LocationViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        LocationViewHolder vh = (LocationViewHolder) holder;

        vh.countryView.setText(shownItems.get(position).name);

        // The country view's tag is the premium flag itemSelect checks; the row's tag is the code
        // a confirmed pick sends.
        vh.countryView.setTag(shownItems.get(position).premium);
        vh.itemView.setTag(shownItems.get(position).code);
    }

    @Override
    public int getItemCount() {
        return shownItems.size();
    }
}
