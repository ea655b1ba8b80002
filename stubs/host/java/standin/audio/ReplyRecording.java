// Stand-in for the audio-jack card reader hardware (device 2), written for this project.
package standin.audio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A reader's reply as the phone's microphone records it, saved as a file for
 * DovilaApi.decodeFromFile: 16-bit little-endian mono PCM at 44100 Hz, in the line code of mode 3
 * (14700 baud, the SDK's mode after start-up), the frame without the [FF][id] prefix (the file
 * decode sends its command without it): {@code [payload][CRC lo][CRC hi]}, with silence before
 * and after it.
 */
public final class ReplyRecording {

    /** Mode 3 at 44100: 3 samples a half bit. */
    private static final int UNIT = 3;
    /**
     * Silence before the reply (10 ms, as the reader answers) and after it (50 ms): the decoder
     * reads a little past a frame's end before it takes the frame.
     */
    private static final int LEAD = 441;
    private static final int TAIL = 2205;

    private ReplyRecording() {
    }

    /** Writes the reply carrying payload (the reader's answer, status word included) to file. */
    public static File write(File file, byte[] payload) throws IOException {
        byte[] frame = new byte[payload.length + 2];
        System.arraycopy(payload, 0, frame, 0, payload.length);
        int crc = AudioReader.crc(payload, payload.length);
        frame[payload.length] = (byte) crc;
        frame[payload.length + 1] = (byte) (crc >>> 8);
        short[] wave = ReaderFrameEncoder.encode(frame, UNIT);
        byte[] pcm = new byte[(LEAD + wave.length + TAIL) * 2];
        for (int i = 0; i < wave.length; i++) {
            pcm[2 * (LEAD + i)] = (byte) wave[i];
            pcm[2 * (LEAD + i) + 1] = (byte) (wave[i] >> 8);
        }
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(pcm);
        }
        return file;
    }
}
