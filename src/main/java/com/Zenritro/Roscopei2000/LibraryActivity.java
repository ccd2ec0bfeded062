/*
 * Shows the app's stored images and videos as a list in which date header rows sit between entry
 * rows, and lets the user preview, delete, share or copy entries out. Three mode flags decide what
 * a row tap or row button does and which menu items show. Each menu action sets the flags, then
 * calls supportInvalidateOptionsMenu and notifyDataSetChanged so the menu and the rows are redrawn
 * for the new mode. Selection is kept on each entry's isSelected field and is read when Done is
 * pressed.
 */
package com.Zenritro.Roscopei2000;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.Zenritro.Roscopei2000.Models.LibraryAdapter;
import com.Zenritro.Roscopei2000.Models.ro2kimageinfo;
import com.Zenritro.Roscopei2000.Utils.InspectionCamera;
import com.Zenritro.Roscopei2000.Utils.Toni;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class LibraryActivity extends BaseActivity {

    Activity ctxt;
    ListView list;
    InspectionCamera camera = null;
    LibraryAdapter adapter;
    /**
     * Mixed list behind the adapter: Date objects are section headers and ro2kimageinfo objects
     * are entries, so code that may meet either kind checks the type before casting.
     */
    ArrayList<Object> infos = null;

    /**
     * Each menu action leaves at most one of these three flags true; all false means normal
     * browsing, where a tap opens a preview.
     */
    public boolean deleteMode = false;
    public boolean shareMode = false;
    public boolean saveToPublicMode = false;

    MenuItem mnuDelete;
    MenuItem mnuDeleteAll;
    MenuItem mnuDone;
    MenuItem mnuSync;
    MenuItem mnuShare;
    MenuItem mnuToPublic;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);

        ctxt = this;

    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt from storage on every resume, not only on create, so a fresh adapter
        // replaces the previous one each time the screen returns.
        initListView();
    }

    public void initListView() {
        list = (ListView)findViewById(R.id.libList);

        infos = Toni.getIIsWithDate(this);
        adapter = new LibraryAdapter(this, infos);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Header rows are Date objects and ignore taps.
                if (infos.get(i) instanceof ro2kimageinfo) {
                    ro2kimageinfo info = (ro2kimageinfo)infos.get(i);
                    if (!shareMode && !saveToPublicMode && !deleteMode) {
                        // In normal mode only JPEG and AVI entries open a preview, which receives
                        // the file location under the key url.
                        if (info.isJPEG() || info.isAVI()) {
                            Intent intent = new Intent(ctxt, PreviewActivity.class);

                            Bundle b = new Bundle();
                            b.putString("url", info.fileURL);
                            intent.putExtras(b);
                            startActivity(intent);
                        }
                    }

                    // In share or copy mode a tap anywhere on the row flips the row's checkbox and
                    // copies the new state into the entry, where performShare or saveToPublic
                    // later read it.
                    if (shareMode || saveToPublicMode) {
                        CheckBox box = (CheckBox)view.findViewById(R.id.ll_checked);
                        box.setChecked(!box.isChecked());
                        info.isSelected = box.isChecked();
                    }
                }
            }
        });
    }

    /**
     * Returns false for three specific build flavors; here its only use is to hide the download
     * menu item.
     */
    boolean canShare() {
        return !BuildConfig.FLAVOR.equals("Rocam4") && !BuildConfig.FLAVOR.equals("SnaponBK8500") && !BuildConfig.FLAVOR.equals("Zumin");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.library, menu);
        mnuDelete = menu.findItem(R.id.action_delete);
        mnuDeleteAll = menu.findItem(R.id.action_delete_all);
        mnuDone = menu.findItem(R.id.action_done);
        mnuSync = menu.findItem(R.id.action_download);
        mnuShare = menu.findItem(R.id.action_share);
        mnuToPublic = menu.findItem(R.id.action_to_public);

        // This runs again after each supportInvalidateOptionsMenu, so the items follow the current
        // flags: delete mode offers Delete all and Done, share or copy mode offers only Done, and
        // normal mode offers download, share, copy and delete.
        if (deleteMode) {
            mnuSync.setVisible(false);
            mnuShare.setVisible(false);
            mnuToPublic.setVisible(false);
            mnuDelete.setVisible(false);
            mnuDeleteAll.setVisible(true);
            mnuDone.setVisible(true);
        }
        else if (shareMode || saveToPublicMode) {
            mnuSync.setVisible(false);
            mnuShare.setVisible(false);
            mnuToPublic.setVisible(false);
            mnuDelete.setVisible(false);
            mnuDeleteAll.setVisible(false);
            mnuDone.setVisible(true);
        }
        else {
            mnuSync.setVisible(true);
            mnuShare.setVisible(true);
            mnuToPublic.setVisible(true);
            mnuDelete.setVisible(true);
            mnuDeleteAll.setVisible(false);
            mnuDone.setVisible(false);
        }

        // Applied after the mode branch so the flavor check wins even in normal mode.
        if (!canShare()) {
            mnuSync.setVisible(false);
        }

        return true;
    }

    public void deleteClicked(View view) {
        if (deleteMode) {
            // The row's view tag holds its position in infos, and the entry at that position is
            // cast to ro2kimageinfo.
            int pos = (Integer)view.getTag();

            ro2kimageinfo info = (ro2kimageinfo)infos.get(pos);
            info.releaseResources(this);
            infos.remove(pos);

            // After removal, drop the date header if its section became empty. Example with [D1,
            // A, D2, B]: deleting A at position 1 leaves [D1, D2, B], where positions 0 and 1 are
            // both dates, so D1 is removed.
            if (pos - 1 >= 0 && pos < infos.size() && infos.get(pos - 1) instanceof Date &&
                    infos.get(pos) instanceof Date) {
                infos.remove(pos - 1);
            }
            else if (pos - 1 >= 0 && pos == infos.size() && infos.get(pos - 1) instanceof Date) {
                infos.remove(pos - 1);
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Handler for the row checkbox itself, which has already toggled, so its state is copied into
     * the entry at the position in its tag. Outside share or copy mode it does nothing.
     */
    public void checkClicked(View view) {
        if (shareMode || saveToPublicMode) {
            int pos = (Integer) view.getTag();
            ro2kimageinfo info = (ro2kimageinfo) infos.get(pos);

            CheckBox box = (CheckBox)view;
            info.isSelected = box.isChecked();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.action_delete: {
                deleteMode = true;
                shareMode = false;
                saveToPublicMode = false;
                supportInvalidateOptionsMenu();
                adapter.notifyDataSetChanged();
                return true;
            }
            case R.id.action_to_public:
            case R.id.action_share: {
                deleteMode = false;
                shareMode = item.getItemId() == R.id.action_share;
                saveToPublicMode = item.getItemId() == R.id.action_to_public;
                supportInvalidateOptionsMenu();
                adapter.notifyDataSetChanged();

                // Starting a new selection clears isSelected on every entry so that picks from an
                // earlier session are not carried over.
                for (int i = 0; i < infos.size(); i ++) {
                    if (infos.get(i) instanceof ro2kimageinfo) {
                        ((ro2kimageinfo)infos.get(i)).isSelected = false;
                    }
                }

                return true;
            }
            case R.id.action_delete_all: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(getString(R.string.action_delete_all_really));

                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Deletes every file in the app's private files directory by name, then
                        // reloads the list from storage before leaving delete mode.
                        File files[] = ctxt.getFilesDir().listFiles();
                        for (int fileCnt = 0; fileCnt < files.length; fileCnt ++) {
                            ctxt.deleteFile(files[fileCnt].getName());
                        }
                        initListView();

                        deleteMode = false;
                        shareMode = false;
                        saveToPublicMode = false;
                        supportInvalidateOptionsMenu();
                        adapter.notifyDataSetChanged();
                    }
                });

                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                AlertDialog dlg = builder.create();
                dlg.show();

                return true;
            }
            case R.id.action_done: {
                // Done first acts on the selection of whichever mode is active, then returns to
                // normal mode. In delete mode nothing more happens here because each deletion
                // already took effect per row.
                if (shareMode) {
                    performShare();
                }
                if (saveToPublicMode) {
                    saveToPublic();
                }

                deleteMode = false;
                shareMode = false;
                saveToPublicMode = false;
                supportInvalidateOptionsMenu();
                adapter.notifyDataSetChanged();
                return true;
            }
            case R.id.action_download: {
                // The camera is created on first use without preview views and is reused on later
                // taps; it asks for the device address in a dialog.
                if (camera == null)
                    camera = new InspectionCamera(this, null, null);

                camera.connectWithDialog(String.format(getString(R.string.enter_ip), getString(R.string.device_name)),this);

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void saveToPublic() {
        // Collects the checked entries in list order; with none checked, nothing is copied.
        ArrayList<ro2kimageinfo> filesToShare = new ArrayList<>();

        for (int i = 0; i < infos.size(); i++) {
            if (infos.get(i) instanceof ro2kimageinfo) {
                ro2kimageinfo info = (ro2kimageinfo) infos.get(i);
                if (info.isSelected)
                    filesToShare.add(info);
            }
        }

        if (filesToShare.size() > 0) {
            Toni.copyMultipleFilesToPublicDir(this, filesToShare);
        }
    }

    void performShare() {
        // Same selection walk as saveToPublic; the share starts only when at least one entry is
        // checked.
        ArrayList<ro2kimageinfo> filesToShare = new ArrayList<>();

        for (int i = 0; i < infos.size(); i ++) {
            if (infos.get(i) instanceof ro2kimageinfo) {
                ro2kimageinfo info = (ro2kimageinfo)infos.get(i);
                if (info.isSelected)
                    filesToShare.add(info);
            }
        }

        if (filesToShare.size() > 0){
            Toni.shareMultipleFiles(this, filesToShare);
        }
    }
}
