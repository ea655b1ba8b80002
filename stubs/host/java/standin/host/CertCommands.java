// Host side (stand-in for the phone around the app and the people at the cert server), written for
// this project.
package standin.host;

import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import java.io.PrintStream;

import standin.server.MerchantCerts;

/**
 * Registration and the merchant's details, for the launcher: the phone's SMS inbox (the code the
 * cert server texted), the reviewer's decision, a finger drawing on a view (a signature), and the
 * camera app (answers the app's capture intent, see {@link Camera}).
 */
public final class CertCommands {

    private CertCommands() {
    }

    /** Adds the verbs sms, review and draw to the launcher and puts the camera app on the phone. */
    static void add(final LaunchApp app, final PrintStream out) {
        app.host.onExternal(MediaStore.ACTION_IMAGE_CAPTURE, Camera::capture);
        app.command("sms", "sms [PHONE]", "the last text the cert server sent (to PHONE): the registration code",
                args -> out.println(MerchantCerts.lastSms(app.server.state(), args.trim())));
        app.command("review", "review pass|bank|photo|both [MER_ID]",
                "the reviewer decides the application waiting for review (the last submitted, or MER_ID's):"
                        + " passed, bank card failed, photos failed, both failed",
                args -> out.println(MerchantCerts.review(app.server.state(), args)));
        app.command("draw", "draw ID", "draws a stroke across the view with that R.id name, as a finger (a signature)",
                args -> {
                    View v = app.host.find(args.trim());
                    if (v == null) {
                        throw new IllegalArgumentException("no view with id \"" + args.trim() + "\"");
                    }
                    draw(v);
                    app.host.settle();
                });
    }

    /** A finger's zigzag across the middle of the view (down, moves, up), given to the view as touches. */
    public static void draw(View v) {
        long t = SystemClock.uptimeMillis();
        float w = v.getWidth();
        float h = v.getHeight();
        int steps = 12;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.15f, h * 0.5f, 0));
        for (int i = 1; i <= steps; i++) {
            float x = w * (0.15f + 0.7f * i / steps);
            float y = h * (i % 2 == 0 ? 0.35f : 0.65f);
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + steps * 16 + 16, MotionEvent.ACTION_UP, w * 0.85f, h * 0.35f, 0));
    }
}
