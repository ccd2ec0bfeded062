/*
 * Shared base activity for the app's screens; onCreate only forwards to AppCompatActivity without
 * adding behaviour.
 */
package com.Zenritro.Roscopei2000;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}	
}
