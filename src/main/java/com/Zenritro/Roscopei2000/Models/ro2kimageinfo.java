/*
 * Describes one stored photo or video: its file names, name, dates, optional location and audio,
 * and a selection flag for the library. It is written and read with Java serialization, so the
 * non-transient fields are the record's format. File-type checks look only at the ending of
 * fileURL, and releaseResources removes every file the entry names.
 */
package com.Zenritro.Roscopei2000.Models;

import android.content.Context;

import com.Zenritro.Roscopei2000.Utils.Toni;

import java.io.Serializable;
import java.util.Date;

/**
 * One library entry. The file names are relative to the app's files directory, where the entry's
 * record is stored too (see Toni.saveII).
 */
public class ro2kimageinfo implements Serializable {
    /**
     * A fixed id keeps existing records readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public String name;
    public String fileURL;
    public String thumbnailURL;
    public String audioURL;
    public String userDescription;
    public String originalFileURL;
    public String originalName;
    public Date creationDate;
    public Date editDate;
    public boolean hasLocation;
    public boolean hasAudio;
    public boolean external;
    public double longitude;
    public double latitude;
    // The library's tick box; it is not stored.
    public transient boolean isSelected;

    public boolean isJPEG() {
        return hasExtension(".jpg") || hasExtension(".jpeg");
    }

    public boolean isAVI() {
        return hasExtension(".avi");
    }

    // Downloads keep the camera's upper-case extensions, so the case is ignored.
    private boolean hasExtension(String ext) {
        // A null fileURL counts as no match.
        return fileURL != null && fileURL.toLowerCase().endsWith(ext);
    }

    /**
     * Deletes the entry's image, thumbnail, audio and stored record.
     */
    public void releaseResources(Context context) {
        // The record's name is derived from fileURL, so fileURL must still hold the value it was
        // saved under; null names are skipped.
        for (String file : new String[] { fileURL, thumbnailURL, audioURL, Toni.recordName(this) }) {
            if (file != null)
                context.deleteFile(file);
        }
    }
}
