package com.obvilor.noodlenews.promotion;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.obvilor.noodlenews.NoodleNewsClient;

/**
 * The dialog that shows a creative. It reads the fields that Creative.startShow puts in its
 * arguments, and reports the positive action and the dismissal to the client.
 */
public class CreativeFragment extends DialogFragment {
    static final String BRANDED = "branded";
    static final String CLICK_THROUGH_URL = "click_through_url";
    static final String POSITIVE_TEXT = "positive_text";
    static final String NEGATIVE_TEXT = "negative_text";

    protected boolean branded;
    protected String positiveText;
    protected String negativeText;
    protected String clickThroughUrl;

    protected void parseBundle(Bundle bundle) {
        if (bundle != null) {
            branded = bundle.getBoolean(BRANDED);
            clickThroughUrl = bundle.getString(CLICK_THROUGH_URL);
            positiveText = bundle.getString(POSITIVE_TEXT);
            negativeText = bundle.getString(NEGATIVE_TEXT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(BRANDED, branded);
        outState.putString(CLICK_THROUGH_URL, clickThroughUrl);
        outState.putString(POSITIVE_TEXT, positiveText);
        outState.putString(NEGATIVE_TEXT, negativeText);
        super.onSaveInstanceState(outState);
    }

    /** Records that the player took the positive action of the creative being shown. */
    protected void ptShowTransactionToConversion() {
        NoodleNewsClient.internal(Creative.key).creativeTookPositiveAction();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        NoodleNewsClient.internal(Creative.key).creativeDismissed();
    }
}
