package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.os.Bundle;

import com.obvilor.noodlenews.NoodleNewsClient;

import org.json.JSONObject;

/**
 * One promotion of a campaign. Subclasses say when they are ready and how they show; startShow
 * hands the shared fields to the fragment and reports the show to the client.
 */
public abstract class Creative {
    public enum Type { TEXT, VIDEO }

    /**
     * Only classes of this package can reach the key, and with it NoodleNewsClient.internal.
     */
    static public class InternalKey { private InternalKey() { } }; protected static InternalKey key = new InternalKey();

    public final Type type;
    public final Campaign campaign;
    public final String clickThroughUrl;
    public final String positiveText;
    public final String negativeText;
    public final boolean branded;

    protected Creative(Type type, Campaign campaign, JSONObject json) {
        this.type = type;
        this.campaign = campaign;
        clickThroughUrl = json.optString("click_through_url", null);
        positiveText = json.optString("positive_text", null);
        negativeText = json.optString("negative_text", null);
        branded = json.optBoolean("branded");
    }

    public abstract boolean isReady();

    public abstract void show(Activity activity);

    protected void startShow(Activity activity, Bundle bundle) {
        bundle.putBoolean(CreativeFragment.BRANDED, branded);
        bundle.putString(CreativeFragment.CLICK_THROUGH_URL, clickThroughUrl);
        bundle.putString(CreativeFragment.POSITIVE_TEXT, positiveText);
        bundle.putString(CreativeFragment.NEGATIVE_TEXT, negativeText);

        NoodleNewsClient.internal(key).creativeWillShow(this);
    }
}
