// Stand-in for the device's MediaStore image store under Robolectric (the host's part): a content
// provider over a folder of image files, answering the queries Main_Picker, Gallery_Pick and
// ChatDetailFragment make. Rows live in memory; set `folder`, then register it for MediaStore.AUTHORITY.
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageStoreProvider extends ContentProvider {

    /** The image folder, scanned by onCreate; null means a fresh empty folder in the cache dir. */
    public static File folder;

    public static final String DATE_ADDED = MediaStore.Images.Media.DATE_ADDED;
    private static final String[] ALL_COLUMNS =
            {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, DATE_ADDED};
    private static final Pattern ID_SELECTION = Pattern.compile("\\s*_id\\s*=\\s*'?(\\d+|\\?)'?\\s*");

    static class Row {
        final long id;
        final File file;
        final long dateAdded;

        Row(long id, File file, long dateAdded) {
            this.id = id;
            this.file = file;
            this.dateAdded = dateAdded;
        }
    }

    private final List<Row> rows = new ArrayList<>();
    private File dir;

    @Override
    public boolean onCreate() {
        dir = folder != null ? folder : new File(getContext().getCacheDir(), "image-store");
        dir.mkdirs();
        File[] files = dir.listFiles();
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int byDate = Long.compare(a.lastModified(), b.lastModified());
                return byDate != 0 ? byDate : a.getName().compareTo(b.getName());
            }
        });
        long id = 1;
        for (File f : files) {
            if (f.isFile() && !f.isHidden()) {
                rows.add(new Row(id++, f, f.lastModified() / 1000));
            }
        }
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        String[] columns = projection != null ? projection : ALL_COLUMNS;
        List<Row> found = select(uri, selection, selectionArgs);
        // Only a sort order of DATE_ADDED DESC is honored; any other order leaves rows in
        // ascending id order, unlike MediaStore, which applies any SQL ORDER BY.
        if (sortOrder != null && sortOrder.trim().equalsIgnoreCase(DATE_ADDED + " DESC")) {
            // Newest first; equal seconds fall back to the later id.
            Collections.sort(found, new Comparator<Row>() {
                @Override
                public int compare(Row a, Row b) {
                    int byDate = Long.compare(b.dateAdded, a.dateAdded);
                    return byDate != 0 ? byDate : Long.compare(b.id, a.id);
                }
            });
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Row row : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = value(row, columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static Object value(Row row, String column) {
        if (MediaStore.Images.Media._ID.equals(column)) {
            return row.id;
        } else if (MediaStore.Images.Media.DATA.equals(column)) {
            return row.file.getAbsolutePath();
        } else if (DATE_ADDED.equals(column)) {
            return row.dateAdded;
        }
        return null;
    }

    /** Rows in ascending id order matching the uri's id and a selection "_id=N" (or "_id=?"). */
    private List<Row> select(Uri uri, String selection, String[] selectionArgs) {
        Long wanted = idOf(uri);
        if (selection != null && !selection.trim().isEmpty()) {
            Matcher m = ID_SELECTION.matcher(selection);
            if (!m.matches()) {
                // Only an _id equality is understood; MediaStore accepts general SQL selections.
                throw new UnsupportedOperationException("selection not supported by the image store stand-in: " + selection);
            }
            String id = m.group(1).equals("?") ? selectionArgs[0] : m.group(1);
            long selected = Long.parseLong(id.trim());
            if (wanted != null && wanted != selected) {
                return new ArrayList<>();
            }
            wanted = selected;
        }
        List<Row> found = new ArrayList<>();
        for (Row row : rows) {
            if (wanted == null || row.id == wanted) {
                found.add(row);
            }
        }
        return found;
    }

    private static Long idOf(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.valueOf(last) : null;
    }

    /** A new, empty file that is the newest image; the camera writes into it through openFile. */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // The ContentValues are ignored and the file is always named IMG_ with the id and .jpg,
        // while MediaStore stores the given columns such as display name and MIME type.
        long id = 1;
        long dateAdded = System.currentTimeMillis() / 1000;
        for (Row row : rows) {
            id = Math.max(id, row.id + 1);
            dateAdded = Math.max(dateAdded, row.dateAdded + 1);
        }
        File file = new File(dir, "IMG_" + id + ".jpg");
        try {
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        rows.add(new Row(id, file, dateAdded));
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<Row> found = select(uri, selection, selectionArgs);
        for (Row row : found) {
            row.file.delete();
            rows.remove(row);
        }
        return found.size();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always reports zero rows and changes nothing, whereas MediaStore writes the values to
        // matching rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return idOf(uri) != null ? "image/*" : "vnd.android.cursor.dir/image";
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Long id = idOf(uri);
        for (Row row : rows) {
            if (id != null && row.id == id) {
                return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode));
            }
        }
        throw new FileNotFoundException("no image " + uri);
    }
}
