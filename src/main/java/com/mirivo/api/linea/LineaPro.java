package com.mirivo.api.linea;

import com.mirivo.api.barcode.Barcode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

/**
 * More information at the Linea Pro SDK documentations.
 *
 */
public class LineaPro {
    /**
     * RFID module Murata
     */
    public final static int RFID_MODULE_MURATA = 0;
    /**
     * RFID module CLRC663
     */
    public final static int RFID_MODULE_CLRC663 = 1;
    /**
     * Single scan button
     */
    public final static int BARCODE_MODE_SINGLE_SCAN = 0;
    /**
     * Multi scan button
     */
    public final static int BARCODE_MODE_MULTI_SCAN = 1;
    /**
     * Motion detection
     */
    public final static int BARCODE_MODE_MOTION_DETECT = 2;
    /**
     * Scan button, single scan on release
     */
    public final static int BARCODE_MODE_SINGLE_SCAN_ON_RELEASE = 3;
    /**
     * Multi scan button, no duplicates
     */
    public final static int BARCODE_MODE_MULTI_SCAN_NO_DUPLICATE = 4;
    /**
     * Enables debugging output.
     */
    private static boolean DEBUG = false;
    /**
     * The error happened during receiving or parsing of the received data.
     */
    private IOException mLastError;
    /**
     * The event listener for the device disconnect event.
     */
    private ConnectionListener mConnListener;
    /**
     * The event listener for the barcode event.
     */
    private BarcodeListener mBarcodeListener;
    /**
     * The event listener for the button event.
     */
    private ButtonListener mButtonListener;
    /**
     * Receiver thread runner.
     */
    private ReceiverThread mReceiverThread;
    /**
     * Base input stream without packet level functionality.
     */
    private InputStream mBaseInputStream = null;
    /**
     * Base output stream without packet level functionality.
     */
    private OutputStream mBaseOutputStream = null;

    /**
     * System commands.
     */
    private static final int CMD_SYSTEM = 0x01;
    /**
     * Barcode commands.
     */
    private static final int CMD_BAR_SCAN_START = 0x03;
    private static final int CMD_BAR_SCAN_STOP = 0x04;
    private static final int CMD_BAR_SET_TIMEOUT = 0x08;
    private static final int CMD_BAR_SET_MODE = 0x09;
    private static final int CMD_BAR_ENABLE_SCAN_BUTTON = 0x0A;
    private static final int CMD_BAR_SET_BEEP = 0x0B;
    /**
     * Module commands.
     */
    private static final int CMD_RFID = 0x20;
    /**
     * Settings commands.
     */
    private static final int CMD_SETTINGS = 0x3A;
    private static final int CMD_LED = 0x34;
    private static final int CMD_VIBRATOR = 0x35;
    /**
     * Extended device commands.
     */
    private static final int CMD_ENABLE_BATTERY_CHARGE = 0x10;
    private static final int CMD_GET_BATTERY_VOLTAGE = 0x0D;
    private static final int CMD_BEEP = 0x0F;
    /**
     * Extended barcode commands.
     */
    private static final int CMD_BAR_DIRECT_READ = 0x16;
    private static final int CMD_BAR_DIRECT_WRITE = 0x17;
    private static final int CMD_BAR_HOLD_ON = 0x18;
    private static final int CMD_BAR_CUSTOM_INIT = 0x23;
    private static final int CMD_BAR_START_FW_DWN = 0x24;
    private static final int CMD_BAR_DEFAULT = 0x33;
    /**
     * Extended battery commands.
     */
    private static final int CMD_BATTERY_INFO = 0x40;
    /**
     * Firmware update commands.
     */
    private static final int CMD_FW_UPDATE_START = 0xF0;
    private static final int CMD_FW_UPDATE_ERASE = 0xF1;
    private static final int CMD_FW_UPDATE_WRITE = 0xF2;
    private static final int CMD_FW_UPDATE_STOP = 0xF3;

    /**
     * Event commands.
     */
    private static final int EVN_RFID = 0x1F;
    private static final int EVN_BAR_DATA = 0x05;
    private static final int EVN_BUTTON_STATE = 0x06;

    /**
     * Packet header size.
     */
    private static final int PACKET_HEADER_SIZE = 6;
    /**
     * Maximum packet size.
     */
    private static final int MAX_PACKET_SIZE = 2054;
    /**
     * Maximum packet receive timeout.
     */
    private static final int PACKET_TIMEOUT = 4000;
    /**
     * The list of packets received from the device.
     */
    private List<byte[]> mPacketBuffer = null;
    /**
     * Outgoing packet sequence.
     */
    private int mPacketSequence = 0;
    /**
     * The rfid incoming data buffer.
     */
    private LinkedList<Byte> mRfidInputBuffer = new LinkedList<Byte>();

    /**
     * Connection listener callback.
     */
    public interface ConnectionListener {
        /**
         * If the method is called, the connection to the device has been terminated.
         */
        void onDisconnect();
    }

    /**
     * Barcode read callback.
     */
    public interface BarcodeListener {
        /**
         * If the method is called new barcode has been read.
         *
         * @param barcode The barcode object.
         */
        void onReadBarcode(Barcode barcode);
    }

    /**
     * Button read callback.
     */
    public interface ButtonListener {
        /**
         * If the method is called new button state has been read.
         *
         * @param number The button number.
         * @param state  If true then the button is pressed, else is released.
         */
        void onButtonStateChanged(int number, boolean state);
    }

    /**
     * Battery information object.
     */
    public static class BatteryInfo {

        /**
         * Gets the battery voltage expressed in mV.
         */
        private int mVoltage;

        /**
         * Gets the remaining capacity, minute unit.
         */
        private int mCapacity;

        /**
         * Gets the state of health of the battery.
         */
        private int mHealthLevel;

        /**
         * Gets the initial capacity of the battery expressed in mAh.
         */
        private int mInitialCapacity;

        /**
         * If true then the battery is charging else the battery is discharging.
         */
        private boolean mChargingState;

        /**
         * The fuelgauge object. If null then not supported.
         */
        private Fuelgauge mFuelgauge;

        /**
         * The fuelgauge object.
         */
        public class Fuelgauge {

