/*
 * Serves the app's own installed APK, read-only, through one fixed content URI so other apps can
 * receive it as a file. Every entry point first checks the URI with requireInstaller. The query
 * method reports a display name built from the installed version, along with the file size. The
 * openFile method hands out a read-only descriptor to the APK at the application's source
 * directory, while insert, update and delete always throw.
 */
package art.letscreate.nameorigins;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class InstallerShareProvider extends ContentProvider {
    public static final String AUTHORITY = "art.letscreate.nameorigins.installer";
    /**
     * The only URI the provider accepts; requireInstaller compares its path exactly.
     */
    public static final String URI = "content://" + AUTHORITY + "/installer";
    public static final String MIME_TYPE = "application/vnd.android.package-archive";

    @Override
    public boolean onCreate() {
        // Creation succeeds only when the provider is attached to a context.
        return getContext() != null;
    }

    private void requireInstaller(Uri uri) {
        // Accepts only the exact content URI with path /installer and no query or fragment;
        // anything else, including null, throws IllegalArgumentException.
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ||
                !AUTHORITY.equals(uri.getAuthority()) || !"/installer".equals(uri.getEncodedPath()) ||
                uri.getEncodedQuery() != null || uri.getEncodedFragment() != null) {
            throw new IllegalArgumentException("Only the Name Roots installer URI is supported.");
        }
    }

    private File installedApk() {
        Context context = getContext();
        if (context == null) throw new IllegalStateException("Installer provider is not attached.");
        // sourceDir points at the installed base APK, so the file served is always the installed
        // one and no copy is made.
        return new File(context.getApplicationInfo().sourceDir);
    }

    private String displayName() {
        Context context = getContext();
        if (context == null) throw new IllegalStateException("Installer provider is not attached.");
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = info.versionName;
            // Falls back to versionCode when versionName is missing or empty; for example, a null
            // versionName with versionCode 7 yields a name ending in -7.apk.
            return "Name-Roots-" + (version == null || version.isEmpty()
                    ? String.valueOf(info.versionCode) : version) + ".apk";
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("The installed Name Roots version is unavailable.", e);
        }
    }

    @Override
    public String getType(Uri uri) {
        requireInstaller(uri);
        return MIME_TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        requireInstaller(uri);
        // A null projection returns both openable columns; a given projection is cloned so the
        // caller's array is not kept.
        String[] columns = projection == null
                ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
                : projection.clone();
        Object[] values = new Object[columns.length];
        for (int index = 0; index < columns.length; index++) {
            // Columns other than display name and size stay null in the single row.
            if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) values[index] = displayName();
            else if (OpenableColumns.SIZE.equals(columns[index])) values[index] = installedApk().length();
        }
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A wrong URI is reported as FileNotFoundException, the checked exception openFile
        // declares, rather than the IllegalArgumentException thrown by the check.
        try {
            requireInstaller(uri);
        } catch (IllegalArgumentException ignored) {
            throw new FileNotFoundException("Only the Name Roots installer URI is supported.");
        }
        // Only the exact mode "r" is allowed, so write and read-write requests fail.
        if (!"r".equals(mode)) throw new FileNotFoundException("The installer can only be read.");
        File apk = installedApk();
        // Checked before opening so that a missing or unreadable APK fails with a clear
        // FileNotFoundException.
        if (!apk.isFile() || !apk.canRead()) throw new FileNotFoundException("The installed Name Roots APK is unavailable.");
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider exposes a single read-only entry, so every mutation throws.
        throw new UnsupportedOperationException("The installer provider is read-only.");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The installer provider is read-only.");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The installer provider is read-only.");
    }
}
