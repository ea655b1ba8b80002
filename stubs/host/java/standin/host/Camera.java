// Host side (stand-in for the phone's camera app), written for this project.
package standin.host;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * The phone's camera app: answers MediaStore.ACTION_IMAGE_CAPTURE by writing a photo (a real
 * JPEG) to the EXTRA_OUTPUT the app asked for and returning RESULT_OK, as a person who takes the
 * picture and confirms it would. Register it on a host:
 * {@code host.onExternal(MediaStore.ACTION_IMAGE_CAPTURE, Camera::capture)}.
 */
public final class Camera {

    private static int shots;

    private Camera() {
    }

    /** Takes a picture into the intent's EXTRA_OUTPUT; without one the shot is cancelled. */
    public static Instrumentation.ActivityResult capture(Intent intent) {
        Uri out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Without EXTRA_OUTPUT the shot is cancelled here, whereas a real ACTION_IMAGE_CAPTURE
        // answer is RESULT_OK with a small Bitmap in the result's "data" extra.
        if (out == null) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
        }
        Bitmap photo = photo(++shots);
        try (OutputStream os = "file".equals(out.getScheme()) ? new FileOutputStream(out.getPath())
                : RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(out)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, os);
        } catch (IOException e) {
            throw new UncheckedIOException("camera: cannot write " + out, e);
        }
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent());
    }

    /** A 640×480 picture of a card on a desk, numbered. */
    private static Bitmap photo(int n) {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(120, 96, 72));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(230, 236, 245));
        canvas.drawRoundRect(120, 110, 520, 370, 16, 16, paint);
        paint.setColor(Color.rgb(90, 110, 140));
        canvas.drawRect(150, 150, 260, 290, paint);
        paint.setTextSize(28);
        canvas.drawText("ID CARD  #" + n, 290, 200, paint);
        canvas.drawText("420100 1990 0101", 290, 250, paint);
        return bitmap;
    }
}
