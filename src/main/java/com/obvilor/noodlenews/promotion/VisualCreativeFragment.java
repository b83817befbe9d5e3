package com.obvilor.noodlenews.promotion;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.obvilor.noodlenews.R;

/** A creative dialog with a content view and a close button over it. */
public class VisualCreativeFragment extends CreativeFragment {
    protected ImageButton mCloseButton;
    /** The screen's density, which scales margins given in dp. */
    protected float mRadiusMultiplier;

    /**
     * Inflates the layout that holds the content view contentViewId (here R.id.news_video) and the
     * close button in a FrameLayout; the close button dismisses the dialog.
     */
    protected View setupDialog(LayoutInflater inflater, int contentViewId) {
        View view = inflater.inflate(R.layout.news_video, null);
        mRadiusMultiplier = getResources().getDisplayMetrics().density;
        mCloseButton = (ImageButton) view.findViewById(R.id.close_button);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    /** The branding shows only on a branded creative. */
    protected void applyBranding(View view) {
        view.findViewById(R.id.news_branding).setVisibility(branded ? View.VISIBLE : View.GONE);
    }
}
