/*
 * Drives the SDK's own entry points against the reader classes Readers and AudioReader. One test
 * sends a headset-plug broadcast and collects the auto-check broadcasts that follow. One sends a
 * long command through transCommand and counts how many parts were fetched. One decodes a reply
 * from a recorded PCM file.
 */
package cn.com.cylalix.DovilaSDKLib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Card;
import standin.Keys;
import standin.Readers;
import standin.audio.AudioReader;
import standin.audio.ReplyRecording;
import standin.host.AppTestBase;
import standin.host.OtherAppCommands;

/** The reader SDK's own calls (those the app does not make), against the stand-in reader. */
public class ReaderSdkTest extends AppTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void plugReader() {
        // Runs before every test, so each one begins from reset Readers and AudioReader state with
        // AudioReader installed.
        Readers.reset();
        AudioReader.reset();
        AudioReader.install();
    }

    @Test
    public void headsetPlugRunsTheAutoCheck() {
        SdkRootActivity root = Robolectric.buildActivity(SdkRootActivity.class).setup().get();
        final List<Bundle> seen = new ArrayList<Bundle>();
        // Registered before the plug broadcast is sent, so both auto-check broadcasts are caught;
        // only their extras are kept.
        root.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getExtras());
            }
        }, new IntentFilter(DovilaSDKInterface.ACTION_AUTO_CHECK));

        // A state extra of 1 on ACTION_HEADSET_PLUG marks the headset as plugged in.
        root.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        OtherAppCommands.awaitAutoCheck(seen, 10000);

        // Exactly two broadcasts are expected: the first carries the headset-plug flag and the
        // second the reader flag.
        assertEquals(2, seen.size());
        assertTrue(seen.get(0).getBoolean(DovilaSDKInterface.HEADSET_PLUG_STATE_NAME));
        assertTrue(seen.get(1).getBoolean(DovilaSDKInterface.DOVILA_STATE_NAME));
        assertTrue(AudioReader.commands.contains("F0C3000000"));
    }

    @Test
    public void longReplyComesInChainedParts() {
        // The headset has to be handled, returning true, before transCommand can reach the reader.
        assertTrue(DovilaSDKInterface.handleHeadSet(host.app(), true));
        Readers.card = Card.ic("6225880000000001D30122010000000000");
        AudioReader.cardDelayMs = 0;
        byte[] cmd = Keys.fromHex(OtherAppCommands.CARD_TRANSACTION);
        // Sized larger than the three parts combined.
        byte[] res = new byte[512];

        // n is the number of reply bytes written into res.
        int n = DovilaSDKInterface.transCommand(cmd, cmd.length, res);

        // three parts: 120 bytes, 120 bytes, the rest fetched with F0 80 00 00 <bytes left>
        assertTrue(n > 2 * AudioReader.CHUNK);
        assertEquals(2, AudioReader.commands.stream().filter(c -> c.startsWith("F0800000")).count());
        // The first byte and the last two bytes show the parts were joined in order, from the
        // start of the first part to the end of the last.
        assertEquals(0x01, res[0]);
        assertEquals("9000", Keys.toHex(Arrays.copyOfRange(res, n - 2, n)));
    }

    @Test
    public void decodesARecordedReply() throws Exception {
        byte[] reply = Keys.fromHex("86220000000000029000");
        // The TemporaryFolder rule deletes this file after the test.
        File pcm = ReplyRecording.write(tmp.newFile("reply.pcm"), reply);
        byte[] out = new byte[260];

        int n = OtherAppCommands.decodeFromFile(pcm.getPath(), out);

        // Math.max guards against an error code: a negative n would make Arrays.copyOf throw
        // NegativeArraySizeException, while an empty copy fails the comparison cleanly.
        assertArrayEquals(reply, Arrays.copyOf(out, Math.max(n, 0)));
    }
}
