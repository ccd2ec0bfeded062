/*
 * Finds the library entry for the given file, then either hands an AVI to another app and closes,
 * or shows the image with an edit action. The entry is looked up by scanning Toni.getIIsWithDate,
 * and its index there is what DrawingActivity receives under "pos". When no entry matches, the
 * image is still shown, but the title stays unchanged and edit does nothing.
 */
package com.Zenritro.Roscopei2000;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.Zenritro.Roscopei2000.Models.ro2kimageinfo;
import com.Zenritro.Roscopei2000.Utils.Toni;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the library entry whose fileURL comes in the extra "url": a JPEG whole, with an action
 * that opens it in the editor, and an AVI in the device's video player.
 */
public class PreviewActivity extends BaseActivity {
    ro2kimageinfo ii;
    int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra must be present, since it is read without a check.
        String url = getIntent().getExtras().getString("url");

        // DrawingActivity takes the entry's index in getIIsWithDate.
        ArrayList<Object> iIs = Toni.getIIsWithDate(this);
        // The loop does not stop at a match, so with duplicates the last one wins.
        for (int i = 0; i < iIs.size(); i++) {
            if (iIs.get(i) instanceof ro2kimageinfo && url.equals(((ro2kimageinfo) iIs.get(i)).fileURL)) {
                position = i;
                ii = (ro2kimageinfo) iIs.get(i);
            }
        }

        if (ii != null && ii.isAVI()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The files directory is private, so the player gets a FileProvider content URI with a
            // read grant.
            intent.setDataAndType(Toni.getUri(this, new File(getFilesDir(), url)), "video/avi");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
            // Finishing right after the start means that returning from the player skips this
            // screen.
            finish();
            return;
        }

        setContentView(R.layout.activity_preview);
        ((ImageView) findViewById(R.id.previewImage)).setImageBitmap(BitmapFactory.decodeFile(getFilesDir() + "/" + url));
        if (ii != null)
            setTitle(ii.name);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.preview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit && ii != null) {
            Intent intent = new Intent(this, DrawingActivity.class);
            intent.putExtra("pos", position);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
