/*
 * Robolectric tests of the launch activity: what it shows, how it sets up the Adjust SDK and the
 * static activity fields of JsbHelper and MediaStorageHelper, the manifest entries, attribution
 * handling, and how toasts are posted. Adjust's static calls are routed to ShadowAdjust, which
 * only records them. For that reason each test starts from reset(), which clears that record and
 * those static fields.
 */
package com.evvetor.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppActivityTest.ShadowAdjust.class)
public class AppActivityTest {

    /** Records what the activity hands to Adjust. */
    @Implements(Adjust.class)
    public static class ShadowAdjust {
        /**
         * Holds the last config passed to Adjust.onCreate; null means the activity never set
         * Adjust up.
         */
        static AdjustConfig config;
        /**
         * Counts Adjust.onResume and onPause calls, whichever activity makes them.
         */
        static int resumes;
        static int pauses;

        @Implementation
        protected static void onCreate(AdjustConfig adjustConfig) {
            config = adjustConfig;
        }

        @Implementation
        protected static void onResume() {
            resumes++;
        }

        @Implementation
        protected static void onPause() {
            pauses++;
        }
    }

    @Before
    public void reset() {
        // Static state outlives a single test in the same JVM, so without this a later test would
        // see an earlier test's config, counts or activity.
        ShadowAdjust.config = null;
        ShadowAdjust.resumes = 0;
        ShadowAdjust.pauses = 0;
        JsbHelper.activity = null;
        MediaStorageHelper.activity = null;
    }

    @Test
    public void launchShowsEngineViewAndSetsUpAdjustAndBridge() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        // The attribution test below calls this listener directly, so launch must have registered
        // it.
        assertTrue(ShadowAdjust.config.onAttributionChangedListener != null);
        assertSame(activity, JsbHelper.activity);
        assertSame(activity, MediaStorageHelper.activity);
        // setup() drives the activity through resume once, so Adjust.onResume is expected exactly
        // once.
        assertEquals(1, ShadowAdjust.resumes);
    }

    @Test
    public void manifestDeclaresLauncherAndFileProvider() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage("com.evvetor.test");
        assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
        ProviderInfo provider = pm.resolveContentProvider("com.evvetor.test.fileProvider", 0);
        assertEquals("androidx.core.content.FileProvider", provider.name);
    }

    @Test
    public void copyThatIsNotTaskRootSkipsAdjustAndBridge() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class);
        // Marks the activity as not the root of its task before setup runs onCreate; the activity
        // is then expected to leave Adjust and both static activity fields untouched.
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.setup();

        assertNull(ShadowAdjust.config);
        assertNull(JsbHelper.activity);
    }

    @Test
    public void attributionKeepsNetworkAndEveryActivityReportsToAdjust() {
        Robolectric.buildActivity(AppActivity.class).setup();
        // Cleared first because this static field is not among those reset before each test.
        JsbHelper.attributionNetwork = "";
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "Organic";
        ShadowAdjust.config.onAttributionChangedListener.onAttributionChanged(attribution);
        assertEquals("Organic", JsbHelper.attributionNetwork);
        attribution.network = "";
        ShadowAdjust.config.onAttributionChangedListener.onAttributionChanged(attribution);
        // An empty network and a null attribution are both expected to keep the earlier value,
        // Organic.
        ShadowAdjust.config.onAttributionChangedListener.onAttributionChanged(null);
        assertEquals("Organic", JsbHelper.attributionNetwork);

        // A plain Activity, not AppActivity, is expected to reach Adjust too. resumes goes from 1
        // after the AppActivity launch to 2, and its pause gives the one onPause.
        Robolectric.buildActivity(Activity.class).setup().pause();
        assertEquals(2, ShadowAdjust.resumes);
        assertEquals(1, ShadowAdjust.pauses);
    }

    @Test
    public void toastFromBackgroundThreadIsShownOnMainLooper() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Thread thread = new Thread(() -> activity.showToast("hello"));
        thread.start();
        thread.join();
        // join makes sure showToast has returned; the toast is expected to be queued on the main
        // looper, so idle() runs it before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyPermissionResultOkShowsToast() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        activity.onActivityResult(80001, Activity.RESULT_OK, null);
        // Request code 80001 with RESULT_OK and 9999 with RESULT_CANCELED are both expected to
        // show nothing; only 9999 with RESULT_OK gives the toast.
        activity.onActivityResult(9999, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        activity.onActivityResult(9999, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("permission ok", ShadowToast.getTextOfLatestToast());
    }
}
