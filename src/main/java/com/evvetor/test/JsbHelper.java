/*
 * Static bridge between the game script and Android. It builds share intents, opens WhatsApp
 * chats, downloads videos before sharing them and builds underscore-joined device and attribution
 * strings. init must run first, because nearly every method uses the activity it stores. A video
 * share goes from StartReferShare to shareVideo. If the file is missing, the target is parked in
 * the pending fields, DownloadVideo fetches it, and its success callback calls shareVideo again.
 * Launched shares report back by evaluating NativeHelper.referShareOver on the GL thread.
 */
package com.evvetor.test;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.OnDeviceIdsRead;

import java.io.File;
import java.net.URLEncoder;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class JsbHelper {
    /**
     * Null until init runs.
     */
    public static AppActivity activity;
    /**
     * Filled asynchronously by fetchGoogleAdId; stays empty until the Adjust read returns a
     * non-empty ID.
     */
    private static String googleAdId = "";
    /**
     * Written by AppActivity's attribution listener and refreshed by getAdjustInfo.
     */
    public static String attributionNetwork = "";
    private static String extraInfo = "";
    /**
     * True while a share waits for its video download; set by shareVideo and cleared by
     * DownloadVideo on success, not on failure.
     */
    private static Boolean videoPending = false;
    /**
     * Target of the parked video share, replayed once the download finishes; only the video path
     * writes these.
     */
    private static String pendingPackage = "";
    private static String pendingName = "";
    private static String pendingSubject = "";
    private static final String referShareOverCallback = "NativeHelper.referShareOver";

    public static void StartReferShare(String packageName, final String name, final String subject, String type, String txt, final String video) {
        // Any other type goes to shareContent, where txt is either empty for a text share or an
        // image file path.
        if (type.equals("video")) {
            // Stored before shareVideo so that a download it starts can replay the share with the
            // same target.
            pendingPackage = packageName;
            pendingSubject = subject;
            pendingName = name;
            shareVideo(packageName, name, subject, video);
        } else {
            shareContent(packageName, name, subject, txt);
        }
    }

    public static void DownloadVideo(final String video) {
        try {
            MediaStorageHelper.downloadFile(activity, video, new MediaStorageHelper.DownloadCallback() {
                @Override
                public void onSuccess(String filePath) {
                    // Only a download started by shareVideo triggers the share; a direct
                    // DownloadVideo call just saves the file. The URL, not filePath, is passed
                    // back because shareVideo rebuilds the local path from the URL's last segment.
                    if (videoPending) {
                        videoPending = false;
                        activity.showToast("The video is ready");
                        shareVideo(pendingPackage, pendingName, pendingSubject, video);
                    }
                }

                @Override
                public void onFailure(String message) {
                    String msg = "onDownloadFailed:" + message;
                    // videoPending stays true here, so a later successful download still replays
                    // the parked share.
                    if (videoPending) {
                        activity.showToast(msg);
                    }
                }
            });

        } catch (Throwable e) {
            // Catches synchronous errors such as a malformed URL rejected by the OkHttp request
            // builder; network errors arrive through onFailure instead.
            e.printStackTrace();
        }
    }

    public static void SendMsgToWhatsapp(String num, String text) {
        try {
            Intent intent = new Intent();
            // URLEncoder uses form encoding, so "hi there" becomes "hi+there"; num is inserted as
            // given.
            String url = "https://wa.me/" + num + "?text=" + URLEncoder.encode(text, "utf-8");
            intent.setPackage("com.whatsapp");
            intent.setData(Uri.parse(url));
            // When WhatsApp is not installed startActivity throws ActivityNotFoundException, which
            // lands in the catch below.
            activity.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            activity.showToast("No WhatsApp");
        }
    }

    private static Uri getImageUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        ContentResolver cr = context.getContentResolver();
        // Looks for an existing MediaStore image row whose DATA column equals the absolute path.
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID) >= 0
                    ? cursor.getColumnIndex(MediaStore.MediaColumns._ID) : 0);
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // With no row, a new one is inserted for an existing file; a missing file yields null,
            // which the caller puts into the intent as is.
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    private static Uri getFileUri(Context context, File imageFile) {
        Uri imgUri = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            imgUri = Uri.fromFile(imageFile);
        } else {
            Uri contentUri = null;
            try {
                // The authority must match a FileProvider declared in the manifest and the file
                // must lie under its configured paths, otherwise getUriForFile throws and
                // MediaStore is tried.
                contentUri = FileProvider.getUriForFile(context, activity.getPackageName() + ".fileProvider", imageFile);
            } catch (Exception ex) {
                ex.printStackTrace();
                contentUri = getImageUri(context, imageFile);
            }
            if (contentUri == null) {
                contentUri = getImageUri(context, imageFile);
            }
            imgUri = contentUri;
        }
        return imgUri;
    }

    /**
     * Runs on the GL thread through runOnGLThread. A name of it's is evaluated as
     * NativeHelper.referShareOver('it\'s'); a null name gives the literal 'null'.
     */
    private static void notifyShareOver(final String network) {
        try {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // escape the value so it stays inside the JS string literal
                    String escaped = network == null ? null : network.replace("\\", "\\\\").replace("'", "\\'");
                    String func = referShareOverCallback + "('" + escaped + "')";
                    Cocos2dxJavascriptJavaBridge.evalString(func);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void shareContent(String packageName, final String name, String subject, String txt) {
        // The package name "sys" selects the system chooser instead of a fixed app.
        boolean isDefaultShare = packageName.equals("sys");

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // Empty txt means a plain-text share of subject; this branch never calls notifyShareOver.
        if (txt.isEmpty()) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
            String content = subject.isEmpty() ? "" : subject;
            shareIntent.putExtra("Kdescription", content);
            shareIntent.setType("text/plain");
            if (isDefaultShare) {
                activity.startActivityForResult(Intent.createChooser(shareIntent, "Share"), 80001);
            } else {
                // startActivity throws ActivityNotFoundException when the package is absent or
                // cannot take the intent.
                try {
                    shareIntent.setPackage(packageName);
                    activity.startActivity(shareIntent);
                } catch (Exception ex) {
                    activity.showToast("No " + name);
                }
            }
        } else {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
            // Non-empty txt is read as a local image path and turned into a shareable URI by
            // getFileUri.
            File imageFile = new File(txt);
            Uri fileUri = getFileUri(activity, imageFile);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.setType("image/*");
            String content = subject.isEmpty() ? "" : subject;
            shareIntent.putExtra("sms_body", subject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
            shareIntent.putExtra("Kdescription", content);

            if (isDefaultShare) {
                activity.startActivityForResult(Intent.createChooser(shareIntent, "Share"), 80002);
                // The callback fires as soon as the chooser or app is launched, not when the user
                // finishes sharing.
                notifyShareOver(name);
            } else {
                try {
                    shareIntent.setPackage(packageName);
                    activity.startActivity(shareIntent);
                    notifyShareOver(name);
                } catch (Exception ex) {
                    activity.showToast("No " + name);
                }
            }
        }
    }

    private static void shareVideo(String packageName, final String name, String subject, String videoPath) {
        // Without storage permission the share ends after the request; it has to be started again
        // once access is granted.
        if (!MediaStorageHelper.hasStoragePermission()) {
            MediaStorageHelper.requestStoragePermission();
            return;
        }

        // Same naming as saveStream: downloadDir plus the last URL segment, so a/b/clip.mp4 maps
        // to /storage/emulated/0/clip.mp4.
        String[] parts = videoPath.split("/");
        String fileName = parts[parts.length - 1];
        String filePath = MediaStorageHelper.downloadDir + fileName;
        // Missing file: park the share and download; DownloadVideo's success callback re-enters
        // this method once the file exists.
        if (!MediaStorageHelper.fileExists(filePath)) {
            activity.showToast("The video is generating, please waiting");
            videoPending = true;
            DownloadVideo(videoPath);
            return;
        }

        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (MediaStorageHelper.fileExists(filePath)) {
                File file = new File(filePath);
                // getVideoUri returns null when MediaStore has no row for this path, and the
                // intent then carries a null stream.
                uri = MediaStorageHelper.getVideoUri(file);
            } else {
                uri = MediaStorageHelper.insertVideo(filePath);
            }
        } else {
            uri = Uri.fromFile(new File(filePath));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        shareIntent.setPackage("com.google.android.youtube");
        shareIntent.putExtra(Intent.EXTRA_TITLE, "Share Title");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            // This replaces the package set above, so packageName decides which app receives the
            // video.
            shareIntent.setPackage(packageName);
            activity.startActivity(shareIntent);
            notifyShareOver(name);
        } catch (Exception ex) {
            activity.showToast("No " + name);
        }
    }

    /**
     * Nulls become empty strings and each item is followed by an underscore, then the last one is
     * removed, so ("a", null, "b") gives "a__b". No items give an empty string. A single empty
     * item gives "_", because the trim runs only when the buffer is longer than one character.
     */
    public static String joinWithUnderscore(String... texts) {
        StringBuffer buffer = new StringBuffer();
        for (String text : texts) {
            if (text == null) {
                text = "";
            }
            buffer.append(text);
            buffer.append("_");
        }
        if (buffer.length() > 1) {
            buffer.delete(buffer.length() - 1, buffer.length());
        }
        return buffer.toString();
    }

    private static boolean isPackageInstalled(String appPkg) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed.
            activity.getPackageManager().getPackageInfo(appPkg, 0);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    private static void fetchGoogleAdId(Context context) {
        Adjust.getGoogleAdId(context, new OnDeviceIdsRead() {
            @Override
            public void onGoogleAdIdRead(String googleAdId) {
                // Empty results are skipped so an earlier ID is kept.
                if (!TextUtils.isEmpty(googleAdId)) {
                    JsbHelper.googleAdId = googleAdId;
                }
            }
        });
    }

    public static String getAdjustInfo() {
        String adid = Adjust.getAdid();
        // Unlike the listener in AppActivity, this copies the network even when it is null or
        // empty; joinWithUnderscore turns null into an empty field.
        if (Adjust.getAttribution() != null) {
            attributionNetwork = Adjust.getAttribution().network;
        }
        // Yields adid_network, with an empty part wherever Adjust has no value yet.
        return JsbHelper.joinWithUnderscore(adid, attributionNetwork);
    }

    public static String getDeviceInfo() {
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Falls back to the ad ID when ANDROID_ID is empty.
        String deviceId = TextUtils.isEmpty(androidId) ? JsbHelper.googleAdId : androidId;
        String countryCode = null;
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = telephonyManager.getNetworkOperator();
        if (!TextUtils.isEmpty(networkOperator)) {
            // Network operator strings start with the three-digit mobile country code, so "310260"
            // gives "310"; with no registered network the code is empty.
            countryCode = networkOperator.substring(0, 3);
        } else {
            countryCode = "";
        }

        // Four fields in order: deviceId, androidId, googleAdId, countryCode.
        return JsbHelper.joinWithUnderscore(deviceId, androidId, JsbHelper.googleAdId, countryCode);
    }

    public static String getBaseData() {
        String deviceInfo = JsbHelper.getDeviceInfo();
        String adjustCache = JsbHelper.getAdjustInfo();
        // Seven underscore-separated fields in all: four from getDeviceInfo, two from
        // getAdjustInfo, then extraInfo.
        return JsbHelper.joinWithUnderscore(deviceInfo, adjustCache, extraInfo);
    }


    public static void init(final AppActivity activity) {
        JsbHelper.activity = activity;
        MediaStorageHelper.activity = activity;
        // The ad ID is read asynchronously, so getDeviceInfo can still see an empty googleAdId
        // right after init.
        JsbHelper.fetchGoogleAdId(activity);
    }

    public static void setOrientation(int index) {
        // 1 selects portrait; every other index selects landscape that follows the sensor.
        activity.setRequestedOrientation(index == 1 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
}
