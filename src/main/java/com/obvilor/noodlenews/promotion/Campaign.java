/*
 * Parses one campaign object of the feed into creatives, keeping the feed's order. Entries of type
 * "text" become TextCreative and "video" become VideoCreative; any other type is skipped, while a
 * missing "creatives" array or "type" throws JSONException.
 */
package com.obvilor.noodlenews.promotion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** One campaign of the promotion feed: its creatives, each of type "text" or "video". */
public class Campaign {
    public final List<Creative> creatives = new ArrayList<Creative>();

    public Campaign(JSONObject json) throws JSONException {
        JSONArray list = json.getJSONArray("creatives");
        for (int i = 0; i < list.length(); i++) {
            JSONObject creative = list.getJSONObject(i);
            String type = creative.getString("type");
            if (type.equals("text")) {
                creatives.add(new TextCreative(this, creative));
            } else if (type.equals("video")) {
                creatives.add(new VideoCreative(this, creative));
            }
        }
    }
}
