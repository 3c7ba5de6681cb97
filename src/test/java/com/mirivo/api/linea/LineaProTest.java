/*
 * Exercises LineaPro end to end against LineaProDevice, which runs on a loopback socket pair and
 * answers each command packet on its own thread. Each test gets a fresh device and client from
 * connect and closes the client in disconnect. Tests call LineaPro methods, then check either the
 * values read back or the device's recorded state (LED mask, firmware, battery voltage). Events
 * such as barcodes, buttons and disconnects arrive on another thread, so they are handed over
 * through latches and blocking queues that are awaited with a five-second limit.
 */
package com.mirivo.api.linea;

import com.mirivo.api.barcode.Barcode;
import device.LineaProDevice;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class LineaProTest {

    private LineaProDevice mDevice;
    private LineaPro mLinea;

    @Before
    public void connect() throws Exception {
        // The client must be built on the host end of the device's socket pair; the device's own
        // end is read by its serving thread.
        mDevice = new LineaProDevice();
        mLinea = new LineaPro(mDevice.getInputStream(), mDevice.getOutputStream());
    }

    @After
    public void disconnect() {
        mLinea.close();
    }

    /**
     * Registers the listener before the call that should end the connection, so that a disconnect
     * fired right away is not missed; callers await the returned latch.
     */
    private CountDownLatch listenForDisconnect() {
        final CountDownLatch disconnected = new CountDownLatch(1);
        mLinea.setConnectionListener(new LineaPro.ConnectionListener() {
            @Override
            public void onDisconnect() {
                disconnected.countDown();
            }
        });
        return disconnected;
    }

    /**
     * Fills a buffer with i * 7 truncated to a byte, so values wrap and repeat, e.g. index 37
     * gives 259, stored as 3; the data is easy to tell apart from zero-filled buffers.
     */
    private static byte[] bytes(int count) {
        byte[] data = new byte[count];
        for (int i = 0; i < count; i++) {
            data[i] = (byte) (i * 7);
        }
        return data;
    }

    @Test
    public void closeFiresDisconnect() throws Exception {
        CountDownLatch disconnected = listenForDisconnect();
        mLinea.close();
        assertTrue(disconnected.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void readsInformation() throws Exception {
        LineaProInformation info = mLinea.getInformation();
        assertEquals("Linea Pro", info.getName());
        assertEquals("LP5 stand-in", info.getModel());
        assertEquals("1.0", info.getVersion());
        assertEquals("SN0001", info.getSerialNumber());
    }

    @Test
    public void setsAndReadsClock() throws Exception {
        // The device keeps the six clock bytes from the set and returns them unchanged on the next
        // read, so the read time matches exactly to the second.
        Calendar clock = new GregorianCalendar(2026, Calendar.DECEMBER, 11, 10, 20, 30);
        mLinea.setRTC(clock);
        assertEquals(clock.getTime(), mLinea.getRTC().getTime());
    }

    @Test
    public void powerSettingsAndTurnOff() throws Exception {
        // 200000 ms is 200 s: its low byte is 0xC8, read back unsigned.
        mLinea.setAutoOffTime(false, 200000);
        mLinea.setAutoOffTime(true, 60000);
        assertEquals(200000, mLinea.getAutoOffTime(false));
        assertEquals(60000, mLinea.getAutoOffTime(true));
        mLinea.enableBatteryCharge(false);
        assertFalse(mLinea.isBatteryChargeEnabled());
        // Sets a value, reads it back and checks the flag before saving; the device acknowledges
        // the save command with an empty answer.
        mLinea.saveSettings();

        CountDownLatch disconnected = listenForDisconnect();
        // The test expects turnOff to end the connection and fire onDisconnect within five
        // seconds.
        mLinea.turnOff();
        assertTrue(disconnected.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void readsBatteryStatus() throws Exception {
        // The device scales voltage to tenths of a volt for its one-byte reply, so 3800 mV becomes
        // 38.
        mDevice.setBatteryVoltage(3800);
        mLinea.enableBatteryCharge(true);
        assertEquals(3.8f, mLinea.getBatteryVoltage(), 0.001f);
        LineaPro.BatteryInfo info = mLinea.getBatteryInfo();
        assertEquals(3800, info.getVoltage());
        assertTrue(info.isCharging());
        assertNotNull(info.getFuelgauge());
        assertEquals(3800, info.getFuelgauge().getVoltage());
        assertEquals(25.0f, info.getFuelgauge().getTemperature(), 0.001f);
    }

    @Test
    public void batteryLevelSteps() throws Exception {
        // Three voltages across the range check the lowest, middle and highest level results: 3200
        // mV gives 0, 3750 mV gives 50 and 4100 mV gives 100.
        mDevice.setBatteryVoltage(3200);
        assertEquals(0, mLinea.getBatteryLevel());
        mDevice.setBatteryVoltage(3750);
        assertEquals(50, mLinea.getBatteryLevel());
        mDevice.setBatteryVoltage(4100);
        assertEquals(100, mLinea.getBatteryLevel());
    }

    @Test
    public void signals() throws Exception {
        mLinea.beep(100, new int[]{2000, 100, 0, 50, 4000, 100});
        mLinea.beep(50, 2000, 200);
        mLinea.setLED(true, false, true);
        // In the device's mask green is 1, red 2 and blue 4, so 0x06 means red and blue are on and
        // green is off.
        assertEquals(0x06, mDevice.getLedMask());
        mLinea.startVibrator(300);
        mLinea.enableExternalSpeaker(false);
        assertFalse(mLinea.isExternalSpeakerEnabled());
        mLinea.enableExternalSpeakerButton(false);
        assertFalse(mLinea.isExternalSpeakerButtonEnabled());
        mLinea.enableExternalSpeaker(true);
        assertTrue(mLinea.isExternalSpeakerEnabled());
    }

    @Test
    public void scansBarcode() throws Exception {
        final BlockingQueue<Barcode> barcodes = new LinkedBlockingQueue<Barcode>();
        mLinea.setBarcodeListener(new LineaPro.BarcodeListener() {
            @Override
            public void onReadBarcode(Barcode barcode) {
                barcodes.add(barcode);
            }
        });
        // The barcode must be placed before the scan starts: when it receives the scan command,
        // the device sends the barcode event only if a barcode is already set.
        mDevice.putBarcode(13, "5901234123457");
        mLinea.bcStartScan();
        Barcode barcode = barcodes.poll(5, TimeUnit.SECONDS);
        assertNotNull(barcode);
        // Barcode.parse takes the first payload byte as the type, unsigned, and decodes the rest
        // as ASCII, giving 13 and the text sent.
        assertEquals(13, barcode.getType());
        assertEquals("5901234123457", barcode.getDataString());
        mLinea.bcStopScan();
    }

    @Test
    public void scannerSettingsAndDefaults() throws Exception {
        // Saves the current values so that the check after bcRestoreDefaultMode can compare
        // against them; the device restores only timeout, mode and scan button.
        int timeout = mLinea.bcGetTimeout();
        int mode = mLinea.bcGetMode();
        boolean button = mLinea.isScanButtonEnabled();

        // 200 s: a byte of 0xC8, read back unsigned.
        mLinea.bcSetTimeout(200000);
        mLinea.bcSetMode(LineaPro.BARCODE_MODE_MULTI_SCAN_NO_DUPLICATE);
        mLinea.enableScanButton(!button);
        assertEquals(200000, mLinea.bcGetTimeout());
        assertEquals(LineaPro.BARCODE_MODE_MULTI_SCAN_NO_DUPLICATE, mLinea.bcGetMode());
        assertEquals(!button, mLinea.isScanButtonEnabled());
        mLinea.bcSetBeep(100, new int[]{2000, 100});
        mLinea.bcSetKeepAlive(true);

        mLinea.bcRestoreDefaultMode();
        assertEquals(timeout, mLinea.bcGetTimeout());
        assertEquals(mode, mLinea.bcGetMode());
        assertEquals(button, mLinea.isScanButtonEnabled());
    }

    @Test
    public void barcodeEngineDirectAccess() throws Exception {
        mLinea.bcVendorInit(new byte[]{0x01, 0x02});
        mLinea.bcStartUpdateMode();
        // The engine takes 64 bytes a packet: 236 left after the first has a low byte of 0xEC.
        byte[] data = bytes(300);
        mLinea.bcWrite(data);
        // The device keeps every byte written since its last read and returns all of them at once,
        // so all 300 bytes come back in one call.
        assertArrayEquals(data, mLinea.bcRead());
    }

    @Test
    public void buttonEvents() throws Exception {
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        mLinea.setButtonListener(new LineaPro.ButtonListener() {
            @Override
            public void onButtonStateChanged(int number, boolean state) {
                // The device encodes a button event as number << 1 | pressed, so button 2 pressed
                // arrives as 0x05.
                events.add(number + (state ? " pressed" : " released"));
            }
        });
        mDevice.pressButton(2, true);
        assertEquals("2 pressed", events.poll(5, TimeUnit.SECONDS));
        mDevice.pressButton(2, false);
        assertEquals("2 released", events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void rfidTransmitsToBothModules() throws Exception {
        byte[] request = {0x26, 0x00, (byte) 0x93};
        // The device echoes RFID requests unchanged, so both modules are expected to return the
        // request bytes as sent.
        assertArrayEquals(request, mLinea.rfidTransmit(LineaPro.RFID_MODULE_MURATA, request));
        assertArrayEquals(request, mLinea.rfidTransmit(LineaPro.RFID_MODULE_CLRC663, request));
    }

    @Test
    public void rfidStreams() throws Exception {
        InputStream in = mLinea.rfidGetInputStream(LineaPro.RFID_MODULE_CLRC663);
        OutputStream out = mLinea.rfidOutputStream(LineaPro.RFID_MODULE_CLRC663);
        byte[] read = new byte[3];

        // The data arrives as an RFID event, not as an answer, and the test expects it to show up
        // on the module's input stream.
        mDevice.sendRfidData(new byte[]{0x04, 0x05, 0x06});
        assertEquals(3, in.read(read));
        assertArrayEquals(new byte[]{0x04, 0x05, 0x06}, read);

        // The test expects bytes written to the output stream to come back on the same module's
        // input stream.
        out.write(new byte[]{0x01, 0x02, 0x03});
        assertEquals(3, in.read(read));
        assertArrayEquals(new byte[]{0x01, 0x02, 0x03}, read);
    }

    @Test
    public void firmwareUpdate() throws Exception {
        byte[] firmware = bytes(2048);
        mLinea.fwStart();
        mLinea.fwErase();
        mLinea.fwWrite(firmware);
        mLinea.fwStop();
        // The device clears its firmware buffer on erase and appends each write, so the stored
        // image must equal the bytes written after fwErase.
        assertArrayEquals(firmware, mDevice.getFirmware());
    }

    @Test
    public void deviceErrorBecomesLineaProException() throws Exception {
        try {
            // On a read command, the device answers with status 6 when nothing is waiting for it;
            // the test expects that status as the exception's error code, with its description as
            // the message.
            mLinea.bcRead();
            fail("bcRead with nothing written");
        } catch (LineaProException e) {
            assertEquals(6, e.getErrorCode());
            assertEquals("No data available", e.getMessage());
        }
    }

    @Test
    public void refusesInvalidArguments() throws Exception {
        try {
            new LineaPro(null, mDevice.getOutputStream());
            fail("null input stream");
        } catch (NullPointerException e) {
        }
        try {
            new LineaPro(mDevice.getInputStream(), null);
            fail("null output stream");
        } catch (NullPointerException e) {
        }
        try {
            mLinea.rfidTransmit(2, new byte[]{0x26});
            fail("RFID module 2");
        } catch (IllegalArgumentException e) {
        }
        try {
            // 2048 bytes succeed in firmwareUpdate, so one byte over is the smallest length that
            // must be refused.
            mLinea.fwWrite(new byte[2049]);
            fail("2049 bytes of firmware");
        } catch (IllegalArgumentException e) {
            assertEquals("Invalid data length", e.getMessage());
        }
    }

    @Test
    public void debugPrintsWritesAndReadsAsHex() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        // Debug is a static switch, so it is turned off and System.out restored in finally, even
        // when the call throws.
        LineaPro.setDebug(true);
        try {
            mLinea.bcStopScan();
        } finally {
            LineaPro.setDebug(false);
            System.setOut(out);
        }
        String text = printed.toString();
        // The sent packet has a six-byte header with the command in its fourth byte; the device's
        // answer has a length of 2 (status and a spare byte), which makes eight bytes in all.
        assertTrue(text, text.contains("write(6): 00 00 00 04 03 00 "));
        assertTrue(text, text.contains("read(8): 00 00 02 04 00 00 00 00 "));
    }
}
