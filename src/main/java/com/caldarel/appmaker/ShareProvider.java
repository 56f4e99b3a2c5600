/*
 * Serves files from the app cache's "shared" subdirectory through a content provider. openFile
 * takes the URI's last path segment as a file name and opens that file read-only. getType reports
 * every URI as text/html. Query, insert, delete and update do nothing.
 */
package com.caldarel.appmaker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves files from cacheDir/shared/ read-only, as text/html. */
public class ShareProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Rejecting ".." and "/" means the name can only resolve to a direct child of the shared
        // directory.
        if (name == null || name.contains("..") || name.contains("/")) {
            throw new FileNotFoundException("bad name");
        }
        File dir = new File(getContext().getCacheDir(), "shared");
        File file = new File(dir, name);
        if (!file.exists()) throw new FileNotFoundException(name);
        // The requested mode is ignored, so writes are never granted.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "text/html";
    }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
