/*
 * InstallerShareProvider's rules: only the exact installer address is served, read-only, with the
 * installed version's file name and the APK's size; other addresses, modes and writes are refused.
 */
package art.letscreate.nameorigins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallerShareProviderTest {
    /**
     * This is the one address the provider serves. Every other case below is a variation of it.
     */
    private static final Uri INSTALLER = Uri.parse(InstallerShareProvider.URI);
    private ContentResolver resolver;
    /** The installed APK: under Robolectric, the resource package that the build made. */
    private byte[] apk;

    @Before
    public void registerProvider() throws IOException {
        // Registering the provider under its authority routes the application's resolver to it.
        Robolectric.setupContentProvider(InstallerShareProvider.class, InstallerShareProvider.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Under Robolectric, sourceDir points at the build's resource package. It is the file the
        // provider is expected to stream, so its bytes are the reference for both size and
        // content.
        apk = Files.readAllBytes(Path.of(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir));
    }

    @Test
    public void theInstallerIsServedReadOnlyWithItsTypeNameAndSize() throws IOException {
        // The APK MIME type lets a receiving app recognise the file as an installer.
        assertEquals("application/vnd.android.package-archive", resolver.getType(INSTALLER));
        try (Cursor cursor = resolver.query(INSTALLER, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The display name carries the installed version, so changing the app's version means
            // changing this expected name.
            assertEquals("Name-Roots-0.4.4.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The SIZE column must equal the APK's byte length.
            assertEquals(apk.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (ParcelFileDescriptor file = resolver.openFileDescriptor(INSTALLER, "r");
             InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(file)) {
            // The stream read through the descriptor must match the APK byte for byte.
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test
    public void otherAddressesModesAndWritesAreRefused() {
        // Each variant differs from the installer address only by a query, an extra path segment,
        // or a fragment. The provider therefore has to compare the whole address, not a prefix.
        for (String other : new String[] {InstallerShareProvider.URI + "?x=1", InstallerShareProvider.URI + "/more",
                "content://" + InstallerShareProvider.AUTHORITY + "/installer#part"}) {
            // For the same unknown address, getType throws IllegalArgumentException while opening
            // a descriptor throws FileNotFoundException.
            assertThrows(IllegalArgumentException.class, () -> resolver.getType(Uri.parse(other)));
            assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(Uri.parse(other), "r"));
        }
        // Even the right address is refused when a writable mode is asked for.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(INSTALLER, "rw"));
        // Inserting and deleting are unsupported rather than silently ignored.
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(INSTALLER, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(INSTALLER, null, null));
    }
}
