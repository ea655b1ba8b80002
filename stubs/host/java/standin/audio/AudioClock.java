// Stand-in for the audio-jack card reader hardware (device 2), written for this project.
package standin.audio;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.shadows.ShadowSystemClock;

/**
 * The audio line's clock: every sample played (AudioTrack write) or recorded (AudioRecord read)
 * takes its real duration, like a sound card. Each call blocks until the samples are due on one
 * shared timeline and then moves Robolectric's SystemClock on by the same duration.
 *
 * The second part matters: under Robolectric SystemClock.elapsedRealtime() stands still unless
 * something advances it, and the SDK measures its read timeouts (and keep-alives restart them)
 * with it. Advancing it by the audio time makes those timeouts run as on a phone.
 */
final class AudioClock {

    /** Fall this far behind (nobody played or recorded) and the timeline restarts at now. */
    private static final long SLACK_NS = 20000000L;

    private static long due;
    private static long remainder;
    /** Audio time not yet given to SystemClock (it is moved in whole milliseconds). */
    private static long owed;

    private AudioClock() {
    }

    static void pass(int samples, int sampleRate) {
        if (samples <= 0 || sampleRate <= 0) {
            return;
        }
        long ns;
        long target;
        long millis;
        synchronized (AudioClock.class) {
            long total = samples * 1000000000L + remainder;
            ns = total / sampleRate;
            remainder = total % sampleRate;
            long now = System.nanoTime();
            if (due < now - SLACK_NS) {
                due = now;
            }
            due += ns;
            target = due;
            owed += ns;
            millis = owed / 1000000L;
            owed -= millis * 1000000L;
        }
        long wait;
        while ((wait = target - System.nanoTime()) > 0) {
            LockSupport.parkNanos(wait);
        }
        if (millis > 0) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        }
    }
}
