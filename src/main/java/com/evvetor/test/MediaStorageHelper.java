/*
 * Handles storage access, file downloads and MediaStore lookups for JsbHelper's video sharing.
 * downloadFile fetches a URL with a lazily created OkHttp client. saveStream writes it to
 * downloadDir under the URL's last path segment and queues a media scan. JsbHelper.shareVideo
 * later rebuilds that same path and asks getVideoUri for a content URI. Permission checks and
 * requests depend on the Android version and on the static activity, which must be set first.
 */
package com.evvetor.test;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Static storage, permission and download helpers. activity is handed over by JsbHelper.init and
 * again by each downloadFile.
 */
public class MediaStorageHelper {
    static AppActivity activity;

    /**
     * The two runtime permissions checked and requested on Android M through Q.
     */
    private static String[] storagePermissions;
    /**
     * Created on the first download and reused for later ones.
     */
    private static OkHttpClient httpClient;
    public static int requestCode; // 请求码
    /**
     * Fixed directory ending in a slash; callers append a bare file name.
     */
    public static String downloadDir;

    static {
        storagePermissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        requestCode = 9999;
        downloadDir = "/storage/emulated/0/";
    }

    /**
     * downloadFile reports a failed call, a non-2xx response, a missing body or a save error
     * through onFailure, and the saved absolute path through onSuccess.
     */
    public interface DownloadCallback {
        void onSuccess(String filePath);

        void onFailure(String msg);
    }

