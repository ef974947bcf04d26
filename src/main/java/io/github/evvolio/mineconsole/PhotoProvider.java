/*
 * Serves JPEG capture files stored under cache/capture through content URIs under AUTHORITY.
 * prepare deletes files older than a day, creates an empty file with a random UUID name and
 * returns its URI. Every provider method maps a URI back to a file through file, which accepts
 * only one path segment of UUID form ending in .jpg, so no URI can reach outside that directory.
 * Files can be opened and their name and size queried, while insert, update and delete throw.
 */
package io.github.evvolio.mineconsole;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

public final class PhotoProvider extends ContentProvider {
  private static final String AUTHORITY = "io.example.mineconsole.capture";

  static Uri prepare(Context context) throws IOException {
    File directory = new File(context.getCacheDir(), "capture");
    // Fails unless the directory already exists or can be created.
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
    File[] old = directory.listFiles();
    if (old != null) for (File file : old) {
      // 86,400,000 ms is 24 hours.
      if (System.currentTimeMillis() - file.lastModified() > 86_400_000L) file.delete();
    }
    String name = UUID.randomUUID() + ".jpg";
    // createNewFile returns false if the name already exists, which is treated as a failure.
    if (!new File(directory, name).createNewFile()) throw new IOException();
    return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath(name).build();
  }

  static File file(Context context, Uri uri) {
    String name = uri.getLastPathSegment();
    // A UUID string is 36 characters, so the pattern rejects path separators, dot segments and any
    // other name.
    if (!AUTHORITY.equals(uri.getAuthority()) || uri.getPathSegments().size() != 1 || name == null || !name.matches("[a-f0-9-]{36}\\.jpg")) {
      throw new IllegalArgumentException();
    }
    return new File(new File(context.getCacheDir(), "capture"), name);
  }

  @Override public boolean onCreate() {
    return true;
  }

  @Override public String getType(Uri uri) {
    // Called only to validate the URI; a foreign or malformed one throws IllegalArgumentException.
    file(getContext(), uri);
    return "image/jpeg";
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // The caller's mode is passed through, so a writer can fill the empty file that prepare
    // created.
    return ParcelFileDescriptor.open(file(getContext(), uri), ParcelFileDescriptor.parseMode(mode));
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    File file = file(getContext(), uri);
    if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    MatrixCursor cursor = new MatrixCursor(projection);
    Object[] row = new Object[projection.length];
    for (int i = 0; i < projection.length; i++) {
      if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = file.getName();
      // Requested columns other than these two stay null in the row.
      if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
    }
    cursor.addRow(row);
    return cursor;
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }

  @Override public int delete(Uri uri, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }
}
