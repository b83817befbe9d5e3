/*
 * Shows the help string resource as the screen's only content, in a plain TextView built in code.
 */
package com.obvilor.riven;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Shows the help text. */
public class HelpActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.help_text);
		setContentView(text);
	}
}
