/*
 * Opens one stored image entry, chosen by the "pos" extra from the list returned by
 * Toni.getIIsWithDate, as the background of a DrawingView, and lets the user draw on it with tools
 * picked from the options menu. onCreate loads the bitmap and may start GetAddressTask, which
 * reverse-geocodes the entry's coordinates into the geo* fields. drawText later offers those
 * fields, the entry's metadata and up to 30 remembered texts as presets. The remembered texts are
 * stored serialized under SharedPreferences "UserInfo"/"drawingTexts". showPalette reads seekPos,
 * which onProgressChanged keeps current, and save writes the edited bitmap as a new entry.
 * Toni.clearHistory is called both in onCreate and in onDestroy.
 */
package com.Zenritro.Roscopei2000;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.Zenritro.Roscopei2000.Components.DrawingView;
import com.Zenritro.Roscopei2000.Models.ro2kimageinfo;
import com.Zenritro.Roscopei2000.Utils.DrawingTool;
import com.Zenritro.Roscopei2000.Utils.Toni;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.pig.impl.util.ObjectSerializer;

/**
 * Implements the seek bar listener itself so the palette dialog's brush-size bar reports to
 * onProgressChanged.
 */
public class DrawingActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {
	ro2kimageinfo ii;
	DrawingView dv;
	EditText enterTextEdit;
	Spinner enterTextSpinner;
	ArrayAdapter<String> enterTextAdp;
	View enterTextView, paletteView;
	TextView paletteText;
	SeekBar paletteSeekBar;
	/**
	 * Zero-based seek bar progress; the tool size is seekPos + 1, so progress 0 gives size 1.
	 */
	int seekPos;
	/**
	 * Index into the list from Toni.getIIsWithDate, taken from the "pos" intent extra.
	 */
	int position;
	Activity ctxt;
	double bgb_width, bgb_height;
	static final String TAG = DrawingActivity.class.getSimpleName();
	boolean listenForLayoutChange = true;
	 // geo-info for text:
	String geoAddress = null;
	/**
	 * Like geoAddress, these stay null until GetAddressTask gets an address, and drawText offers
	 * only the non-null ones, so a text dialog opened before the lookup finishes shows none of
	 * them.
	 */
	String geoCity = null;
	String geoCountry = null;
	String geoPostal = null;
	String geoAll = null;
	/**
	 * Most recent first, at most 30 items; loaded from preferences in drawText and rewritten in
	 * addTextToPrefs.
	 */
	ArrayList<String> currentTexts = null;
	
	/**
	 * Ignores the first selection callback, which arrives when the adapter is attached and selects
	 * the blank item 0, so opening the dialog leaves the edit field alone; later picks copy the
	 * preset into it.
	 */
	public class OnSpinnerItemClicked implements AdapterView.OnItemSelectedListener {
		boolean first = true;

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (!first) {
				enterTextEdit.setText(enterTextAdp.getItem(position));
			}
			first = false;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Kept so save can pass the activity to Toni calls.
		ctxt = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drawing);
		Toni.clearHistory(this);
		
		dv = (DrawingView)findViewById(R.id.drawingView);
		dv.init(this);
		
		Bundle extras = getIntent().getExtras();
		// getExtras() is dereferenced directly, so the starting intent must carry a "pos" extra.
		position = extras.getInt("pos");
		ArrayList<Object> iIs =  Toni.getIIsWithDate(this);
		
		// The list is typed Object, so the element's type is checked before the cast.
		if (iIs.get(position) instanceof ro2kimageinfo) {
			ii = (ro2kimageinfo)iIs.get(position);
		}		
		
		// The stream is closed by try-with-resources; if decodeStream returns null, getWidth
		// throws, and that and any read error are swallowed, leaving the view without a
		// background.
		try (FileInputStream bgin = openFileInput(ii.fileURL)) {
			Bitmap bgb = BitmapFactory.decodeStream(bgin);
			bgb_width = bgb.getWidth(); bgb_height = bgb.getHeight();		
			dv.setBackgroundBitmap(bgb);			
		} catch (Exception he) {			
		}
	
