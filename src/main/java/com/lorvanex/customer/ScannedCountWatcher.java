/*
 * Keeps the staff page's count label in step with the labels field. Each edit parses the whole
 * text with the route code taken from routeSwitch and shows how many entries came back, or the
 * parser's message when it throws IllegalArgumentException.
 */
package com.lorvanex.customer;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

class ScannedCountWatcher implements TextWatcher {
    final MainActivity activity;
    final TextView scannedCount;

    ScannedCountWatcher(MainActivity activity, TextView scannedCount) {
        this.activity = activity;
        this.scannedCount = scannedCount;
    }

    @Override
    public void beforeTextChanged(
        CharSequence text,
        int start,
        int old,
        int next
    ) {
    }

    /**
     * Parses the full text on every change, not just the edited span, so the count always covers
     * the whole field.
     */
    @Override
    public void onTextChanged(
        CharSequence text,
        int start,
        int old,
        int next
    ) {
        try {
            // routeSwitch is read on every change, so the count reflects the current state of
            // that toggle.
            scannedCount.setText(
                ParcelLabels.parse(
                    text.toString(),
                    activity.routeSwitch.isChecked() ? "TZ" : "CN"
                ).size() +
                " numbered items"
            );
        } catch (IllegalArgumentException warning) {
            scannedCount.setText(warning.getMessage());
        }
    }

    @Override
    public void afterTextChanged(Editable text) {
    }
}
