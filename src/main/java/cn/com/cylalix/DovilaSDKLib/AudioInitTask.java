/*
 * Callable that restarts the audio path, runs the device auto-check and returns readiness as a
 * Boolean, so it can be submitted to an executor.
 */
package cn.com.cylalix.DovilaSDKLib;

import android.app.Activity;
import android.content.Context;

import com.cylalix.dovila.sdk.DovilaApi;

import java.io.IOException;
import java.util.concurrent.Callable;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

class AudioInitTask extends Activity implements Callable {

	private Context context;

	public AudioInitTask(Context context) {
		this.context = context;
	}

	public Boolean checkDeviceReady() throws IOException, InterruptedException,
			ParserConfigurationException, SAXException {
		// Pauses 1.5 s, then tears audio down and starts it again before the check.
		Thread.sleep(1500);
		Boolean flag = false;
		DovilaSDKInterface.uninitAudio();
		DovilaSDKInterface.initAudio();
		int result = DovilaSDKInterface.autoCheck2(context);
		DovilaApi.setTimeOut(3000);
		// Only RESULT_SUCCESS yields true; 1000, RESULT_FAIL and any other code leave false, and
		// the 3000 ms timeout is set whatever the result.
		switch (result) {
		case DovilaSDKInterface.RESULT_SUCCESS:
			flag = true;
			break;
		case 1000:
		case DovilaSDKInterface.RESULT_FAIL:
			break;
		}
		return flag;
	}

	@Override
	public Object call() throws IOException, InterruptedException,
			ParserConfigurationException, SAXException {
		return checkDeviceReady();
	}
}
