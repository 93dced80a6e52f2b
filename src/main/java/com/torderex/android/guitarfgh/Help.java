/*
 * Shows the bundled help page in a WebView on a black background, scrolled to an optional anchor
 * passed as an intent extra; the static factories build that intent for other screens.
 */
package com.torderex.android.guitarfgh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

public class Help
	extends Activity
{
	private static final String HELP_URL = "file:///android_asset/help/help.xhtml";
	private static final String EXTRA_JUMP = "jump";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help);

		Intent intent = getIntent();
		String jump = intent.getStringExtra(EXTRA_JUMP);
		
		String url;
		// A null or empty jump loads the top of the page; otherwise it becomes a fragment, so a
		// jump of downloading-updates appends #downloading-updates.
		if (jump == null || jump.length() == 0)
			url = HELP_URL;
		else
			url = HELP_URL + "#" + jump;

		WebView wv = (WebView) findViewById(R.id.help);
		wv.setBackgroundColor(Color.BLACK);
		wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		wv.loadUrl(url);
	}

	public static final Intent makeHelpIntent(Context app_context) {
		return makeHelpIntent(app_context, null);
	}

	public static final Intent makeHelpIntent(Context app_context, String jump) {
		Intent intent = new Intent().setClass(app_context, Help.class);
		// An empty jump is not stored, matching onCreate treating it as no anchor.
		if (jump != null && jump.length() > 0) {
			intent.putExtra(EXTRA_JUMP, jump);
		}
		return intent;
	}

}
