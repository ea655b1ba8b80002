// Stand-in for the audio-jack card reader hardware (device 2), written for this project.
package standin.audio;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The phone's microphone input with the reader plugged in: each read returns what the reader
 * plays (its replies and keep-alives, silence in between, or only silence when unplugged), in
 * real time: 44 samples take about 1 ms at 44100 Hz (except what the phone's recorder already
 * holds from while the phone played its frame's trailer: that comes at once).
 */
final class ReaderSource implements ShadowAudioRecord.AudioRecordSource {

    private final AudioReader reader;
    private final int sampleRate;

    ReaderSource(AudioReader reader, int sampleRate) {
        this.reader = reader;
        this.sampleRate = sampleRate > 0 ? sampleRate : 44100;
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        // The request is always filled whole and isBlocking is ignored; a real non-blocking
        // AudioRecord read returns only what is already recorded.
        int later = reader.play(audioData, offsetInShorts, sizeInShorts, sampleRate);
        AudioClock.pass(later, sampleRate);
        return sizeInShorts;
    }
}