    /**
     * 下载文件
     */
    public static void downloadFile(AppActivity activity, String url, final DownloadCallback callback) {
        // Callbacks run on the HTTP client's background thread. A read or write error in
        // saveStream is reported through onFailure.
        MediaStorageHelper.activity = activity;
        // Kept for saveStream and the media scan inside the asynchronous callback.
        final Context appContext = activity;
        if (null == httpClient) {
            httpClient = new OkHttpClient();
        }
        Request request = new Request.Builder().url(url).build();
        // enqueue returns at once; the request runs on OkHttp's dispatcher threads.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (null != callback) {
                    callback.onFailure(e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // isSuccessful holds only for 2xx codes; anything else is reported with the
                // response's text form.
                if (!response.isSuccessful()) {
                    if (null != callback) {
                        callback.onFailure("Unexpected code " + response);
                    }
                    return;
                }
                ResponseBody body = response.body();
                if (body != null) {
                    String filePath;
                    try {
                        filePath = saveStream(appContext, url, body.byteStream());
                    } catch (IOException e) {
                        if (null != callback) {
                            callback.onFailure(e.getMessage());
                        }
                        return;
                    } finally {
                        // The body is closed on every path here, which also closes the stream
                        // saveStream read from.
                        body.close();
                    }
                    if (null != callback) {
                        callback.onSuccess(filePath);
                    }
                } else {
                    if (null != callback) {
                        callback.onFailure("Response body is null");
                    }
                }
            }
        });
    }

    public static boolean hasStoragePermission() {
        // Below M permissions are granted at install time, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From R on only all-files access counts; the two legacy permissions are not
                // checked.
                return Environment.isExternalStorageManager();
            } else {
                List<String> missingPermissions = new ArrayList<>();
                for (String permission : storagePermissions) {
                    if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        missingPermissions.add(permission);
                    }
                }
                if (missingPermissions.size() > 0) {//有权限没有通过，需要申请
                    return false;
                } else {
                    //说明权限都已经通过
                    return true;
                }
            }
        }
        return true;
    }

    public static boolean fileExists(String filePath) {
        // A missing file returns false, and any exception, such as the NullPointerException new
        // File throws for a null path, also gives false.
        boolean exists = true;
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return false;
            }
        } catch (Exception ex) {
            exists = false;
        }
        return exists;
    }

    public static Uri getVideoUri(File file) {
        int id = queryVideoId(file);
        // -1 means no MediaStore row; otherwise the id is appended, so 7 gives the external video
        // content URI ending in /7.
        if (id == -1) {
            return null;
        } else {
            Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            return Uri.withAppendedPath(baseUri, String.valueOf(id));
        }
    }

    public static Uri insertVideo(String fpath) {
        ContentValues values = new ContentValues(4);
        long current = System.currentTimeMillis();
        // DATE_ADDED is in seconds, so 5,000 ms is stored as 5.
        values.put(MediaStore.Video.Media.DATE_ADDED, current / 1000L);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/*");
        values.put(MediaStore.Video.Media.DATA, fpath);
        ContentResolver contentResolver = activity.getContentResolver();
        return contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Range is suppressed because getColumnIndex may return -1 in general, while _ID is in the
     * projection here.
     */
    @SuppressLint("Range")
    private static int queryVideoId(File file) {
        int id = -1;
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] columns = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.DISPLAY_NAME
        };
        String selection = MediaStore.Video.Media.DATA + "=?";
        String[] args = new String[]{file.getAbsolutePath()};
        ContentResolver resolver = activity.getContentResolver();
        Cursor cursor = resolver.query(uri, columns, selection, args, null);
        if (null == cursor) {
            return id;
        }
        // All matching rows are walked, so with several rows for one path the last row's id wins;
        // -1 stays when none match.
        if (cursor.moveToFirst()) {
            do {
                id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return id;
    }

    private static String getStorageRoot(Context context) {
        File root = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // From Q on, the root is found by climbing from the app's external files directory
            // until the path no longer contains /Android, so .../0/Android/data/pkg/files climbs
            // to .../0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                File f = context.getExternalFilesDir("");
                for (;;) {
                    assert f != null;
                    f = f.getParentFile();
                    assert f != null;
                    if (!(f.getAbsolutePath().contains("/Android"))) break;
                }
                root = Objects.requireNonNull(f);
            } else {
                root = Environment.getExternalStorageDirectory();
            }
        } else { // sd 卡未挂载
            // Without mounted external storage the system root directory is returned.
            root = Environment.getRootDirectory();
        }
        return root.getAbsolutePath();
    }

    private static String saveStream(Context context, String url, InputStream inputStream) throws IOException {
        String[] parts = url.split("/");
        // The name is everything after the last slash, query string included, and an existing file
        // of that name is overwritten.
        String fname = parts[parts.length - 1];
        String fpath = MediaStorageHelper.downloadDir + fname;
        File file = new File(fpath);
        byte[] buf = new byte[4096];
        FileOutputStream fos = new FileOutputStream(file);
        try {
            while (true) {
                // Copies in 4096-byte chunks until read returns -1 at end of stream.
                int bytes = inputStream.read(buf);
                if (bytes == -1) {
                    break;
                } else {
                    fos.write(buf, 0, bytes);
                }
            }
            fos.flush();
        } finally {
            fos.close();
        }
        String[] paths = new String[]{
                file.getAbsolutePath()
        };
        // The scan runs asynchronously, so the file may have no MediaStore row yet when this
        // returns.
        MediaScannerConnection.scanFile(context, paths, null, null);
        return file.getAbsolutePath();
    }

    public static void requestStoragePermission() {
        // Below M there is nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!Environment.isExternalStorageManager()) {
                    // From R on the user must grant all-files access on this settings screen; the
                    // result comes back to AppActivity.onActivityResult with requestCode.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    Uri data = Uri.parse("package:" + activity.getPackageName());
                    intent.setData(data);
                    activity.startActivityForResult(intent, requestCode);
                }
            } else {
                List<String> missingPermissions = new ArrayList<>();//权限集合
                for (String permission : storagePermissions) {
                    if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        missingPermissions.add(permission);
                    }
                }
                if (missingPermissions.size() > 0) {//有权限没有通过，需要申请
                    // Only the missing permissions are requested; their result arrives through the
                    // permission-result callback, not onActivityResult.
                    String[] permissions = missingPermissions.toArray(new String[missingPermissions.size()]);
                    if (permissions != null) {
                        activity.requestPermissions(permissions, requestCode);
                    }
                } else {
                    //说明权限都已经通过
                }
            }
        } catch (Throwable ex) {
            // Any failure, such as no activity handling the settings intent, is only printed.
            ex.printStackTrace();
        }
    }
}
