/*
 * Shows a text promotion made of a title and a body read from campaign JSON, with optional
 * positive and negative buttons. show lets the base class fill a bundle first, adds the alert
 * texts and hands the bundle to TextAlertFragment as its arguments. The fragment either draws a
 * branded layout in onCreateView or builds a plain AlertDialog in onCreateDialog. Whichever of the
 * two is not used defers to the base class. The positive action opens the click-through URL,
 * records a conversion and dismisses.
 */
package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obvilor.noodlenews.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TextCreative extends Creative {
    public static final String TAG = "[NN]TextCreative";
    public final String body;
    public final String title;

    /**
     * Both keys are required: a missing title or body makes getString throw JSONException, so no
     * creative is built.
     */
    public TextCreative(Campaign campaign, JSONObject json) throws JSONException {
        super(Type.TEXT, campaign, json);

        body = json.getString("body");
        title = json.getString("title");
    }

    @Override
    public boolean isReady() {
        // Nothing is downloaded for text, so the creative can be shown as soon as it exists.
        return true;
    }

    @Override
    public void show(Activity activity) {
        Bundle bundle = new Bundle();
        // The base class fills the bundle first and the alert keys follow; positiveText and
        // negativeText come from the base creative and may be null.
        super.startShow(activity, bundle);

        bundle.putString("alert_title", title);
        bundle.putString("alert_body", body);
        bundle.putString("alert_positive_text", positiveText);
        bundle.putString("alert_negative_text", negativeText);

        TextAlertFragment frag = new TextAlertFragment();
        // setArguments parses at once, so title and body are set before the dialog or its view is
        // built.
        frag.setArguments(bundle);
        frag.show(activity.getFragmentManager(), "noodlenews_textalert");
    }

    public static class TextAlertFragment extends CreativeFragment {
        String title;
        String body;

        @Override
        protected void parseBundle(Bundle bundle) {
            super.parseBundle(bundle);

            // A null bundle leaves title and body unchanged, after the base class has read its own
            // keys.
            if(bundle != null) {
                title = bundle.getString("alert_title");
                body = bundle.getString("alert_body");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if(savedInstanceState != null) {
                parseBundle(savedInstanceState);
            }

            View result;

            // Branded creatives build their layout here; unbranded ones take the base view and get
            // their buttons from onCreateDialog instead.
            if(branded) {
                View view = inflater.inflate(R.layout.news_text_alert_branded, null);

                TextView bodyTV = (TextView)view.findViewById(R.id.textcreative_body);
                bodyTV.setText(body);

                TextView titleTV = (TextView)view.findViewById(R.id.textcreative_title);
                // The title appears in upper case in both the branded layout and the plain alert.
                titleTV.setText(title.toUpperCase());

                Button positiveButton = (Button)view.findViewById(R.id.textcreative_positive_button);
                // A null text both hides and disables the button, so only the actions the campaign
                // supplied appear.
                if(positiveText == null) {
                    positiveButton.setEnabled(false);
                    positiveButton.setVisibility(View.GONE);
                }
                else {
                    positiveButton.setText(positiveText);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Activity activity = getActivity();
                            if(activity != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickThroughUrl));
                                activity.startActivity(intent);

                                // The conversion is recorded only when an activity was there to
                                // open the link, but the dialog is dismissed in either case.
                                ptShowTransactionToConversion();
                            }

                            dismiss();
                        }

                    });
                }

                Button negativeButton = (Button)view.findViewById(R.id.textcreative_negative_button);
                if(negativeText == null) {
                    negativeButton.setEnabled(false);
                    negativeButton.setVisibility(View.GONE);
                }
                else {
                    negativeButton.setText(negativeText);
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }

                    });
                }

                result = view;
            }
            else {
                result = super.onCreateView(inflater, container, savedInstanceState);
            }

            return result;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog result;
            // Branded creatives already have their view, so the base dialog is used; otherwise the
            // whole alert is assembled here.
            if(branded) { result = super.onCreateDialog(savedInstanceState); }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(title.toUpperCase());
                builder.setMessage(body);

                // The positive button is always added here, while the negative one needs a
                // non-null text.
                builder.setPositiveButton(positiveText, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Activity activity = getActivity();
                        if(activity != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickThroughUrl));
                            activity.startActivity(intent);

                            ptShowTransactionToConversion();
                        }

                        dismiss();
                    }
                });

                if(negativeText != null) {
                    builder.setNegativeButton(negativeText, new OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dismiss();
                        }
                    });
                }

                final Dialog dialog = builder.create();
                // The title bar is dropped and the dimming behind the dialog is cleared on the
                // newly created dialog, before it is shown.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                result = dialog;
            }
            return result;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Saved under the keys parseBundle reads, so onCreateView can restore them from
            // savedInstanceState.
            outState.putString("alert_title", title);
            outState.putString("alert_body", body);
            super.onSaveInstanceState(outState);
        }

        @Override
        public void setArguments(Bundle bundle) {
            parseBundle(bundle);
            super.setArguments(bundle);
        }
    }
}
