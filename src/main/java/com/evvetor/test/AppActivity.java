/*
 * Hosts the Cocos2d-x game surface and starts the Adjust SDK and the static helpers. onCreate
 * keeps the screen on. Only when this instance is the task root does it start Adjust with an
 * attribution listener, register app-wide lifecycle callbacks and pass itself to JsbHelper.init,
 * which also hands it to MediaStorageHelper. The attribution listener fills
 * JsbHelper.attributionNetwork. onActivityResult answers the storage settings screen that
 * MediaStorageHelper opens with its requestCode.
 */
package com.evvetor.test;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.OnAttributionChangedListener;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class AppActivity extends Cocos2dxActivity {
    private AdjustLifecycleCallbacks adjustLifecycleCallbacks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A non-root copy of this activity returns here, so Adjust is not started twice and the
        // helpers keep the root instance.
        if (!this.isTaskRoot()) {
            return;
        }
        initAdjust();
        JsbHelper.init(this);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // create stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when this copy registered none; a recreated root registers its own again.
        getApplication().unregisterActivityLifecycleCallbacks(adjustLifecycleCallbacks);
    }

    /**
     * Posting to the main looper lets the HTTP callback thread or the GL thread call this, while
     * the toast is still made on the main thread.
     */
    public void showToast(final String msg) {
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AppActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9999 is the code MediaStorageHelper uses for the all-files-access settings screen; the
        // toast is the only reaction, so a share dropped for missing permission has to be started
        // again.
        if (requestCode == MediaStorageHelper.requestCode && resultCode == Activity.RESULT_OK) {
            this.showToast("permission ok");
        }
    }

    private void initAdjust() {
        AdjustConfig config = new AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN", AdjustConfig.ENVIRONMENT_PRODUCTION);
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                // Null or empty networks are skipped, so this listener never replaces a known
                // network with a blank one.
                if (attribution != null && !TextUtils.isEmpty(attribution.network)) {
                    JsbHelper.attributionNetwork = attribution.network;
                }
            }
        });
        Adjust.onCreate(config);
        adjustLifecycleCallbacks = new AdjustLifecycleCallbacks();
        // Registered on the Application, so Adjust.onResume and onPause follow every activity of
        // the app, not just this one.
        getApplication().registerActivityLifecycleCallbacks(adjustLifecycleCallbacks);
    }

    /**
     * Static, so the callbacks hold no reference to the activity that registered them; only resume
     * and pause are forwarded to Adjust.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            // unused
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            // unused
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            // unused
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            // unused
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            // unused
        }
    }
}
