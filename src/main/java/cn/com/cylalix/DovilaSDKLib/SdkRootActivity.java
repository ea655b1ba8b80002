/*
 * Activity base that ties SDK audio to its lifecycle: audio starts on resume and stops on pause,
 * and a headset plug receiver stays registered for the activity's lifetime.
 */
package cn.com.cylalix.DovilaSDKLib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;

import com.cylalix.dovila.sdk.DovilaApi;

public class SdkRootActivity extends Activity {
    private static final String logTag = "DovilaSDKRootActivity";
    private static final String headsetPlugAction = "android.intent.action.HEADSET_PLUG";
    /**
     * Built with this activity so the receiver and its threads can broadcast through it.
     */
    private BroadcastReceiver headsetReceiver = new HeadsetReceiver(this);

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Class.forName(DovilaSDKInterface.class.toString());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(headsetPlugAction);
        // Pairs with unregisterReceiver in onDestroy; each created instance registers once.
        registerReceiver(headsetReceiver, filter);
    }

    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(headsetReceiver);
    }

    protected void onPause() {
        super.onPause();
        DovilaApi.uninitAudio();
    }

    protected void onResume() {
        super.onResume();
        DovilaApi.initAudio();
    }
}