            /**
             * Gets the battery temperature expressed in oC.
             */
            private int mTemperature;

            /**
             * Gets the battery voltage expressed in mV.
             */
            private int mVoltage;

            /**
             * Gets the non-compensated available capacity, minute unit.
             */
            private int mNominalAvailableCapacity;

            /**
             * Gets the compensated available capacity, minute unit.
             */
            private int mFullAvailableCapacity;

            /**
             * Gets the remaining capacity, minute unit.
             */
            private int mRemainingCapacity;

            /**
             * Gets the full charge capacity of the battery expressed in mAh.
             */
            private int mFullChargeCapacity;

            /**
             * Gets the average current expressed in mA.
             */
            private int mAverageCurrent;

            /**
             * Gets the standby current expressed in mA.
             */
            private int mStandbyCurrent;

            /**
             * Gets the max load current expressed in mA.
             */
            private int mMaxLoadCurrent;

            /**
             * Gets the average power expressed in mW.
             */
            private int mAveragePower;

            /**
             * Gets the state of charge of the battery expressed in %.
             */
            private int mStateOfCharge;

            /**
             * Gets the internal temperature of the fuel gauge expressed in oC.
             */
            private int mInternalTemperature;

            /**
             * Gets the state of health of the battery.
             */
            private int mStateOfHealth;

            /**
             * Hidden constructor.
             *
             * @param data Data buffer, size of 26 bytes.
             */
            private Fuelgauge(byte[] data) {
                // The fuelgauge fields are little-endian, unlike the big-endian fields of
                // BatteryInfo. For example, bytes FD 00 give 253, which getTemperature reports as
                // 25.3.
                mTemperature = (data[1] & 0xFF) << 8 | (data[0] & 0xFF);
                mVoltage = (data[3] & 0xFF) << 8 | (data[2] & 0xFF);
                mNominalAvailableCapacity = (data[5] & 0xFF) << 8 | (data[4] & 0xFF);
                mFullAvailableCapacity = (data[7] & 0xFF) << 8 | (data[6] & 0xFF);
                mRemainingCapacity = (data[9] & 0xFF) << 8 | (data[8] & 0xFF);
                mFullChargeCapacity = (data[11] & 0xFF) << 8 | (data[10] & 0xFF);
                // These four fields leave the high byte unmasked, so they come out signed. For
                // example, bytes 38 FF give (-1 << 8) | 0x38 = -200, a negative current.
                mAverageCurrent = (data[13] << 8) | (data[12] & 0xFF);
                mStandbyCurrent = (data[15] << 8) | (data[14] & 0xFF);
                mMaxLoadCurrent = (data[17] << 8) | (data[16] & 0xFF);
                mAveragePower = (data[19] << 8) | (data[18] & 0xFF);
                mStateOfCharge = (data[21] & 0xFF) << 8 | (data[20] & 0xFF);
                mInternalTemperature = (data[23] & 0xFF) << 8 | (data[22] & 0xFF);
                mStateOfHealth = (data[25] & 0xFF) << 8 | (data[24] & 0xFF);
            }

            /**
             * Gets the battery temperature expressed in oC.
             */
            public float getTemperature() {
                // The raw value is in tenths of a degree.
                return mTemperature / 10.0f;
            }

            /**
             * Gets the battery voltage expressed in mV.
             */
            public int getVoltage() {
                return mVoltage;
            }

            /**
             * Gets the non-compensated available capacity, minute unit.
             */
            public int getNominalAvailableCapacity() {
                return mNominalAvailableCapacity;
            }

            /**
             * Gets the compensated available capacity, minute unit.
             */
            public int getFullAvailableCapacity() {
                return mFullAvailableCapacity;
            }

            /**
             * Gets the remaining capacity, minute unit.
             */
            public int getRemainingCapacity() {
                return mRemainingCapacity;
            }

            /**
             * Gets the full charge capacity of the battery expressed in mAh.
             */
            public int getFullChargeCapacity() {
                return mFullChargeCapacity;
            }

            /**
             * Gets the average current expressed in mA.
             */
            public int getAverageCurrent() {
                return mAverageCurrent;
            }

            /**
             * Gets the standby current expressed in mA.
             */
            public int getStandbyCurrent() {
                return mStandbyCurrent;
            }

            /**
             * Gets the max load current expressed in mA.
             */
            public int getMaxLoadCurrent() {
                return mMaxLoadCurrent;
            }

            /**
             * Gets the average power expressed in mW.
             */
            public int getAveragePower() {
                return mAveragePower;
            }

            /**
             * Gets the state of charge of the battery expressed in %.
             */
            public int getStateOfCharge() {
                return mStateOfCharge;
            }

            /**
             * Gets the internal temperature of the fuel gauge expressed in oC.
             */
            public float getInternalTemperature() {
                // The raw value is in tenths of a degree, as for the battery temperature.
                return mInternalTemperature / 10.0f;
            }

            /**
             * Gets the state of health of the battery.
             */
            public int getStateOfHealth() {
                return mStateOfHealth;
            }
        }

        /**
         * Hidden constructor.
         *
         * @param data Data buffer, size of 34 bytes.
         */
        private BatteryInfo(byte[] data) {
            // Each field is set only when the response is long enough to hold it. Shorter
            // responses leave the remaining fields at zero or false.
            if (data.length > 1) {
                mVoltage = ((data[0] & 0xFF) << 8) | ((data[1] & 0xFF));
            }

            if (data.length > 2) {
                mCapacity = (data[2] & 0xFF);
            }

            if (data.length > 3) {
                mHealthLevel = (data[3] & 0xFF);
            }

            // Bytes 4 and 5 are big-endian, like the voltage.
            if (data.length > 5) {
                mInitialCapacity = ((data[4] & 0xFF) << 8) | ((data[5] & 0xFF));
            }

            if (data.length > 6) {
                mChargingState = data[6] != 0;
            }

            // The 26 fuelgauge bytes start at offset 8, so at least 34 bytes are needed. Byte 7 is
            // never read. When the response is shorter, getFuelgauge returns null.
            if (data.length > 33) {
                byte[] tmp = new byte[26];
                System.arraycopy(data, 8, tmp, 0, tmp.length);
                mFuelgauge = new Fuelgauge(tmp);
            }
        }

