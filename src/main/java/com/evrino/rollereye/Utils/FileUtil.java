package com.evrino.rollereye.Utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * File helpers: create, rename, copy from a content Uri, MIME type, share Uri, gallery insert and
 * free space.
 */
public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * Authority of the app's FileProvider (declared in the manifest).
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.evrino.rollereye.fileprovider";

    /**
     * File that DebugActivity's test output is appended to (in external storage, next to the
     * testImg folder it reads).
     */
    private static final String DEBUG_FILE_NAME = "testImgResult.txt";

    // Extensions MimeTypeMap may not know about
    private static final String[][] MIME_MAP_TABLE = {
            {"html", "text/html"}, {"htm", "text/html"}, {"txt", "text/plain"}, {"log", "text/plain"},
            {"json", "application/json"}, {"pdf", "application/pdf"}, {"zip", "application/zip"},
            {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
            {"bmp", "image/bmp"}, {"mp4", "video/mp4"}, {"3gp", "video/3gpp"}, {"mov", "video/quicktime"},
            {"avi", "video/x-msvideo"}, {"mp3", "audio/mpeg"}, {"wav", "audio/x-wav"}, {"aac", "audio/aac"},
    };

    /**
     * Makes sure the file exists: missing parent folders and the file itself are created. An
     * existing file is returned as it is (its content is kept).
     */
    public static File createFile(File file) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * File name without its last extension: "game.scout" gives "game", "a.b.html" gives "a.b", a
     * name without a dot is returned unchanged.
     */
    public static String getFileNameNoEx(String filename) {
        if (filename != null && filename.length() > 0) {
            int dot = filename.lastIndexOf('.');
            if (dot > -1 && dot < filename.length()) {
                return filename.substring(0, dot);
            }
        }
        return filename;
    }

    /**
     * Renames the file in its folder to newName, keeping its extension ("old.scout" with "new" gives
     * "new.scout"). Returns the renamed file, or the original file when the rename cannot be done
     * (a file with that name exists, or the file system refuses).
     */
    public static File renameFile(File file, String newName) {
        if (file == null || newName == null || newName.length() == 0) {
            return file;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String extension = dot > -1 ? name.substring(dot) : "";
        File newFile = new File(file.getParentFile(), newName + extension);
        if (newFile.getAbsolutePath().equals(file.getAbsolutePath())) {
            return file;
        }
        if (newFile.exists()) {
            Log.i(TAG, "renameFile: target exists " + newFile.getAbsolutePath());
            return file;
        }
        if (file.renameTo(newFile)) {
            return newFile;
        }
        Log.i(TAG, "renameFile: failed " + file.getAbsolutePath());
        return file;
    }

    /**
     * MIME type from the file's extension ("text/html" for .html), the wildcard type when unknown.
     */
    public static String getMIMEType(File file) {
        String type = "*/*";
        if (file == null) {
            return type;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return type;
        }
        String end = name.substring(dot + 1).toLowerCase(Locale.US);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
        if (mime != null && mime.length() > 0) {
            return mime;
        }
        for (String[] entry : MIME_MAP_TABLE) {
            if (entry[0].equals(end)) {
                return entry[1];
            }
        }
        return type;
    }

    /**
     * content:// Uri of a file for other apps (share, open), through the app's FileProvider.
     */
    public static Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
    }

    /**
     * Free bytes of external storage (where the app keeps its downloads).
     */
    public static long readSDCard(Context context) {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = Environment.getExternalStorageDirectory();
        }
        if (dir == null || !dir.exists()) {
            dir = context.getExternalFilesDir(null);
        }
        if (dir == null || !dir.exists()) {
            dir = context.getFilesDir();
        }
        return dir.getUsableSpace();
    }

    /**
     * Path of a file the user picked (ACTION_GET_CONTENT / ACTION_OPEN_DOCUMENT result). file://
     * gives its path; media and document Uris give the _data path when the provider has one.
     * Otherwise the path is built from the display name in the app cache folder, so the caller can
     * still read the name and type; the content itself must then be read from the Uri (saveFile).
     * Returns null when nothing is known about the Uri.
     */
    public static String getChooseFileResultPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            return null;
        }

        String path = null;
        try {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                String authority = uri.getAuthority();
                String docId = DocumentsContract.getDocumentId(uri);
                if ("com.android.externalstorage.documents".equals(authority)) {
                    // "primary:Download/game.html"
                    String[] split = docId.split(":");
                    if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
                        path = Environment.getExternalStorageDirectory() + File.separator + split[1];
                    }
                } else if ("com.android.providers.downloads.documents".equals(authority)) {
                    if (docId.startsWith("raw:")) {
                        path = docId.substring(4);
                    } else {
                        try {
                            Uri contentUri = ContentUris.withAppendedId(
                                    Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                            path = getDataColumn(context, contentUri, null, null);
                        } catch (NumberFormatException e) {
                            path = null;
                        }
                    }
                } else if ("com.android.providers.media.documents".equals(authority)) {
                    String[] split = docId.split(":");
                    Uri contentUri = null;
                    if ("image".equals(split[0])) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(split[0])) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(split[0])) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    } else {
                        contentUri = MediaStore.Files.getContentUri("external");
                    }
                    if (split.length > 1) {
                        path = getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                    }
                }
            } else {
                path = getDataColumn(context, uri, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (path != null && path.length() > 0) {
            return path;
        }

        String displayName = getDisplayName(context, uri);
        if (displayName == null) {
            displayName = uri.getLastPathSegment();
        }
        if (displayName == null) {
            return null;
        }
        return context.getCacheDir().getAbsolutePath() + File.separator + new File(displayName).getName();
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        final String column = MediaStore.MediaColumns.DATA;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static String getDisplayName(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Copies the content behind uri into file (overwriting it).
     */
    public static void saveFile(Context context, Uri uri, File file) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        OutputStream out;
        try {
            out = new FileOutputStream(file, false);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        // copy() closes both streams.
        copy(in, out);
    }

    /**
     * Adds a local photo or video to the system gallery (MediaStore). Images go to Pictures,
     * videos to Movies, in a folder named after the app. Returns the new MediaStore row id (> 0),
     * or -1 when the file is missing or the insert fails.
     */
    public static long saveMediaGallay(Context context, String path) {
        if (path == null) {
            return -1;
        }
        File file = new File(path);
        if (!file.exists()) {
            return -1;
        }
        String mimeType = getMIMEType(file);
        boolean isVideo = mimeType.startsWith("video/");
        Uri collection = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.TITLE, getFileNameNoEx(file.getName()));
        values.put(MediaStore.MediaColumns.MIME_TYPE, "*/*".equals(mimeType) ? (isVideo ? "video/mp4" : "image/jpeg") : mimeType);
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.MediaColumns.SIZE, file.length());

        Uri uri = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String folder = (isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES)
                        + File.separator + getAppFolderName(context);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                uri = resolver.insert(collection, values);
                if (uri == null) {
                    return -1;
                }
                InputStream in = new FileInputStream(file);
                OutputStream out = resolver.openOutputStream(uri);
                if (out == null) {
                    in.close();
                    resolver.delete(uri, null, null);
                    return -1;
                }
                copy(in, out);
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, done, null, null);
            } else {
                // The file stays where it is; the gallery row points at it.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(collection, values);
                if (uri == null) {
                    return -1;
                }
            }
            return ContentUris.parseId(uri);
        } catch (Exception e) {
            e.printStackTrace();
            if (uri != null) {
                try {
                    resolver.delete(uri, null, null);
                } catch (Exception ignored) {
                }
            }
            return -1;
        }
    }

    private static String getAppFolderName(Context context) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        String name = label != null ? JCType.MatchFileName(label.toString()) : "";
        return name.length() > 0 ? name : context.getPackageName();
    }

    /**
     * Appends text to the debug result file in external storage.
     */
    public static void writeFile(String content) {
        if (content == null) {
            return;
        }
        FileWriter writer = null;
        try {
            File file = createFile(new File(Environment.getExternalStorageDirectory(), DEBUG_FILE_NAME));
            writer = new FileWriter(file, true);
            writer.write(content);
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } finally {
            out.close();
            in.close();
        }
    }
}
