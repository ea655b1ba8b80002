/*
 * Reacts to headset plug broadcasts for SdkRootActivity. Unplugging announces the change, marks
 * the SDK disconnected and stops audio; plugging announces it, raises music volume to maximum and
 * starts DelayedInitThread for the device check.
 */
package cn.com.cylalix.DovilaSDKLib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.cylalix.dovila.sdk.DovilaApi;

class HeadsetReceiver extends BroadcastReceiver {
    final SdkRootActivity rootActivity;

    HeadsetReceiver(SdkRootActivity activity) {
        this.rootActivity = activity;
    }

    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("state")) {
            // A missing extra, or a state other than 0 or 1, is ignored.
            if ((intent.getIntExtra("state", 0) == 0)) {
                SdkLog.debug("DovilaSDKRootActivity", "Headset off.");
                this.rootActivity.sendBroadcast(new Intent(
                        "cn.com.cylalix.DovilaSDKLib.AUTO_CHECK").putExtra(
                        "Headset Plug State", false));

                DovilaSDKInterface.connected = false;
                DovilaApi.uninitAudio();
            } else if (intent.getIntExtra("state", 0) == 1) {
                SdkLog.debug("DovilaSDKRootActivity", "Headset on.");
                this.rootActivity.sendBroadcast(new Intent(
                        "cn.com.cylalix.DovilaSDKLib.AUTO_CHECK").putExtra(
                        "Headset Plug State", true));
                AudioManager mAudioManager = (AudioManager) context
                        .getSystemService("audio");
                // Stream 3 is AudioManager.STREAM_MUSIC; flags 0 means no volume UI is shown.
                mAudioManager.setStreamVolume(3,
                        mAudioManager.getStreamMaxVolume(3), 0);
                SdkLog.debug("DovilaSDKRootActivity", "Set music volumn to max.");

                // Init and check run off the main thread because DelayedInitThread sleeps.
                new DelayedInitThread(this).start();
            }
        }
    }
}
