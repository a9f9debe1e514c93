/*
 * Robolectric tests of JsbHelper's static calls against a freshly launched AppActivity. They cover
 * share intents for text and images, the link-opening message call, the underscore-joined device
 * data strings and orientation. Results are read back in three ways: from the activity shadow's
 * started intents, from the latest toast after the main looper is idled, and from the log that the
 * script bridge writes each script to.
 */
package com.evvetor.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class JsbHelperTest {
    private AppActivity activity;
    private ShadowActivity shadow;

    @Before
    public void launch() {
        // Launching sets the activity that JsbHelper's static calls act on; a new one is built for
        // each test.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadow = shadowOf(activity);
    }

    /**
     * Toasts are expected to be posted to the main looper, so idle() runs pending work before the
     * latest one is read.
     */
    private String lastToast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Returns the last script sent through the bridge, or null when the log holds none.
     */
    private String lastScript() {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG);
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void textShareGoesToChooserOrPackage() {
        // Package sys selects the system chooser: the started activity is the chooser, with
        // request code 80001, and the real send intent is nested in EXTRA_INTENT.
        JsbHelper.StartReferShare("sys", "System", "hi", "text", "", "");
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(80001, chooser.requestCode);
        Intent sent = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hi", sent.getStringExtra(Intent.EXTRA_TEXT));

        JsbHelper.StartReferShare("com.facebook.katana", "Facebook", "hi", "text", "", "");
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals("com.facebook.katana", intent.getPackage());
        assertEquals("hi", intent.getStringExtra(Intent.EXTRA_TEXT));
        // A text share is expected to send no script to the bridge.
        assertNull(lastScript());

        // The package can't be started: a toast, not a crash.
        shadowOf(activity.getApplication()).checkActivities(true);
        JsbHelper.StartReferShare("com.snapchat.android", "Snapchat", "hi", "text", "", "");
        assertEquals("No Snapchat", lastToast());
    }

    @Test
    public void imageShareSendsFileProviderUriAndTellsScript() throws Exception {
        File image = new File(activity.getFilesDir(), "shot.png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});

        JsbHelper.StartReferShare("sys", "it's", "look", "image", image.getPath(), "");
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(80002, chooser.requestCode);
        // The title it's is expected to reach the script with its quote escaped as \', which keeps
        // the single-quoted script literal intact.
        assertEquals("NativeHelper.referShareOver('it\\'s')", lastScript());

        JsbHelper.StartReferShare("com.instagram.android", "Instagram", "look", "image", image.getPath(), "");
        Intent intent = shadow.getNextStartedActivity();
        assertEquals("com.instagram.android", intent.getPackage());
        assertEquals("image/*", intent.getType());
        // A file under getFilesDir() maps to the files/ path of the FileProvider authority that
        // AppActivityTest finds in the manifest.
        assertEquals(Uri.parse("content://com.evvetor.test.fileProvider/files/shot.png"),
                intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("NativeHelper.referShareOver('Instagram')", lastScript());

        // The package can't be started: a toast, and the script is not told again.
        shadowOf(activity.getApplication()).checkActivities(true);
        JsbHelper.StartReferShare("com.snapchat.android", "Snapchat", "look", "image", image.getPath(), "");
        assertEquals("No Snapchat", lastToast());
        assertEquals("NativeHelper.referShareOver('Instagram')", lastScript());
    }

    @Test
    public void whatsappOpensLinkOrShowsToast() {
        JsbHelper.SendMsgToWhatsapp("15551234", "hi there & more");
        Intent intent = shadow.getNextStartedActivity();
        assertEquals("com.whatsapp", intent.getPackage());
        // The message is expected to be form-encoded into the text parameter: spaces become + and
        // & becomes %26, so it cannot split the query.
        assertEquals("https://wa.me/15551234?text=hi+there+%26+more", intent.getDataString());

        shadowOf(activity.getApplication()).checkActivities(true);
        JsbHelper.SendMsgToWhatsapp("15551234", "hi");
        assertEquals("No WhatsApp", lastToast());
    }

    @Test
    public void baseDataJoinsDeviceAndAttributionFields() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperator("310260");
        shadowOf(Looper.getMainLooper()).idle();
        JsbHelper.attributionNetwork = "Organic";

        // id, ANDROID_ID, ad id (none here), MCC, then adid (none), network, extra info.
        assertEquals("a1b2_a1b2__310__Organic_", JsbHelper.getBaseData());

        shadowOf(telephony).setNetworkOperator("");
        // With no operator there is no MCC, and getDeviceInfo stops after that slot: a1b2, a1b2,
        // an empty ad id and an empty MCC give four fields.
        assertEquals("a1b2_a1b2__", JsbHelper.getDeviceInfo());
        // A null part is joined as an empty string.
        assertEquals("a__b", JsbHelper.joinWithUnderscore("a", null, "b"));
    }

    @Test
    public void orientationOneIsPortraitElseSensorLandscape() {
        // 1 is expected to give portrait; 2 checks the other branch.
        JsbHelper.setOrientation(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        JsbHelper.setOrientation(2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }
}
