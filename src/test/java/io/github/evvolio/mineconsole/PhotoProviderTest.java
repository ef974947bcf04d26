/*
 * Exercises PhotoProvider through the ordinary ContentResolver. A URI from prepare is written as
 * the camera would and read back as a page would. Querying it reports its name and its real size,
 * and its type is JPEG. file turns only an exact lowercase capture name, directly under the
 * capture authority, into a file and rejects every other URI with IllegalArgumentException.
 */
package io.github.evvolio.mineconsole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Test
    public void servesCapturesByNameSizeAndType() throws Exception {
        Uri photo = PhotoProvider.prepare(context);
        // Mode "w" opens the capture for writing. The four bytes written here are what the later
        // read and SIZE checks expect.
        try (OutputStream camera = resolver.openOutputStream(photo, "w")) {
            camera.write(new byte[] {1, 2, 3, 4});
        }
        try (InputStream page = resolver.openInputStream(photo)) {
            assertArrayEquals(new byte[] {1, 2, 3, 4}, page.readAllBytes());
        }
        // Even with a null projection the row carries DISPLAY_NAME and SIZE. SIZE is 4, the length
        // of the bytes actually written.
        try (Cursor row = resolver.query(photo, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(photo.getLastPathSegment(), row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(4, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("image/jpeg", resolver.getType(photo));
        // Appending one more path segment to a valid capture URI is enough to make it rejected.
        Uri other = photo.buildUpon().appendPath("x").build();
        assertThrows(IllegalArgumentException.class, () -> resolver.openInputStream(other));
    }

    @Test
    public void fileTakesOnlyCaptureNamesUnderItsAuthority() {
        // The accepted form is a lowercase UUID followed by ".jpg".
        String name = "0f8c6a2e-4d1b-4c7a-9e3f-2b5d8a1c6e90.jpg";
        assertEquals(name, PhotoProvider.file(context, Uri.parse("content://io.example.mineconsole.capture/" + name)).getName());
        // The rejected cases are, in order: another authority, an extra path segment, an encoded
        // "../" prefix, an uppercase UUID and an added ".png". Each URI is passed as the assertion
        // message, so a failure names the case.
        for (String bad : new String[] {"content://io.example.mineconsole.other/" + name,
                "content://io.example.mineconsole.capture/capture/" + name,
                "content://io.example.mineconsole.capture/..%2F" + name,
                "content://io.example.mineconsole.capture/0F8C6A2E-4D1B-4C7A-9E3F-2B5D8A1C6E90.jpg",
                "content://io.example.mineconsole.capture/" + name + ".png"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> PhotoProvider.file(context, Uri.parse(bad)));
        }
    }
}
