/*
 * Shows the open-source license notice as HTML in a WebView with the action bar hidden. The text
 * colour depends on the build flavor, and the $version and $app_name placeholders are filled from
 * string resources before loading.
 */
package com.Zenritro.Roscopei2000;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;

public class InfoActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		getSupportActionBar().hide();
		String color = "white"; WebView wv;
		// Two flavors get fixed dark hex colours; every other flavor keeps white.
		if ("DMGMORI".equals(BuildConfig.FLAVOR))
			color = "#373D44";
		else if ("Zumin".equals(BuildConfig.FLAVOR))
			color = "#375E77";
		String licenseText = "<font color=" + color + ">" +
				"<string name=\"license_text\"><h3>$app_name Version $version</h3>"
			  +	"<p>This App contains the following open source software components:</p>"
			  
			  + "    <p><b>HoloColorPicker</b> by Lars Werkman<br>\n" 		
			  + "    <a href=https://github.com/LarsWerkman/HoloColorPicker>https://github.com/LarsWerkman/HoloColorPicker</a><br>\n"
			  + "    licensed under the <a href=http://www.apache.org/licenses/LICENSE-2.0>the Apache License 2.0</a>.</p>\n"
			  + "    </p>\n" 		
			  + "    <p><b>GStreamer 0.10 SDK</b><br>\n"
			  + "    <a href=http://www.gstreamer.com/>http://www.gstreamer.com</a><br>\n" 		
			  + "    licensed under the <a href=http://www.gnu.org/licenses/old-licenses/lgpl-2.1.html>GNU LGPL license v2.1</a>.</p>\n"
			  + "    </p>\n"
			  + "    </font>\n";
		// Both placeholders are replaced after the whole string is built; the version comes from
		// R.string.version, not from BuildConfig.
		licenseText = licenseText.replace("$version", getString(R.string.version)).replace("$app_name", getString(R.string.app_name));

		wv = (WebView)findViewById(R.id.webView);
		// JavaScript stays off because the page is static markup.
		wv.getSettings().setJavaScriptEnabled(false);
		wv.loadData(licenseText, "text/html", "UTF-8");		
		// A transparent background lets the layout's own background show behind the text.
		wv.setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu inflates the shared main menu, but no onOptionsItemSelected is defined here.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
}
