/*
 * Serves files from the app's cache "update" folder as read-only content Uris, so that an install
 * intent can read a downloaded APK. uriFor builds a Uri whose last path segment names the file,
 * and openFile resolves that segment against downloadDir. getType reports the package archive type
 * for every Uri. The query, insert, delete and update methods change nothing and return only null
 * or 0.
 */
package org.teltevik.mymemo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Hands a downloaded update to the package installer as a content:// Uri (a file:// Uri is refused from targetSdk 24 on). */
public class ApkProvider extends ContentProvider {
    static final String AUTHORITY = "org.teltevik.mymemo.apk";
    static final String APK_TYPE = "application/vnd.android.package-archive";

    /**
     * Two callers must agree on this folder: the main screen passes its path to ApkDownload as the
     * place to save the file, and openFile reads from it.
     */
    static File downloadDir(Context context) {
        return new File(context.getCacheDir(), "update");
    }

    static Uri uriFor(String fileName) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(fileName).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the last path segment is used. The mode argument is ignored, so the file is always
        // opened read-only. A file that does not exist makes ParcelFileDescriptor.open throw
        // FileNotFoundException.
        File file = new File(downloadDir(getContext()), uri.getLastPathSegment());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return APK_TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