        /**
         * Parse received data.
         *
         * @param data The data to be parsed.
         * @return New information device object.
         */
        static BatteryInfo parse(byte[] data) {
            return new BatteryInfo(data);
        }

        /**
         * Gets the battery voltage expressed in mV.
         */
        public int getVoltage() {
            return mVoltage;
        }

        /**
         * Gets the remaining capacity, minute unit.
         */
        public int getCapacity() {
            return mCapacity;
        }

        /**
         * Gets the state of health of the battery.
         */
        public int getHealthLevel() {
            return mHealthLevel;
        }

        /**
         * Gets the initial capacity of the battery expressed in mAh.
         */
        public int getInitialCapacity() {
            return mInitialCapacity;
        }

        /**
         * If true then the battery is charging else the battery is discharging.
         */
        public boolean isCharging() {
            return mChargingState;
        }

        /**
         * Gets the fuelgauge object.
         *
         * @return The fuelgauge object. If null then not supported.
         */
        public Fuelgauge getFuelgauge() {
            return mFuelgauge;
        }
    }

    /**
     * Handle packet receive tread inside the object.
     */
    private class ReceiverThread extends Thread {
        @Override
        public void run() {
            byte[] buffer = new byte[MAX_PACKET_SIZE];

            try {
                int offset = 0;
                while (mLastError == null) {
                    // The read may return zero bytes, in which case the helper has already slept
                    // 10 ms. The buffer never needs more than MAX_PACKET_SIZE bytes: a packet
                    // longer than that is rejected below, so a full buffer always holds a complete
                    // packet that gets processed and shifted out before the next read.
                    int count = read(buffer, offset, buffer.length - offset);

                    //Calculate available length
                    if (count > 0) {
                        offset += count;
                    }

                    //Try to parse packet
                    while (offset >= PACKET_HEADER_SIZE) {
                        // Bytes 1 and 2 of the header hold the payload length, big-endian, and the
                        // header itself is added to it. For example, header bytes 00 00 02 05 ..
                        // .. give 2 + 6 = 8 bytes for the whole packet.
                        int length = ((buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF)) + PACKET_HEADER_SIZE;
                        // A length beyond the buffer could never be completed, so the stream is
                        // treated as broken. The thread ends and a disconnect is raised.
                        if (length > MAX_PACKET_SIZE) {
                            throw new IOException("Invalid packet length");
                        }
                        // There is only part of a packet so far. Keep the bytes and read more
                        // after them.
                        if (offset < length) {
                            break;
                        }

                        //Process packet
                        processPacket(buffer, length);
                        //Remove from buffer proceed packets
                        System.arraycopy(buffer, length, buffer, 0, offset - length);
                        // Any bytes of the next packet that were already read are now at the start
                        // of the buffer, so the inner loop can parse them straight away.
                        offset -= length;

                        // close() or a failure may set mLastError while a packet is being handled.
                        // Stop parsing so the outer loop ends too.
                        if (mLastError != null) {
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                if (DEBUG) {
                    e.printStackTrace();
                }
                // Keep an error that is already set, such as the one from close(), so that streams
                // report why the connection ended and not the follow-on read failure.
                if (mLastError == null) {
                    mLastError = e;
                }
            } finally {
                // This runs on every exit path, so listeners always hear about the end of the
                // receiver, whether it came from close(), end of stream or a framing error.
                raiseDisconnect();
            }
        }
    }

    /**
     * Create new instance of the Linea Pro device.
     *
     * @param inputStream  The serial port input stream.
     * @param outputStream The serial port output stream.
     */
    public LineaPro(InputStream inputStream, OutputStream outputStream) {
        if (inputStream == null) {
            throw new NullPointerException("The argument 'inputStream' is null");
        }
        if (outputStream == null) {
            throw new NullPointerException("The argument 'outputStream' is null");
        }

        mBaseInputStream = inputStream;
        mBaseOutputStream = outputStream;
        mPacketBuffer = new LinkedList<byte[]>();
        mPacketSequence = 0;

        //Initialize and start packet processor
        mReceiverThread = new ReceiverThread();
        // The receiver starts at once. Events that arrive before a listener is set are dropped,
        // because the raise methods skip a null listener.
        mReceiverThread.start();
    }

    /**
     * Close current connection to the device.
     */
    public synchronized void close() {
        // The error is set before the streams are closed. The receiver loop then stops, and its
        // catch block keeps this message rather than the read failure that follows.
        mLastError = new IOException("The object is closed");
        // close() locks the same monitor as transmit, so it waits for a request in flight to
        // finish or time out.
        try {
            if (mBaseInputStream != null) {
                mBaseInputStream.close();
            }
        } catch (IOException e) {
        }
        try {
            if (mBaseOutputStream != null) {
                mBaseOutputStream.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Switch on or off debug output.
     *
     * @param on If true then the debug information will be printed to the standard output.
     */
    public static void setDebug(boolean on) {
        // The flag is static, so it switches output for every instance.
        DEBUG = on;
    }

    /**
     * Convert byte array to hex string.
     *
     * @param data   Source data buffer.
     * @param offset Offset in data buffer.
     * @param length Data length.
     * @return String object represents the hex dump.
     */
    private static final String byteArrayToHexString(byte[] data, int offset, int length) {
        final char[] HEX = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        // Each byte takes three characters, two hex digits and a space, so the result ends with a
        // space. For example, {0x0A, 0xFF} gives "0A FF ".
        char[] buf = new char[length * 3];
        int offs = 0;
        for (int i = 0; i < length; i++) {
            buf[offs++] = HEX[(data[offset + i] >> 4) & 0x0F];
            buf[offs++] = HEX[(data[offset + i] >> 0) & 0x0F];
            buf[offs++] = ' ';
        }
        return new String(buf, 0, offs);
    }

    /**
     * Convert byte array to hex string.
     *
     * @param data Source data buffer.
     * @return String object represents the hex dump.
     */
    private static final String byteArrayToHexString(byte[] data) {
        return byteArrayToHexString(data, 0, data.length);
    }

    /**
     * Sets the connection listener.
     *
     * @param listener The connection listener to set.
     */
    public void setConnectionListener(ConnectionListener listener) {
        mConnListener = listener;
    }

    /**
     * Dispatch disconnect event.
     */
    private void raiseDisconnect() {
        // The listener is read once, so a concurrent change or removal cannot make the callback
        // hit null.
        final ConnectionListener l = mConnListener;
        if (l != null) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    l.onDisconnect();
                }
            })).start();
        }
    }

