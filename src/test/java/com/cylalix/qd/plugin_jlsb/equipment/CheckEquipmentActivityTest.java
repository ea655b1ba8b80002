/*
 * Runs the balance check under the tools tab for each reader family and reads the waybill passed
 * to the reader screen. checkBalance logs in, taps through to the check, and waits for that
 * screen's intent. A test with no reader present checks the failure toasts for device types 3 and
 * 4 instead.
 */
package com.cylalix.qd.plugin_jlsb.equipment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;
import com.cylalix.qd.plugin_jlsb.equipment.newland.me31.ReadCardMe31Activity;
import com.cylalix.qd.plugin_jlsb.home.readcard.ReadCardSupperPayActivity;
import com.cylalix.qd.plugin_jlsb.home.readcard.SweepCardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Readers;
import standin.audio.AudioReader;
import standin.host.AppTestBase;
import standin.host.ReaderCommands;

/**
 * The device check (Tools → 余额查询 → CheckEquipmentActivity) per reader family: the PSAM number and
 * serial it reads go on the waybill handed to the reader screen. Every read after the check is
 * cancelled on the reader, so the reader screens close at once.
 */
public class CheckEquipmentActivityTest extends AppTestBase {

    @Before
    public void readers() {
        Readers.reset();
        AudioReader.reset();
        AudioReader.install();
        // Makes every read after the check come back cancelled.
        Readers.next = Readers.Outcome.CANCEL;
    }

    @After
    public void seedDevice() {
        // Puts device 2 back on account 13800000001 after every test, since some tests change it.
        ReaderCommands.setDevice(server, "13800000001", "2", null);
    }

    @Test
    public void audioReaderGivesPsamWithoutStatusWordAndSerial() throws Exception {
        // No setDevice call here, so the device is the type 2 set after each test.
        WayBillInfo w = checkBalance("13800000001", "abc12345", ReadCardSupperPayActivity.class);

        assertEquals("8622000000000002", w.getPsamNo());
        assertEquals("2201000000000002", w.getSN());
    }

    @Test
    public void itronReaderGivesPsam() throws Exception {
        ReaderCommands.setDevice(server, "13800000001", "3", null);

        WayBillInfo w = checkBalance("13800000001", "abc12345", SweepCardActivity.class);

        assertEquals("8612345678900001", w.getPsamNo());
    }

    @Test
    public void newlandReaderGivesItsSnAsPsamAndCsnAsSerial() throws Exception {
        // This account's own reader is used, so no device is set.
        WayBillInfo w = checkBalance("13900000001", "abc34567", ReadCardMe31Activity.class);

        assertEquals("30000001", w.getPsamNo());
        assertEquals("NL30000000000001", w.getSN());
    }

    @Test
    public void withNoReaderTheCheckSaysSoAndGoesNoFurther() throws Exception {
        ReaderCommands.setPresent(false);
        host.start();
        login("13800000001", "abc12345");
        host.click("工具");
        host.waitIdle();
        // The device is set after the tools tab opens but before 余额查询 is tapped.
        ReaderCommands.setDevice(server, "13800000001", "3", null);
        host.click("余额查询");
        host.waitIdle();
        host.click("pop_ct");
        host.waitIdle();
        assertEquals("刷卡器通讯失败，请重新插入刷卡器", lastToast());

        ReaderCommands.setDevice(server, "13800000001", "4", null);
        host.click("余额查询");
        host.waitIdle();
        assertEquals("蓝牙刷卡器通讯失败", lastToast());

        // Neither failure goes on to the check or to a reader screen.
        assertFalse(host.current() instanceof CheckEquipmentActivity);
        assertNull(startedIntent(SweepCardActivity.class));
        assertNull(startedIntent(ReadCardMe31Activity.class));
    }

    /** Logs in, asks for the balance (magnetic stripe where asked) and returns the waybill the check handed on. */
    private WayBillInfo checkBalance(String account, String password, Class<?> readerScreen) throws Exception {
        host.start();
        login(account, password);
        host.click("工具");
        host.waitIdle();
        host.click("余额查询");
        host.waitIdle();
        // pop_ct appears only for some readers; it is tapped when it shows.
        if (host.find("pop_ct") != null) {
            host.click("pop_ct");
        }
        // until keeps checking for the reader screen's intent for up to 8000 ms.
        assertTrue("no " + readerScreen.getSimpleName(),
                ReaderCommands.until(host, 8000, () -> startedIntent(readerScreen) != null));
        WayBillInfo w = (WayBillInfo) startedIntent(readerScreen).getSerializableExtra("WAYBILL_INFO");
        assertNotNull(w);
        host.waitIdle();
        return w;
    }

    private Intent startedIntent(Class<?> screen) {
        for (Intent i : host.startedIntents()) {
            // Matches by component class name and returns the first match; intents with no
            // component are skipped.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                return i;
            }
        }
        return null;
    }

    private String lastToast() {
        // Returns null when there are no toasts.
        return host.toasts().isEmpty() ? null : host.toasts().get(host.toasts().size() - 1);
    }
}
