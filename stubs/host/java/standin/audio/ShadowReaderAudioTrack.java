// Stand-in for the audio-jack card reader hardware (device 2), written for this project.
package standin.audio;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * AudioTrack as the phone's headphone output with the reader plugged in: 16-bit writes
 * (native_write_short, which Robolectric's ShadowAudioTrack leaves unanswered so that write()
 * returns 0) are taken whole, take their real playing time and go to the {@link AudioReader};
 * flush() and stop() (SendThread calls both after each frame) end the frame the reader hears.
 *
 * Use with {@code @Config(shadows = ShadowReaderAudioTrack.class)} (or {@code shadows=} in
 * robolectric.properties). The first write also installs the reader's microphone side
 * ({@link AudioReader#install()}).
 */
@Implements(value = AudioTrack.class, isInAndroidSdk = false)
public class ShadowReaderAudioTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;

    /**
     * Every sample is taken and sizeInShorts returned, whatever format and isBlocking say; a real
     * non-blocking AudioTrack write may take and report fewer.
     */
    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts,
            int format, boolean isBlocking) {
        AudioReader reader = AudioReader.install();
        reader.hear(audioData, offsetInShorts, sizeInShorts);
        AudioClock.pass(sizeInShorts, track.getSampleRate());
        return sizeInShorts;
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        AudioReader.install().endOfFrame();
    }

    @Implementation
    protected void native_stop() {
        AudioReader.install().endOfFrame();
    }
}
