/*
 * Runs swipe practice from the Tools tab against the audio reader and counts the card-number
 * commands it received. Setup resets and installs the reader with no card delay; teardown plugs it
 * back in, because the second test unplugs it and AppData.hasDevice would stay false. Both tests
 * wait with ReaderCommands.until, since the reads happen on other threads.
 */
package com.cylalix.qd.plugin_jlsb.home.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.common.AppData;
import com.cylalix.qd.plugin_jlsb.home.ToolsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Card;
import standin.Readers;
import standin.audio.AudioReader;
import standin.host.AppTestBase;
import standin.host.ReaderCommands;

/** Swipe practice from the Tools tab on the audio-jack reader (device 2 of the first seed account). */
public class PracticeActivityTest extends AppTestBase {

    @Before
    public void readers() {
        Readers.reset();
        AudioReader.reset();
        AudioReader.install();
        // A zero delay makes each read answer at once, so the whole practice run finishes within
        // the wait below.
        AudioReader.cardDelayMs = 0;
    }

    @After
    public void plugBackIn() {
        ReaderCommands.plug(host, true);
    }

    @Test
    public void countsTheGoodSwipesAndReadsAgainAfterATimeout() throws Exception {
        Readers.card = Card.magnetic("6217000011112222D30122010000000000", null);
        // The first read times out; practice must read again rather than stop.
        Readers.next = Readers.Outcome.TIMEOUT;
        startPractice();

        assertTrue(ReaderCommands.until(host, 20000, () -> host.current() instanceof PracticeResultActivity));
        assertEquals("100%", ((TextView) host.find("practice_result_rate")).getText().toString());
        // Eleven card-number reads, the timed-out one among them, still give a 100% rate.
        assertEquals(11, panReads());

        host.click("practice_result_over");
        assertTrue(host.current() instanceof ToolsActivity);
    }

    @Test
    public void pullingTheReaderOutEndsThePractice() throws Exception {
        // A 30 s delay keeps the first read waiting, so the reader can be pulled out in the middle
        // of a read.
        AudioReader.cardDelayMs = 30000;
        startPractice();
        assertTrue(ReaderCommands.until(host, 10000, () -> panReads() == 1));

        ReaderCommands.plug(host, false);

        assertTrue(host.current() instanceof PracticeStartActivity);
        // Unplugging returns to the start screen and clears AppData.hasDevice, so the tool then
        // refuses with a toast and stays on the Tools tab.
        assertFalse(AppData.hasDevice);
        host.back();
        host.click("刷卡练习");
        host.waitIdle();
        assertEquals("请先连接刷卡器", host.toasts().get(host.toasts().size() - 1));
        assertTrue(host.current() instanceof ToolsActivity);
    }

    private void startPractice() {
        host.start();
        login("13800000001", "abc12345");
        host.click("工具");
        host.waitIdle();
        host.click("刷卡练习");
        host.waitIdle();
        host.click("practice_start_btn");
        host.waitIdle();
    }

    /** Card number reads (F0 D0 00 03) the reader got. */
    private static int panReads() {
        int n = 0;
        // The reader appends commands from its own thread, so the list is read under its lock.
        synchronized (AudioReader.commands) {
            for (String c : AudioReader.commands) {
                if (c.startsWith("F0D00003")) {
                    n++;
                }
            }
        }
        return n;
    }
}
