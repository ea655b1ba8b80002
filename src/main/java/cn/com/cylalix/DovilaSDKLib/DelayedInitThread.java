/*
 * Background step that HeadsetReceiver starts when a headset is plugged in. After short pauses it
 * starts audio, runs the device auto-check and broadcasts the outcome as an AUTO_CHECK intent
 * through the root activity.
 */
package cn.com.cylalix.DovilaSDKLib;

import android.content.Intent;

import com.cylalix.dovila.sdk.DovilaApi;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

class DelayedInitThread extends Thread {
    final HeadsetReceiver receiver;

    DelayedInitThread(HeadsetReceiver r) {
        this.receiver = r;
    }

    public void run() {
        try {
            // Waits 600 ms before initAudio and 100 ms after it; an interrupt skips the rest of
            // this block, possibly initAudio itself, but the check still runs.
            sleep(600L);
            DovilaApi.initAudio();
            sleep(100L);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        int result = 0;
        try {
            result = DovilaSDKInterface.autoCheck2(this.receiver.rootActivity);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            result = 0;
        } catch (SAXException e) {
            e.printStackTrace();
            result = 0;
        } catch (IOException e) {
            e.printStackTrace();
            result = 0;
        }

        // A result matching neither constant sends no broadcast; the exception paths force the
        // result to 0.
        switch (result) {
            case DovilaSDKInterface.RESULT_FAIL:
                this.receiver.rootActivity.sendBroadcast(new Intent(
                        "cn.com.cylalix.DovilaSDKLib.AUTO_CHECK").putExtra(
                        "Dovila State", false));
                break;
            case DovilaSDKInterface.RESULT_SUCCESS:
                this.receiver.rootActivity.sendBroadcast(new Intent(
                        "cn.com.cylalix.DovilaSDKLib.AUTO_CHECK").putExtra(
                        "Dovila State", true));
        }
    }
}
