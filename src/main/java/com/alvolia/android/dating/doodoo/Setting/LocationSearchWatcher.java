/*
 * Text watcher on the location search field that hands the whole current text to the adapter's
 * filter after every edit. The before and on-change hooks are empty, so filtering runs once per
 * change on the settled text.
 */
package com.alvolia.android.dating.doodoo.Setting;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Filters the shown locations by the typed text. Before the list has arrived there is nothing to
 * filter; the list listener applies the text then.
 */
final class LocationSearchWatcher implements TextWatcher {
    final LocationActivity activity;

    LocationSearchWatcher(LocationActivity activity){
        this.activity = activity;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // locationAdapter stays null until the list reply installs it.
        if (activity.locationAdapter != null) {
            activity.locationAdapter.filter(s.toString());
        }
    }
}