		// get location-info:
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			if (Geocoder.isPresent() && ii.hasLocation) {
				// The provider string is empty because the Location only carries the coordinates
				// to the task.
				Location loc = new Location("");
				loc.setLongitude(ii.longitude); loc.setLatitude(ii.latitude);
				(new GetAddressTask(this)).execute(loc);
			}
		} 

		updateTitle();
	}
	
	/**
	 * Runs the Geocoder off the UI thread and writes its results straight into the activity's geo*
	 * fields; the returned string is never used.
	 */
	private class GetAddressTask extends AsyncTask<Location, Void, String> {	    
		Context mContext;
	    public GetAddressTask(Context context) {
	        super();
	        mContext = context;
	    }

	    @Override
	    protected String doInBackground(Location... params) {
	        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

	        Location loc = params[0];
	        List<Address> addresses = null;
	        try {
	            // Asks for at most one address.
	            addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
	        } catch (IOException e1) {         
	            Log.e(TAG, "exception", e1);   
	        } catch (IllegalArgumentException e2) {
	            Log.e(TAG, "exception", e2);
	        }
	        // If the reverse geocode returned an address
	        if (addresses != null && addresses.size() > 0) {
	            Address address = addresses.get(0);	
	            // getMaxAddressLineIndex is -1 when there are no lines, hence the fallback to an
	            // empty string.
	            geoAddress = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "";
	            geoCity = address.getLocality();
	            geoPostal = address.getPostalCode();
	            geoCountry = address.getCountryName();
	            geoAll = "";
	            // Every line gets a trailing newline, so the lines "A" and "B" give "A\nB\n".
	            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
	            	geoAll += address.getAddressLine(i) + "\n";
	        }
	        return "";
	    }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.drawing, menu);
		return true;
	}
	
	/**
	 * Stores a text at the front of the history unless it is already there or already offered by
	 * the spinner. The history is then cut to 30 and saved; for example, 30 stored plus a new one
	 * gives 31, and the oldest is dropped.
	 */
	public void addTextToPrefs(String text) {
		if (currentTexts == null) currentTexts = new ArrayList<String>();
		boolean alreadyContained = currentTexts.contains(text);
		// The adapter also holds the metadata presets, so picking the entry's name or date never
		// adds it to the history.
		for (int i = 0; i < enterTextAdp.getCount(); i++) if (enterTextAdp.getItem(i).equals(text)) alreadyContained = true;
		if (!alreadyContained) {
			currentTexts.add(0, text);
		}
		// Removes only one item, the oldest, which keeps the cap because at most one text is added
		// per call.
		if (currentTexts.size() > 30) currentTexts.remove(currentTexts.size() -1);
		
		SharedPreferences prefs = getSharedPreferences("UserInfo", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		try {
			// If serialization fails the trace is printed and commit still runs without the new
			// value.
			editor.putString("drawingTexts", ObjectSerializer.serialize(currentTexts));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// commit() writes synchronously before returning.
		editor.commit();

	}

	/**
	 * Builds the text dialog. The spinner order is: blank, name, description if not empty, date,
	 * time, date and time, longitude, latitude, country, city, address, postal code, all address
	 * lines, then the remembered texts.
	 */
	private void drawText() {
		enterTextView = LayoutInflater.from(this).inflate(R.layout.layout_selecttext, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(enterTextView);
		builder.setTitle(getString(R.string.action_enter_text));
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The OK button hands the text to the view before switching to the TEXT tool, then
				// records it in the history.
				dv.setDrawingText(enterTextEdit.getText().toString());
				dv.setTool(DrawingTool.TEXT); 
				addTextToPrefs(enterTextEdit.getText().toString());
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog mDialog = builder.create();

		// The views come from the already inflated enterTextView, so they can be looked up after
		// create() and before show().
		enterTextSpinner = (Spinner)enterTextView.findViewById(R.id.enterTextSpinner);
		enterTextEdit = (EditText)enterTextView.findViewById(R.id.enterTextEdit);
		enterTextAdp = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
		// The blank first item makes the initial selection empty, and OnSpinnerItemClicked skips
		// it anyway.
		enterTextAdp.add("");
		enterTextAdp.add(ii.name);
		if (ii.userDescription != null && !ii.userDescription.equals("")) enterTextAdp.add(ii.userDescription);
		if (ii.creationDate != null) {
			java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);		
			java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
			
			enterTextAdp.add(dateFormat.format(ii.creationDate));
			enterTextAdp.add(timeFormat.format(ii.creationDate));
			enterTextAdp.add(dateFormat.format(ii.creationDate) + " " + timeFormat.format(ii.creationDate));
		}
		
		if (ii.hasLocation) {
			Location geo = new Location("");
			geo.setLongitude(ii.longitude); geo.setLatitude(ii.latitude);
			
			// FORMAT_DEGREES gives decimal degrees.
			enterTextAdp.add("Long: "+Location.convert(geo.getLongitude(), Location.FORMAT_DEGREES));
			enterTextAdp.add("Lat: "+Location.convert(geo.getLatitude(), Location.FORMAT_DEGREES));
		}
		if (geoCountry != null) enterTextAdp.add(geoCountry);
		if (geoCity != null) enterTextAdp.add(geoCity);
		if (geoAddress != null) enterTextAdp.add(geoAddress);
		if (geoPostal != null) enterTextAdp.add(geoPostal);
		if (geoAll != null) enterTextAdp.add(geoAll);
		
		try {
			// A missing key falls back to a serialized empty list. Any failure is swallowed and
			// leaves currentTexts as it was, which may be null or the in-memory list.
			currentTexts = (ArrayList<String>)ObjectSerializer.deserialize(getSharedPreferences("UserInfo", MODE_PRIVATE).getString("drawingTexts", ObjectSerializer.serialize(new ArrayList<String>())));
		} catch(Exception ex) {			
		}
		if (currentTexts != null) {
			for (String s : currentTexts) {
				enterTextAdp.add(s);
			}
		}
		// The listener is attached before the adapter, so the initial selection callback reaches
		// its first-flag.
		enterTextSpinner.setOnItemSelectedListener(new OnSpinnerItemClicked() );
		enterTextSpinner.setAdapter(enterTextAdp);
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(true);
	}
	
	/**
	 * Builds the palette dialog. The seek bar starts at toolSize - 1, so size 5 shows progress 4.
	 * OK applies seekPos + 1 and the picker's colour; dismissing by touching outside changes
	 * nothing.
	 */
	private void showPalette() {
		paletteView = LayoutInflater.from(this).inflate(R.layout.layout_palette, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(paletteView);
		builder.setTitle(getString(R.string.palette_options));
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dv.setToolSize(seekPos + 1);
				ColorPicker cp = (ColorPicker) paletteView.findViewById(R.id.paletteColorPicker);
				dv.setColor(cp.getColor());
			}
		});
		AlertDialog mDialog = builder.create();
		
		paletteText = (TextView)paletteView.findViewById(R.id.paletteText);
		paletteSeekBar = (SeekBar)paletteView.findViewById(R.id.paletteSeekbar);
		// The listener is set before setProgress, so seekPos and paletteText stay in step with the
		// bar.
		paletteSeekBar.setOnSeekBarChangeListener(this);
		paletteSeekBar.setProgress(dv.getToolSize() -1 );
		seekPos = paletteSeekBar.getProgress();
		paletteText.setText(String.format(getString(R.string.palette_brushsize), seekPos + 1));
		
		ColorPicker picker = (ColorPicker) paletteView.findViewById(R.id.paletteColorPicker);
        SVBar svBar = (SVBar) paletteView.findViewById(R.id.paletteColorSVBar);
        OpacityBar opacityBar = (OpacityBar) paletteView.findViewById(R.id.paletteColorOpacityBar);
        // Attaching the saturation/value and opacity bars makes their changes part of the picker's
        // getColor().
        picker.addSVBar(svBar);
        picker.addOpacityBar(opacityBar);
        picker.setColor(dv.getColor());
        // The old centre shows the current colour next to the one being chosen.
        picker.setOldCenterColor(dv.getColor());

        mDialog.show();
        mDialog.setCanceledOnTouchOutside(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Undo and redo step the history by one and mark the drawing modified, so save writes
			// it and Back asks before leaving.
			case R.id.action_draw_undo : dv.goHistory(-1); dv.setModified(true); break;
			case R.id.action_draw_redo : dv.goHistory(+1); dv.setModified(true); break;
			case R.id.action_draw_text : drawText(); break;
			case R.id.action_draw_arrow : dv.setTool(DrawingTool.ARROW); break;		
			case R.id.action_draw_circle : dv.setTool(DrawingTool.CIRCLE); break;
			case R.id.action_draw_rect : dv.setTool(DrawingTool.RECT); break;
			case R.id.action_draw_pen : dv.setTool(DrawingTool.PEN); break;
			case R.id.action_draw_eraser : dv.setTool(DrawingTool.ERASER); break; 
			case R.id.action_draw_palette : showPalette(); break;
			case R.id.action_draw_save : save(); break;
			// Shares the current composed bitmap under the entry's name.
			case R.id.action_share : Toni.shareBitmap(this, dv.getCurrentBitmap(), ii.name); break;
			default: return super.onOptionsItemSelected(item);
		}	
		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Toni.clearHistory(this);
	}
	
	/**
	 * Only runs when modified. It always writes a new entry whose originalFileURL/originalName
	 * point at the source, which stays untouched. Errors while writing are swallowed and leave the
	 * modified flag set.
	 */
	private void save() {
		if (dv.isModified()) {
			ro2kimageinfo nii = new ro2kimageinfo();
			nii.name = ii.name;
			nii.creationDate = ii.creationDate;
			nii.hasLocation = ii.hasLocation;
			nii.longitude = ii.longitude;
			nii.latitude = ii.latitude;
			nii.hasAudio = ii.hasAudio;
			nii.external = ii.external;
			
			nii.editDate = new Date();
			nii.originalFileURL = ii.fileURL;
			nii.originalName = ii.name;
			
			// The audio is copied only when the file exists, so the new entry gets its own wav
			// file.
			File actualFile = new File(getFilesDir() + "/" + ii.audioURL);
			if (actualFile.exists()) {
				String uniqueName = Toni.getUniqueFileName("wav");
				Toni.copyFile(actualFile.getAbsolutePath(), getFilesDir() + "/" + uniqueName);
				nii.audioURL = uniqueName;
			}
			
			try {
				Bitmap nbm = dv.getCurrentBitmap();
				// A fresh unique name keeps the source image untouched; JPEG quality is 90.
				String unique = Toni.getUniqueFileName("jpg");
				FileOutputStream fos = openFileOutput(unique, MODE_PRIVATE);
				nbm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				fos.close();
				nii.fileURL = unique;	
				
				// The thumbnail is generated before the entry is stored with saveII.
				Toni.genThumbnail(ctxt, nii, null);
				Toni.saveII(ctxt, nii);
				// Only a completed save clears the flag, so leaving still warns after a failed one.
				dv.setModified(false);
			} catch (Exception e) {
			}	
			updateTitle();
		}
	}
	
	void updateTitle() {
		// Sets the title only when an entry was loaded.
		if (ii != null) {
			setTitle(ii.name);
		}
	}
	@Override
	public void onBackPressed() {
		// Reads the view's modified field directly. OK finishes without saving; Cancel keeps the
		// activity open.
		if (dv.modified) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.action_quitsave));
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog mDialog = builder.create();
			mDialog.show();
			mDialog.setCanceledOnTouchOutside(true);
		} else finish();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress 0 to max maps to brush size 1 to max + 1 in the label; the value is applied
		// only when OK is pressed.
		seekPos = progress;
		paletteText.setText(String.format(getString(R.string.palette_brushsize), seekPos + 1));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
