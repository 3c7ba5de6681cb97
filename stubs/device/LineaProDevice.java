// A stand-in for the Linea Pro device, for the example and the tests: not the device.
// It answers the packets of LineaPro over a loopback socket pair as ../shared/JOBS.md describes.
package device;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Linea Pro device.
 */
public class LineaProDevice {
    /**
     * Packet header size.
     */
    private static final int PACKET_HEADER_SIZE = 6;
    /**
     * Most bytes the barcode engine takes from one packet.
     */
    private static final int ENGINE_CHUNK_SIZE = 64;
    /**
     * Settings command holding sub-settings by id.
     */
    private static final int CMD_SETTINGS = 0x3A;
    /**
     * The barcode settings that bcRestoreDefaultMode puts back: timeout, mode and scan button.
     */
    private static final int[] BARCODE_SETTINGS = {0x08, 0x09, 0x0A};
    /**
     * The host's end of the connection.
     */
    private Socket mHost;
    /**
     * The device's end of the connection.
     */
    private Socket mDevice;
    /**
     * The stored settings by command (and by 0x3A00 | id for the settings command).
     */
    private Map<Integer, byte[]> mSettings = defaultSettings();
    /**
     * The clock as setRTC sends it, or null before a set.
     */
    private byte[] mClock;
    /**
     * The LED mask.
     */
    private int mLedMask;
    /**
     * The battery voltage in mV.
     */
    private int mBatteryVoltage = 3900;
    /**
     * The barcode in front of the scanner: type, then text; or null.
     */
    private byte[] mBarcode;
    /**
     * Bytes written to the barcode engine and not read yet.
     */
    private ByteArrayOutputStream mEngine = new ByteArrayOutputStream();
    /**
     * Firmware written since the last erase.
     */
    private ByteArrayOutputStream mFirmware = new ByteArrayOutputStream();