    /**
     * Sets the barcode listener.
     *
     * @param listener The barcode listener to set.
     */
    public void setBarcodeListener(BarcodeListener listener) {
        mBarcodeListener = listener;
    }

    /**
     * Dispatch barcode read event.
     */
    private void raiseBarcodeRead(final Barcode barcode) {
        final BarcodeListener l = mBarcodeListener;
        if (l != null) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    l.onReadBarcode(barcode);
                }
            })).start();
        }
    }

    /**
     * Sets the button listener.
     *
     * @param listener The button listener to set.
     */
    public void setButtonListener(ButtonListener listener) {
        mButtonListener = listener;
    }

    /**
     * Dispatch button state changed event.
     */
    private void raiseButtonStateChanged(final int index, final boolean state) {
        final ButtonListener l = mButtonListener;
        if (l != null) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    l.onButtonStateChanged(index, state);
                }
            })).start();
        }
    }

    /**
     * Read data from the base input stream.
     *
     * @param b   Destination buffer.
     * @param off Offset in destination buffer.
     * @param len Maximum size to read.
     * @return Number of bytes read.
     * @throws IOException If input/output error has been happened.
     */
    private int read(byte[] b, int off, int len) throws IOException {
        //Read data from stream
        int nbr = mBaseInputStream.read(b, off, len);
        // End of stream ends the receiver thread through its catch block.
        if (nbr < 0) {
            throw new IOException("The end of stream has been reached.");
        }
        // Sleeping on an empty read stops the receiver from spinning on streams that return 0
        // instead of blocking.
        if (nbr == 0) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (DEBUG) System.out.println("read(" + nbr + "): " + byteArrayToHexString(b, off, nbr)); //$NON-NLS-1$//$NON-NLS-2$
        return nbr;
    }

    /**
     * Write data to the base output stream.
     *
     * @param data Source destination buffer.
     * @throws IOException If input/output error has been happened.
     */
    private void write(byte[] data) throws IOException {
        mBaseOutputStream.write(data);
        mBaseOutputStream.flush();

        if (DEBUG)
            System.out.println("write(" + data.length + "): " + byteArrayToHexString(data)); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Process command packet.
     */
    private void processPacket(byte[] buffer, int length) {
        // The command byte is read signed, so codes from 0x80 up, such as the firmware update
        // commands, come out negative. They never match an event case and go to the response
        // queue.
        int cmd = buffer[3];
        // The payload starts two bytes after the header. In responses byte 6 is the error code
        // that transmit checks.
        int pos = PACKET_HEADER_SIZE + 2;
        switch (cmd) {
            case EVN_BAR_DATA: {
                if (length < pos) {
                    break;
                }
                byte[] data = new byte[length - pos];
                System.arraycopy(buffer, pos, data, 0, length - pos);
                Barcode barcode = Barcode.parse(data);
                raiseBarcodeRead(barcode);
                break;
            }

            case EVN_BUTTON_STATE: {
                if (length <= pos) {
                    break;
                }
                // Bit 0 is the pressed flag and the upper bits are the button number. For example,
                // 0x05 gives button 2, pressed.
                int index = (buffer[pos] & 0xFF) >> 1;
                boolean state = (buffer[pos] & 0x01) != 0;
                raiseButtonStateChanged(index, state);
                break;
            }

            // RFID event data goes into the same buffer that RFID responses are queued into, and
            // the RFID input streams drain it.
            case EVN_RFID: {
                synchronized (mRfidInputBuffer) {
                    for (int i = pos; i < length; i++) {
                        mRfidInputBuffer.add(buffer[i]);
                    }
                }
                break;
            }

            default: {
                // Unlike events, responses are queued whole, header included, because transmit
                // matches on byte 3 and reads the error code at byte 6.
                byte[] data = new byte[length];
                System.arraycopy(buffer, 0, data, 0, length);
                synchronized (mPacketBuffer) {
                    mPacketBuffer.add(data);
                }
                break;
            }
        }
    }


    /**
     * Encode and send command packet.
     *
     * @param command Command to be send. The command must be in range of 0 - 255.
     * @param data    Data buffer which is connected with the application layer request.
     * @throws IOException Throws if input/output error has been happened.
     */
    private void writePacket(int command, byte[] data) throws IOException {
        // At most 2048 payload bytes, which is MAX_PACKET_SIZE minus the header. This also caps
        // firmware chunks, bcWrite chunks and RFID requests.
        if (data.length + PACKET_HEADER_SIZE > MAX_PACKET_SIZE) {
            throw new IllegalArgumentException("Invalid data length");
        }

        ByteArrayOutputStream o = new ByteArrayOutputStream(data.length + PACKET_HEADER_SIZE);

        // Header layout: a zero byte, the payload length high and low, the command, a constant
        // 0x03, then the sequence number. This is the same six bytes the receiver parses.
        o.write(0x00);
        o.write(data.length >> 8);
        o.write(data.length);
        o.write(command);
        o.write(0x03);
        // write(int) keeps only the low 8 bits, so the sequence byte cycles 0..255 and wraps to 0
        // even after the int counter itself overflows.
        o.write(mPacketSequence++);

        o.write(data, 0, data.length);

        write(o.toByteArray());
    }

    /**
     * Wait to receive command packet.
     *
     * @param timeout Timeout to wait for new packet.
     * @return Packet data buffer.
     * @throws IOException Throws if input/output error has been happened.
     */
    private byte[] readPacket(int timeout) throws IOException {
        // The deadline is measured against the wall clock and checked only between 10 ms polls, so
        // the wait can run slightly past the timeout.
        long end = System.currentTimeMillis() + timeout;
        byte[] result = null;
        do {
            //Check for new packet in buffer.
            synchronized (mPacketBuffer) {
                int count = mPacketBuffer.size();
                if (count > 0) {
                    // Packets are taken oldest first. A packet that was taken is gone even if the
                    // caller later discards it.
                    result = mPacketBuffer.remove(0);
                }
            }

            //If no data then sleep for 10ms.
            if (result == null) {
                if (System.currentTimeMillis() > end) {
                    throw new IOException("Receive timeout expired");
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } while (result == null);

        return result;
    }

    /**
     * Execute a command. The method can be used to send only commands without data.
     *
     * @param command    Command to be send. The command must be in range of 0 - 255.
     * @return Returns the response data of the executed command.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws error returned by the device.
     */
    private byte[] transmit(int command) throws IOException {
        return transmit(command, new byte[]{});
    }

    /**
     * Execute a command. The method can be used to send only commands with simple data.
     *
     * @param command Command to be send. The command must be in range of 0 - 255.
     * @param data    Data buffer which is connected with the application layer request.
     * @return Returns the response data of the executed command.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws error returned by the device.
     */
    private synchronized byte[] transmit(int command, byte[] data) throws IOException {
        // The method is synchronized, so only one request is in flight at a time. Its response can
        // then be found by command code alone, and writes of the sequence counter do not
        // interleave.
        writePacket(command, data);

        byte[] result = null;
        // Queued packets with another command code are taken off the queue and dropped. Each
        // attempt gets a fresh PACKET_TIMEOUT, so the total wait can be longer than 4 s when
        // unrelated packets keep arriving.
        do {
            result = readPacket(PACKET_TIMEOUT);
        } while ((result[3] & 0xFF) != command);
        if (result.length <= PACKET_HEADER_SIZE) {
            throw new IOException("Invalid packet length");
        }
        // The error code is read as a signed byte. Only zero is success.
        int errorCode = result[PACKET_HEADER_SIZE];
        if (errorCode != 0) {
            throw new LineaProException(errorCode);
        } else {
            if (result.length < PACKET_HEADER_SIZE + 2) {
                throw new IOException("Invalid packet length");
            }
            // Bytes 6 and 7 are dropped, so callers see only the data after them. An empty array
            // comes back when the device sends just those two bytes.
            byte[] tmp = new byte[result.length - PACKET_HEADER_SIZE - 2];
            System.arraycopy(result, PACKET_HEADER_SIZE + 2, tmp, 0, tmp.length);
            result = tmp;
        }
        return result;
    }

    /**
     * Execute a command. The method can be used to send only commands with extended data.
     *
     * @param command    Command to be send. The command must be in range of 0 - 255.
     * @param subCommand Sub command to be send. The sub command must be in range of 0 - 255.
     * @param data       Data buffer which is connected with the application layer request.
     * @return Returns the response data of the executed command.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws error returned by the device.
     */
    private byte[] transmit(int command, int subCommand, byte[] data) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream(data.length + 1);

        o.write(subCommand);
        o.write(data, 0, data.length);
        return transmit(command, o.toByteArray());
    }

    /**
     * Execute a command. The method can be used to send only commands without data.
     *
     * @param command    Command to be send. The command must be in range of 0 - 255.
     * @param subCommand Sub command to be send. The sub command must be in range of 0 - 255.
     * @return Returns the response data of the executed command.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws error returned by the device.
     */
    private byte[] transmit(int command, int subCommand) throws IOException {
        return transmit(command, subCommand, new byte[]{});
    }

    /**
     * Turn off the device.
     *
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws if the memory area is not accessible.
     */
    public void turnOff() throws IOException, LineaProException {
        transmit(CMD_SYSTEM, 0x01);
    }

    /**
     * Store current configuration to permanent memory.
     *
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws if the memory area is not accessible.
     */
    public void saveSettings() throws IOException, LineaProException {
        transmit(CMD_SYSTEM, 0x02);
    }

    /**
     * Set the module real time clock.
     *
     * @param clock Calendar object.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws LineaProException Code.
     */
    public void setRTC(Calendar clock) throws IOException, LineaProException {
        ByteArrayOutputStream o = new ByteArrayOutputStream(6);

        // Each value is sent as one byte, and the year is sent as an offset from 2000. The month
        // stays zero-based as Calendar gives it, and getRTC passes it straight back to
        // GregorianCalendar, which is also zero-based, so the two calls round-trip.
        o.write(clock.get(Calendar.YEAR) - 2000);
        o.write(clock.get(Calendar.MONTH));
        o.write(clock.get(Calendar.DAY_OF_MONTH));
        o.write(clock.get(Calendar.HOUR_OF_DAY));
        o.write(clock.get(Calendar.MINUTE));
        o.write(clock.get(Calendar.SECOND));

        transmit(CMD_SYSTEM, 0x03, o.toByteArray());
    }

    /**
     * Get the module real time clock.
     *
     * @return Calendar object.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws if the memory area is not accessible.
     */
    public Calendar getRTC() throws IOException, LineaProException {
        byte[] tmp = transmit(CMD_SYSTEM, 0x04);
        // The bytes are read signed, so only years 2000..2127 and in-range fields round-trip.
        return new GregorianCalendar(
                2000 + tmp[0],
                tmp[1],
                tmp[2],
                tmp[3],
                tmp[4],
                tmp[5]);
    }

    /**
     * Get the module information.
     *
     * @return Information object.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws if the memory area is not accessible.
     */
    public LineaProInformation getInformation() throws IOException, LineaProException {
        // The whole response after the two status bytes is handed to LineaProInformation.
        return new LineaProInformation(transmit(CMD_SYSTEM, 0x05));
    }

    /**
     * Get the battery voltage in volts.
     *
     * @return Current voltage in volts.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws error returned by the device.
     */
    public float getBatteryVoltage() throws IOException, LineaProException {
        // Only the first response byte is used, read signed and divided by ten. For example, 41
        // gives 4.1 V.
        return (transmit(CMD_GET_BATTERY_VOLTAGE)[0]) / 10.0f;
    }

    /**
     * Get the battery level in percents.
     *
     * @return Current level in percents.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws error returned by the device.
     */
    public int getBatteryLevel() throws IOException, LineaProException {
        // The voltage is rounded to one decimal as a double so that it compares exactly against
        // the thresholds. Without this, a raw 36 becomes 3.6f, which widens to 3.5999999 and would
        // give 10 % instead of 25 %.
        double volts = Math.round(getBatteryVoltage() * 10) / 10.0;

        int percent = 0;
        // The checks must stay in ascending order, because the last threshold reached wins.
        // Anything below 3.30 V reports 0 %, and 3.75 V reports 50 %.
        if (volts >= 3.30) percent = 1;
        if (volts >= 3.40) percent = 5;
        if (volts >= 3.50) percent = 10;
        if (volts >= 3.60) percent = 25;
        if (volts >= 3.70) percent = 50;
        if (volts >= 3.80) percent = 75;
        if (volts >= 3.90) percent = 90;
        if (volts >= 4.00) percent = 95;
        if (volts >= 4.10) percent = 100;

        return percent;
    }

    /**
     * Emit a sequence of beep sounds.
     *
     * @param volume Beep volume in range 0-100%.
     * @param beeps  Beep pattern.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws LineaProException Code
     */
    public void beep(int volume, int[] beeps) throws IOException, LineaProException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();

        // The 0..100 % volume is halved into 0..50 for the device. Each pattern value follows as
        // two bytes, big-endian, and values above 65535 keep only their low 16 bits.
        o.write(volume / 2);
        for (int freq : beeps) {
            o.write(freq >> 8);
            o.write(freq >> 0);
        }

        transmit(CMD_BEEP, o.toByteArray());
    }

    /**
     * Emit a single beep sound.
     *
     * @param volume     Beep volume in range 0-100%.
     * @param freq       Beep frequency in Hz.
     * @param duration   Beep duration in msec.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws if the memory area is not accessible.
     */
    public void beep(int volume, int freq, int duration) throws IOException,
            LineaProException {
        // The pattern alternates frequency and duration, so one pair gives a single beep.
        beep(volume, new int[]{freq, duration});
    }

    /**
     * Set Auto Off functionality timeout before system go to sleep.
     *
     * @param wireless If true the wireless connection timeout will be set, otherwise the battery timeout.
     * @param time     Auto Off timeout in milliseconds. The time will be rounded to seconds.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws LineaProException Code
     */
    public void setAutoOffTime(boolean wireless, int time) throws IOException, LineaProException {
        // Integer division truncates, so 1999 ms is sent as 1 s.
        int timeS = time / 1000;
        if (wireless) {
            // Byte 0 = 0x00 selects "set" (getAutoOffTime sends 0x01 for "get"). Byte 1 selects
            // the setting, 0x04 for wireless and 0x03 for battery, followed by the seconds as
            // 32-bit big-endian.
            byte[] data = new byte[6];
            data[1] = 0x04;
            data[2] = (byte) (timeS >> 24);
            data[3] = (byte) (timeS >> 16);
            data[4] = (byte) (timeS >> 8);
            data[5] = (byte) (timeS >> 0);
            transmit(CMD_SETTINGS, data);
        } else {
            byte[] data = new byte[6];
            data[1] = 0x03;
            data[2] = (byte) (timeS >> 24);
            data[3] = (byte) (timeS >> 16);
            data[4] = (byte) (timeS >> 8);
            data[5] = (byte) (timeS >> 0);
            transmit(CMD_SETTINGS, data);
        }
    }

    /**
     * Get Auto Off timeout.
     *
     * @param wireless If true the wireless connection timeout will return, otherwise the battery timeout.
     * @return Auto Off timeout in milliseconds.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws error returned by the device.
     */
    public int getAutoOffTime(boolean wireless) throws IOException, LineaProException {
        byte[] result;
        if (wireless) {
            result = transmit(CMD_SETTINGS, new byte[]{0x01, 0x04});
        } else {
            result = transmit(CMD_SETTINGS, new byte[]{0x01, 0x03});
        }
        // Seconds are converted back to milliseconds. Values above 2147483 s overflow the int.
        return (((result[0] & 0xFF) << 24) | ((result[1] & 0xFF) << 16) | ((result[2] & 0xFF) << 8) | ((result[3] & 0xFF) << 0)) *
                1000;
    }

    /**
     * Start scanning with barcode reader.
     *
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws if the memory area is not accessible.
     */
    public void bcStartScan() throws IOException, LineaProException {
        transmit(CMD_BAR_SCAN_START);
    }

    /**
     * Stop scanning with barcode reader.
     *
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws if the memory area is not accessible.
     */
    public void bcStopScan() throws IOException, LineaProException {
        transmit(CMD_BAR_SCAN_STOP);
    }

    /**
     * Set scan timeout.
     *
     * @param time Scan timeout in milliseconds. The time will be rounded to seconds.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws LineaProException Code
     */
    public void bcSetTimeout(int time) throws IOException, LineaProException {
        // First byte 0x00 sets and 0x01 reads. The seconds go in one byte, so only the low 8 bits
        // are kept: 300000 ms becomes 300 s, which is sent as 44.
        transmit(CMD_BAR_SET_TIMEOUT, new byte[]{0x00, (byte) (time / 1000)});
    }

    /**
     * Get scan timeout.
     *
     * @return Scan timeout in milliseconds.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws error returned by the device.
     */
    public int bcGetTimeout() throws IOException, LineaProException {
        byte[] result = transmit(CMD_BAR_SET_TIMEOUT, new byte[]{0x01});

        // The byte is masked, so 0..255 s come back as 0..255000 ms.
        return (result[0] & 0xFF) * 1000;
    }

    /**
     * Set scanner mode.
     *
     * @param mode Scanner mode.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws LineaProException Code
     */
    public void bcSetMode(int mode) throws IOException, LineaProException {
        transmit(CMD_BAR_SET_MODE, new byte[]{0x00, (byte) mode});
    }

    /**
     * Get scanner mode.
     *
     * @return Scanner mode.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws error returned by the device.
     */
    public int bcGetMode() throws IOException, LineaProException {
        byte[] result = transmit(CMD_BAR_SET_MODE, new byte[]{0x01});

        // The mode byte is returned signed. The BARCODE_MODE_* constants range over 0..4.
        return result[0];
    }

    /**
     * Enable or disable scan button.
     *
     * @param enable If true scan button will be enabled, otherwise will be disabled.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws LineaProException Code
     */
    public void enableScanButton(boolean enable) throws IOException, LineaProException {
        transmit(CMD_BAR_ENABLE_SCAN_BUTTON, new byte[]{0x00, (byte) (enable ? 0x01 : 0x00)});
    }

    /**
     * Get enabled/disabled state of scan button.
     *
     * @return If true then is enabled, otherwise is disabled.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws error returned by the device.
     */
    public boolean isScanButtonEnabled() throws IOException, LineaProException {
        byte[] result = transmit(CMD_BAR_ENABLE_SCAN_BUTTON, new byte[]{0x01});
        return result[0] != 0;
    }

    /**
     * Enable or disable battery charge.
     *
     * @param enable If true battery charge will be enabled, otherwise will be disabled.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws LineaProException Code
     */
    public void enableBatteryCharge(boolean enable) throws IOException, LineaProException {
        transmit(CMD_ENABLE_BATTERY_CHARGE, new byte[]{0x00, (byte) (enable ? 0x01 : 0x00)});
    }

    /**
     * Get enabled/disabled state of battery charge.
     *
     * @return If true then is enabled, otherwise is disabled.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws error returned by the device.
     */
    public boolean isBatteryChargeEnabled() throws IOException, LineaProException {
        byte[] result = transmit(CMD_ENABLE_BATTERY_CHARGE, new byte[]{0x01});
        return result[0] != 0;
    }

    /**
     * Set the beep pattern of the barcode reader.
     *
     * @param volume Beep volume in range 0-100%.
     * @param beeps  Beep pattern.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws LineaProException Code
     */
    public void bcSetBeep(int volume, int[] beeps) throws IOException, LineaProException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();

        // The encoding is the same as beep(): halved volume, then big-endian 16-bit pattern
        // values.
        o.write(volume / 2);
        for (int freq : beeps) {
            o.write(freq >> 8);
            o.write(freq >> 0);
        }

        transmit(CMD_BAR_SET_BEEP, o.toByteArray());
    }

    /**
     * Direct read from barcode module.
     *
     * @return Data read.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws if the memory area is not accessible.
     */
    public byte[] bcRead() throws IOException, LineaProException {
        return transmit(CMD_BAR_DIRECT_READ);
    }

    /**
     * Direct write to barcode module.
     *
     * @param data Data buffer.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws LineaProException Code
     */
    public void bcWrite(byte[] data) throws IOException, LineaProException {
        // The device answers with the number of bytes still to be sent.
        int remaining = data.length;
        // Even empty data is sent once. A tail longer than 2048 bytes is rejected by writePacket.
        do {
            byte[] chunk = new byte[remaining];
            System.arraycopy(data, data.length - remaining, chunk, 0, chunk.length);
            byte[] result = transmit(CMD_BAR_DIRECT_WRITE, chunk);
            // The device answers with a big-endian count of bytes it has not taken yet, and the
            // next round resends that tail. For example, with 100 bytes and a reply of 40, the
            // second round sends data[60..99].
            remaining = (((result[0] & 0xFF) << 8) | ((result[1] & 0xFF) << 0));
        } while (remaining > 0);
    }

    /**
     * Set keep alive mode for barcode engine.
     *
     * @param enable Keep alive flag sent to the barcode engine.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws LineaProException Code
     */
    public void bcSetKeepAlive(boolean enable) throws IOException, LineaProException {
        transmit(CMD_BAR_HOLD_ON, new byte[]{(byte) (enable ? 0x01 : 0x00)});
    }

    /**
     * Vendor module initialization.
     *
     * @param data Initialization packet data.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws LineaProException Code
     */
    public void bcVendorInit(byte[] data) throws IOException, LineaProException {
        transmit(CMD_BAR_CUSTOM_INIT, data);
    }

    /**
     * Start barcode engine in update mode.
     *
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws if the memory area is not accessible.
     */
    public void bcStartUpdateMode() throws IOException, LineaProException {
        transmit(CMD_BAR_START_FW_DWN);
    }

    /**
     * Reset barcode module to default state.
     *
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws error returned by the device.
     */
    public void bcRestoreDefaultMode() throws IOException, LineaProException {
        transmit(CMD_BAR_DEFAULT);
    }

    /**
     * Set the LED state.
     *
     * @param red   If true red LED will be enabled, otherwise will be disabled.
     * @param green If true green LED will be enabled, otherwise will be disabled.
     * @param blue  If true blue LED will be enabled, otherwise will be disabled.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws LineaProException Code
     */
    public void setLED(boolean red, boolean green, boolean blue) throws IOException, LineaProException {
        byte[] mask = new byte[4];
        // Bit layout of the last byte: green 0x01, red 0x02, blue 0x04. All three together give
        // 0x07. The other three bytes stay zero.
        mask[3] += (byte) (red ? 0x02 : 0x00);
        mask[3] += (byte) (green ? 0x01 : 0x00);
        mask[3] += (byte) (blue ? 0x04 : 0x00);
        transmit(CMD_LED, mask);
    }

    /**
     * Turn on device vibrator.
     * @param duration Vibration duration in milli seconds.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws LineaProException Code
     */
    public void startVibrator(int duration) throws IOException, LineaProException {
        // The duration is sent as 16-bit big-endian milliseconds. For example, 500 goes as 01 F4.
        transmit(CMD_VIBRATOR, new byte[]{
                (byte) (duration >> 8),
                (byte) (duration)
        });
    }

    /**
     * Enable/disable embedded device speaker.
     * @param enabled If true the speaker will be enabled.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws LineaProException Code
     */
    public void enableExternalSpeaker(boolean enabled) throws IOException, LineaProException {
        // For CMD_SETTINGS, byte 0 = 0x00 sets and 0x01 reads, and byte 1 names the setting, here
        // 0x06.
        transmit(CMD_SETTINGS, new byte[] {0x00, 0x06, (byte)(enabled ? 0x01 : 0x00)});
    }

    /**
     * Preview speaker state.
     * @return enabled If true the mobile speaker is enabled otherwise is disabled.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws error returned by the device.
     */
    public boolean isExternalSpeakerEnabled() throws IOException, LineaProException {
        byte[] result = transmit(CMD_SETTINGS, new byte[]{0x01, 0x06});
        return result[0] != 0x00;
    }

    /**
     * Enable/disable speaker on external button.
     * @param enabled If true the speaker will be enabled.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws LineaProException Code
     */
    public void enableExternalSpeakerButton(boolean enabled) throws IOException, LineaProException {
        // Setting 0x0A, with the same set/read layout as the speaker setting.
        transmit(CMD_SETTINGS, new byte[] {0x00, 0x0A, (byte)(enabled ? 0x01 : 0x00)});
    }

    /**
     * Preview speaker button state.
     * @return enabled If true the mobile speaker is enabled otherwise is disabled.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws error returned by the device.
     */
    public boolean isExternalSpeakerButtonEnabled() throws IOException, LineaProException {
        byte[] result = transmit(CMD_SETTINGS, new byte[]{0x01, 0x0A});
        return result[0] != 0x00;
    }

    /**
     * Get battery information.
     *
     * @return Information object.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws if the memory area is not accessible.
     */
    public BatteryInfo getBatteryInfo() throws IOException, LineaProException {
        // The response length decides which battery fields are filled in.
        return BatteryInfo.parse(transmit(CMD_BATTERY_INFO));
    }

    /**
     * RFID transmit.
     *
     * @param request Command packet data.
     * @return Received data buffer.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws error returned by the device.
     */
    public byte[] rfidTransmit(int module, byte[] request) throws IOException, LineaProException {
        byte[] result;
        // Both modules go out with the same command and request bytes. The module value is only
        // checked against the two known constants.
        switch (module) {
            case RFID_MODULE_CLRC663: {
                result = transmit(CMD_RFID, request);
                break;
            }

            case RFID_MODULE_MURATA: {
                result = transmit(CMD_RFID, request);
                break;
            }

            default:
                throw new IllegalArgumentException("The parameter 'module' is invalid");
        }
        return result;
    }

    /**
     * RFID get input stream.
     *
     * @return Input stream object.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws if the memory area is not accessible.
     */
    public InputStream rfidGetInputStream(final int module) throws IOException, LineaProException {
        return new InputStream() {
            private boolean mActive = true;

            @Override
            public synchronized int available() throws IOException {
                if (!mActive) {
                    throw new IOException("Stream is closed");
                }
                // Once the receiver has stopped, a waiting read ends with that stored error
                // instead of polling forever.
                if (mLastError != null) {
                    throw mLastError;
                }

                // The RFID buffer is shared by every stream from this object and by RFID events,
                // so concurrent readers split the bytes between them.
                synchronized (mRfidInputBuffer) {
                    return mRfidInputBuffer.size();
                }
            }

            @Override
            public void close() throws IOException {
                mActive = false;
            }

            @Override
            public synchronized int read() throws IOException {
                byte[] b = new byte[1];
                // read(byte[]) returns 0 only for an empty array, so this loop ends after one
                // byte.
                while (read(b) == 0) {
                }
                return b[0] & 0xFF;
            }

            @Override
            public synchronized int read(byte[] b, int off, int len) throws IOException {
                //Wait for data
                while (available() == 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                synchronized (mRfidInputBuffer) {
                    // Returns at most what is buffered now, which can be fewer than len bytes.
                    int count = Math.min(len, mRfidInputBuffer.size());
                    for (int i = 0; i < count; i++) {
                        b[off + i] = mRfidInputBuffer.remove(0);
                    }
                    return count;
                }
            }

            @Override
            public int read(byte[] b) throws IOException {
                return read(b, 0, b.length);
            }

        };
    }

    /**
     * RFID get output stream.
     *
     * @return Output stream object.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws if the memory area is not accessible.
     */
    public OutputStream rfidOutputStream(final int module) throws IOException, LineaProException {
        return new OutputStream() {
            private boolean mActive = true;

            @Override
            public void close() throws IOException {
                mActive = false;
            }

            @Override
            public void flush() throws IOException {
                if (!mActive) {
                    throw new IOException("Stream is closed");
                }
                // flush() only reports state. Each write has already been sent synchronously.
                if (mLastError != null) {
                    throw mLastError;
                }
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                byte[] data = new byte[len];
                System.arraycopy(b, off, data, 0, len);
                write(data);
            }

            @Override
            public void write(byte[] b) throws IOException {
                // The whole array goes as one RFID request, limited to 2048 bytes by writePacket.
                // The reply is queued so that the matching input stream can read it.
                byte[] data = rfidTransmit(module, b);
                synchronized (mRfidInputBuffer) {
                    for (int i = 0; i < data.length; i++) {
                        mRfidInputBuffer.add(data[i]);
                    }
                }
            }

            @Override
            public void write(int b) throws IOException {
                byte[] data = new byte[]{(byte) b};
                write(data);
            }
        };
    }

    /**
     * Firmware update, starts firmware update.
     *
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws if the memory area is not accessible.
     */
    public void fwStart() throws IOException, LineaProException {
        transmit(CMD_FW_UPDATE_START);
    }

    /**
     * Firmware update, erase memory.
     *
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws if the memory area is not accessible.
     */
    public void fwErase() throws IOException, LineaProException {
        transmit(CMD_FW_UPDATE_ERASE);
    }

    /**
     * Firmware update, writes firmware data.
     *
     * @param data Firmware data.
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws if the memory area is not accessible.
     */
    public void fwWrite(byte[] data) throws IOException, LineaProException {
        // Each call sends one chunk of at most 2048 bytes.
        transmit(CMD_FW_UPDATE_WRITE, data);
    }

    /**
     * Firmware update, stops firmware update.
     *
     * @throws IOException      Throws if input/output error has been happened.
     * @throws LineaProException Throws if the memory area is not accessible.
     */
    public void fwStop() throws IOException, LineaProException {
        transmit(CMD_FW_UPDATE_STOP);
    }
}
