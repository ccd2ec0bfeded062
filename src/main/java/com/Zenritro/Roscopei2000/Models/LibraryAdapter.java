/*
 * Binds the mixed list from Toni.getIIsWithDate to two row layouts: Date items become a full-date
 * header, and ro2kimageinfo items become an entry row with thumbnail, name, time and description.
 * The controls an entry row shows follow the activity's deleteMode, shareMode and saveToPublicMode
 * flags, which are read at bind time, so the list must be refreshed after those flags change. The
 * list is kept by reference, not copied, so changes to it show on the next refresh.
 */
package com.Zenritro.Roscopei2000.Models;

import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.Zenritro.Roscopei2000.LibraryActivity;
import com.Zenritro.Roscopei2000.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Shows LibraryActivity's list: a header row for each Date and an entry row for each
 * ro2kimageinfo. The delete button and the tick box carry their row position as their tag.
 */
public class LibraryAdapter extends BaseAdapter {
    /**
     * Two view types let ListView recycle header rows and entry rows separately, so getView never
     * gets a header view for an entry.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ENTRY = 1;

    LibraryActivity activity;
    ArrayList<Object> infos;

    public LibraryAdapter(LibraryActivity activity, ArrayList<Object> infos) {
        this.activity = activity;
        this.infos = infos;
    }

    @Override
    public int getCount() {
        return infos.size();
    }

    @Override
    public Object getItem(int position) {
        return infos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id does not stay with an entry when the list
        // changes.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return infos.get(position) instanceof Date ? TYPE_HEADER : TYPE_ENTRY;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Object item = infos.get(position);
        if (item instanceof Date) {
            // The root of the header layout is used directly as the TextView.
            if (view == null)
                view = LayoutInflater.from(activity).inflate(R.layout.layout_library_header, parent, false);
            ((TextView) view).setText(DateFormat.getDateInstance(DateFormat.FULL).format((Date) item));
            return view;
        }

        ro2kimageinfo ii = (ro2kimageinfo) item;
        if (view == null)
            view = LayoutInflater.from(activity).inflate(R.layout.layout_library_row, parent, false);
        ImageView thumbnail = (ImageView) view.findViewById(R.id.ll_thumbnail);
        // A null bitmap clears the image left on a recycled row; the thumbnail file is decoded
        // again on every bind.
        thumbnail.setImageBitmap(ii.thumbnailURL == null ? null
                : BitmapFactory.decodeFile(activity.getFilesDir() + "/" + ii.thumbnailURL));
        ((TextView) view.findViewById(R.id.ll_name)).setText(ii.name);
        ((TextView) view.findViewById(R.id.ll_datetime)).setText(
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(ii.creationDate));
        ((TextView) view.findViewById(R.id.ll_description)).setText(ii.userDescription);

        View delete = view.findViewById(R.id.ll_delete);
        delete.setVisibility(activity.deleteMode ? View.VISIBLE : View.GONE);
        // With the row position as its tag, one click handler can find the entry; it is reset on
        // every bind because rows are recycled.
        delete.setTag(position);

        CheckBox checked = (CheckBox) view.findViewById(R.id.ll_checked);
        checked.setVisibility(activity.shareMode || activity.saveToPublicMode ? View.VISIBLE : View.GONE);
        // Set on every bind, so a recycled box never shows another entry's state.
        checked.setChecked(ii.isSelected);
        checked.setTag(position);
        return view;
    }
}
