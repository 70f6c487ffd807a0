/*
 * Reads and writes text in the app's private files, saves a user blacklist, exports a file to
 * shared storage and caches a bitmap. Plain names are resolved through getConfigInfoPath into the
 * private files directory. getListFromFile and writeListToFile use one line per entry. The
 * blacklist path updates BlacklistUtils first and then writes the blacklistConfig file.
 * saveFileToStorage copies a file into MediaStore images. cacheBitmap encodes to PNG and
 * overwrites one tmp.png in the cache directory.
 */
package com.miui.contentextension.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.miui.contentextension.App;
import com.miui.contentextension.setting.whitelist.utils.BlacklistUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
    /**
     * Returns an empty string when the asset cannot be opened; read errors inside
     * readFileFromReader return whatever was read before them.
     */
    public static String readFileFromAssets(Context context, String fileName) {
        Resources resources = context.getResources();
        try {
            return readFileFromReader(new InputStreamReader(resources.getAssets().open(fileName)));
        } catch (IOException e) {
            LogUtils.e("Taplus.FileUtils", "IOException", e);
        }
        return "";
    }

    /**
     * Joins lines with no separator, so "a\nb" becomes "ab". The reader passed in is closed before
     * returning.
     */
    public static String readFileFromReader(Reader reader) {
        StringBuilder sb = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(reader);
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
        } catch (FileNotFoundException e) {
            LogUtils.e("Taplus.FileUtils", "FileNotFoundException", e);
        } catch (IOException e) {
            LogUtils.e("Taplus.FileUtils", "IOException", e);
        } finally {
            // Both the wrapped reader and the wrapper are closed; closeQuietly swallows any error
            // from the second close.
            closeQuietly(reader);
            closeQuietly(bufferedReader);
        }
        return sb.toString();
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads one entry per line from a file in the private files directory; a missing file yields
     * an empty list.
     */
    public static List<String> getListFromFile(Context context, String path) {
        List<String> list = new ArrayList<>();
        BufferedReader buff = null;
        try {
            path = getConfigInfoPath(context, path);
            buff = new BufferedReader(new FileReader(path), 1024);
        } catch (FileNotFoundException e) {
            LogUtils.e("Taplus.FileUtils", "FileNotFoundException = " + e.getMessage());
        }

        String line = null;
        while (buff != null) {
            try {
                line = buff.readLine();
            } catch (IOException e) {
                break;
            }
            // Reading stops at end of file and at the first empty line, so "a\n\nb" gives [a].
            if (TextUtils.isEmpty(line)) {
                break;
            }
            list.add(line);
        }
        if (buff != null) {
            closeQuietly(buff);
        }
        return list;
    }

    /**
     * Updates the in-memory blacklist through BlacklistUtils, then writes it to the
     * blacklistConfig file in the same order.
     */
    public static void writeBlacklistFromUser(Context context, List<String> datas) {
        LogUtils.i("Taplus.FileUtils", "writeBlacklistFromUser data = " + datas);
        BlacklistUtils.setBlackListData(datas);
        writeListToFile(context, datas, "blacklistConfig");
    }

    /**
     * The user's blacklist, kept where writeBlacklistFromUser keeps it.
     */
    public static void writeBlackListToFile(Context context, List<String> datas) {
        // Passes a copy so the caller's list is not the one handed on.
        writeBlacklistFromUser(context, new ArrayList<>(datas));
    }

    public static List<String> getBlackListFromFile(Context context) {
        return BlacklistUtils.getBlackListFromUser(context);
    }

    /**
     * getFileStreamPath resolves the name inside the private files directory and rejects names
     * that contain a path separator.
     */
    public static String getConfigInfoPath(Context context, String name) {
        File file = context.getFileStreamPath(name);
        return file.getAbsolutePath();
    }

    /**
     * Does nothing for null data. Otherwise it overwrites the file, writing each string in the
     * platform default charset followed by '\n'.
     */
    public static void writeListToFile(Context context, List<String> data, String path) {
        if (data != null) {
            File file = new File(getConfigInfoPath(context, path));
            FileOutputStream fout = null;
            try {
                // If the file neither exists nor can be created, nothing is written and no error
                // is logged.
                if (file.exists() || file.createNewFile()) {
                    fout = new FileOutputStream(file, false);
                    for (String line : data) {
                        fout.write(line.getBytes());
                        fout.write('\n');
                    }
                }
            } catch (IOException e) {
                LogUtils.e("Taplus.FileUtils", "writeBlackListToFile", e);
            } finally {
                Utilities.closeFileSafely(fout);
            }
        }
    }

    /**
     * Copies the file into shared images when external storage is mounted. It returns true only
     * after every byte is written, and false when storage is not mounted, the insert gives no Uri
     * or an IOException occurs.
     */
    public static boolean saveFileToStorage(Context context, File oldFile) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String relativePath = Environment.DIRECTORY_DCIM + File.separator + "taplus/taplus_image/";
            // The display name is the current time in milliseconds, and the MIME type is always
            // image/png whatever the file holds.
            String imageName = String.valueOf(System.currentTimeMillis());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Q on the image lands in DCIM/taplus/taplus_image/; earlier releases let
                // MediaStore pick the location.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                values.put(MediaStore.MediaColumns.IS_PENDING, false);
            }

            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                InputStream is = null;
                OutputStream os = null;
                try {
                    is = new FileInputStream(oldFile);
                    os = context.getContentResolver().openOutputStream(uri);
                    // Copies in 1024-byte chunks until read returns -1.
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = is.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                    return true;
                } catch (IOException exception) {
                    exception.printStackTrace();
                } finally {
                    closeQuietly(is);
                    closeQuietly(os);
                }
            }
        }
        return false;
    }

    /**
     * Returns the size in bytes of the PNG encoding written to tmp.png. PNG is lossless, so the
     * quality value 100 does not change the output.
     */
    public static int cacheBitmap(Bitmap bitmap) {
        byte[] bytes = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            bytes = baos.toByteArray();
            cacheBitmap(bytes);
        } finally {
            closeQuietly(baos);
        }
        return bytes == null ? 0 : bytes.length;
    }

    /**
     * Each call overwrites the same tmp.png in the cache directory; an existing file is truncated
     * when the stream opens.
     */
    public static void cacheBitmap(byte[] bytes) {
        File tmp = new File(App.getInstance().getCacheDir(), "tmp.png");
        FileOutputStream fos = null;
        try {
            tmp.createNewFile();
            fos = new FileOutputStream(tmp);
            fos.write(bytes);
            fos.flush();
        } catch (IOException e) {
            LogUtils.e("Taplus.FileUtils", "cacheBitmap", e);
        } finally {
            FileUtils.closeQuietly(fos);
        }
    }

    /**
     * Looks in the private files directory, the same place getConfigInfoPath resolves names.
     */
    public static boolean isFileExist(Context context, String filePath) {
        File file = context.getFileStreamPath(filePath);
        return file.exists();
    }
}