    /**
     * Start the device on a loopback socket pair.
     *
     * @throws IOException If the sockets can't be opened.
     */
    public LineaProDevice() throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try {
            mHost = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            mDevice = server.accept();
        } finally {
            server.close();
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Gets the host's input stream, for new LineaPro(in, out).
     */
    public InputStream getInputStream() throws IOException {
        return mHost.getInputStream();
    }

    /**
     * Gets the host's output stream, for new LineaPro(in, out).
     */
    public OutputStream getOutputStream() throws IOException {
        return mHost.getOutputStream();
    }

    /**
     * Sets the battery voltage.
     *
     * @param millivolts The voltage in mV.
     */
    public synchronized void setBatteryVoltage(int millivolts) {
        mBatteryVoltage = millivolts;
    }

    /**
     * Puts a barcode in front of the scanner; the next scan reads it.
     *
     * @param type The barcode type.
     * @param text The barcode text.
     */
    public synchronized void putBarcode(int type, String text) {
        byte[] data = text.getBytes(StandardCharsets.US_ASCII);
        mBarcode = new byte[data.length + 1];
        mBarcode[0] = (byte) type;
        System.arraycopy(data, 0, mBarcode, 1, data.length);
    }

    /**
     * Presses or releases a button, and sends the button event.
     *
     * @param number  The button number.
     * @param pressed If true the button is pressed, else released.
     */
    public void pressButton(int number, boolean pressed) throws IOException {
        send(0x06, 0, new byte[]{(byte) (number << 1 | (pressed ? 1 : 0))});
    }

    /**
     * Has the RFID module send data as an RFID event.
     *
     * @param data The data.
     */
    public void sendRfidData(byte[] data) throws IOException {
        send(0x1F, 0, data);
    }

    /**
     * Gets the LED mask: green 1, red 2, blue 4.
     */
    public synchronized int getLedMask() {
        return mLedMask;
    }

    /**
     * Gets the firmware written since the last erase.
     */
    public synchronized byte[] getFirmware() {
        return mFirmware.toByteArray();
    }

    /**
     * The settings of a new device.
     */
    private static Map<Integer, byte[]> defaultSettings() {
        Map<Integer, byte[]> settings = new HashMap<Integer, byte[]>();
        settings.put(0x08, new byte[]{10});
        settings.put(0x09, new byte[]{0});
        settings.put(0x0A, new byte[]{1});
        settings.put(0x10, new byte[]{1});
        settings.put(CMD_SETTINGS << 8 | 0x03, new byte[]{0, 0, 0x0E, 0x10});
        settings.put(CMD_SETTINGS << 8 | 0x04, new byte[]{0, 0, 0x07, 0x08});
        settings.put(CMD_SETTINGS << 8 | 0x06, new byte[]{1});
        settings.put(CMD_SETTINGS << 8 | 0x0A, new byte[]{1});
        return settings;
    }

    /**
     * Reads and answers packets until the connection ends.
     */
    private void serve() {
        try {
            DataInputStream in = new DataInputStream(mDevice.getInputStream());
            byte[] header = new byte[PACKET_HEADER_SIZE];
            while (true) {
                in.readFully(header);
                byte[] data = new byte[(header[1] & 0xFF) << 8 | (header[2] & 0xFF)];
                in.readFully(data);
                handle(header[3] & 0xFF, data);
            }
        } catch (IOException e) {
            // The connection has ended.
        } finally {
            close();
        }
    }

    /**
     * Ends the connection.
     */
    private void close() {
        try {
            mDevice.close();
        } catch (IOException e) {
        }
    }

    /**
     * Answers one command.
     */
    private synchronized void handle(int command, byte[] data) throws IOException {
        byte[] none = new byte[0];
        switch (command) {
            case 0x01:
                handleSystem(data);
                break;
            case 0x03:
                send(command, 0, none);
                if (mBarcode != null) {
                    send(0x05, 0, mBarcode);
                }
                break;
            case 0x08:
            case 0x09:
            case 0x0A:
            case 0x10:
                handleSetting(command, command, data, 1);
                break;
            case CMD_SETTINGS:
                handleSetting(command, CMD_SETTINGS << 8 | data[1], data, 2);
                break;
            case 0x0D:
                send(command, 0, new byte[]{(byte) (mBatteryVoltage / 100)});
                break;
            case 0x16:
                if (mEngine.size() == 0) {
                    send(command, 6, none);
                } else {
                    send(command, 0, mEngine.toByteArray());
                    mEngine.reset();
                }
                break;
            case 0x17: {
                int taken = Math.min(ENGINE_CHUNK_SIZE, data.length);
                mEngine.write(data, 0, taken);
                int left = data.length - taken;
                send(command, 0, new byte[]{(byte) (left >> 8), (byte) left});
                break;
            }
            case 0x20:
                send(command, 0, data);
                break;
            case 0x33: {
                Map<Integer, byte[]> defaults = defaultSettings();
                for (int key : BARCODE_SETTINGS) {
                    mSettings.put(key, defaults.get(key));
                }
                send(command, 0, none);
                break;
            }
            case 0x34:
                mLedMask = data[3];
                send(command, 0, none);
                break;
            case 0x40:
                send(command, 0, batteryInfo());
                break;
            case 0xF1:
                mFirmware.reset();
                send(command, 0, none);
                break;
            case 0xF2:
                mFirmware.write(data, 0, data.length);
                send(command, 0, none);
                break;
            case 0x04:
            case 0x0B:
            case 0x0F:
            case 0x18:
            case 0x23:
            case 0x24:
            case 0x35:
            case 0xF0:
            case 0xF3:
                send(command, 0, none);
                break;
            default:
                send(command, 1, none);
                break;
        }
    }

    /**
     * Answers a system sub-command.
     */
    private void handleSystem(byte[] data) throws IOException {
        byte[] answer = new byte[0];
        switch (data[0]) {
            case 0x03:
                mClock = Arrays.copyOfRange(data, 1, 7);
                break;
            case 0x04:
                answer = mClock != null ? mClock : now();
                break;
            case 0x05:
                answer = String.join("\0", "Linea Pro", "LP5 stand-in", "1.0", "SN0001").getBytes(StandardCharsets.US_ASCII);
                break;
            case 0x01:
            case 0x02:
                break;
            default:
                send(0x01, 1, answer);
                return;
        }
        send(0x01, 0, answer);
        if (data[0] == 0x01) {
            close();
        }
    }

    /**
     * Stores a setting (data[0] 0) or answers it (data[0] 1).
     */
    private void handleSetting(int command, int key, byte[] data, int offset) throws IOException {
        if (data[0] == 0x00) {
            mSettings.put(key, Arrays.copyOfRange(data, offset, data.length));
            send(command, 0, new byte[0]);
        } else if (mSettings.containsKey(key)) {
            send(command, 0, mSettings.get(key));
        } else {
            send(command, 1, new byte[0]);
        }
    }

    /**
     * The clock bytes of now.
     */
    private static byte[] now() {
        Calendar c = Calendar.getInstance();
        return new byte[]{
                (byte) (c.get(Calendar.YEAR) - 2000),
                (byte) c.get(Calendar.MONTH),
                (byte) c.get(Calendar.DAY_OF_MONTH),
                (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE),
                (byte) c.get(Calendar.SECOND)
        };
    }

    /**
     * The battery information block, with its fuel gauge.
     */
    private byte[] batteryInfo() {
        int charging = mSettings.get(0x10)[0];
        int[] gauge = {250, mBatteryVoltage, 1500, 1400, 1200, 1600, charging != 0 ? 500 : -300,
                -10, -2000, -1100, 75, 300, 95};
        byte[] info = new byte[34];
        info[0] = (byte) (mBatteryVoltage >> 8);
        info[1] = (byte) mBatteryVoltage;
        info[2] = (byte) 120;
        info[3] = (byte) 95;
        info[4] = (byte) (1800 >> 8);
        info[5] = (byte) 1800;
        info[6] = (byte) charging;
        for (int i = 0; i < gauge.length; i++) {
            info[8 + 2 * i] = (byte) gauge[i];
            info[9 + 2 * i] = (byte) (gauge[i] >> 8);
        }
        return info;
    }

    /**
     * Sends one packet: header, status, a spare byte, then the payload.
     */
    private synchronized void send(int command, int status, byte[] payload) throws IOException {
        int length = payload.length + 2;
        byte[] packet = new byte[PACKET_HEADER_SIZE + length];
        packet[1] = (byte) (length >> 8);
        packet[2] = (byte) length;
        packet[3] = (byte) command;
        packet[6] = (byte) status;
        System.arraycopy(payload, 0, packet, PACKET_HEADER_SIZE + 2, payload.length);
        OutputStream out = mDevice.getOutputStream();
        out.write(packet);
        out.flush();
    }
}
