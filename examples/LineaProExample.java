/*
 * Drives a LineaPro over the input and output streams of a LineaProDevice, printing the device's
 * information, battery level and clock, then scanning each argument text in turn. Listeners hand
 * events back to the main thread: barcodes travel through a blocking queue, and the disconnect
 * event releases a latch. Each text is placed on the device with putBarcode before bcStartScan is
 * called, so the scan has a barcode to read. After close, main waits on the latch so the
 * disconnect can be reported before it returns.
 */
import com.mirivo.api.barcode.Barcode;
import com.mirivo.api.linea.LineaPro;
import com.mirivo.api.linea.LineaProInformation;
import device.LineaProDevice;

import java.util.Calendar;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Connects a LineaPro to the device stand-in, prints what the device tells and scans each barcode given.
 */
public class LineaProExample {
    /**
     * The barcode type that the example puts in front of the scanner.
     */
    private static final int BARCODE_TYPE = 1;

    /**
     * Runs the example.
     *
     * @param args The barcode texts to scan.
     * @throws Exception If the device fails.
     */
    public static void main(String[] args) throws Exception {
        LineaProDevice device = new LineaProDevice();
        LineaPro linea = new LineaPro(device.getInputStream(), device.getOutputStream());

        final CountDownLatch disconnected = new CountDownLatch(1);
        // The queue carries barcodes from the listener callback to the scan loop, which waits on
        // it.
        final BlockingQueue<Barcode> barcodes = new LinkedBlockingQueue<Barcode>();
        linea.setConnectionListener(new LineaPro.ConnectionListener() {
            @Override
            public void onDisconnect() {
                System.out.println("Disconnected");
                disconnected.countDown();
            }
        });
        linea.setBarcodeListener(new LineaPro.BarcodeListener() {
            @Override
            public void onReadBarcode(Barcode barcode) {
                barcodes.add(barcode);
            }
        });
        linea.setButtonListener(new LineaPro.ButtonListener() {
            @Override
            public void onButtonStateChanged(int number, boolean state) {
                System.out.println("Button " + number + (state ? " pressed" : " released"));
            }
        });

        LineaProInformation info = linea.getInformation();
        System.out.println("Device: " + info.getName() + ", model " + info.getModel()
                + ", version " + info.getVersion() + ", serial " + info.getSerialNumber());
        System.out.println("Battery: " + linea.getBatteryLevel() + "%");
        // Sets the device clock to the current time, then reads it back, so the printout shows the
        // time the device holds.
        linea.setRTC(Calendar.getInstance());
        System.out.println("Clock: " + linea.getRTC().getTime());

        for (String text : args) {
            device.putBarcode(BARCODE_TYPE, text);
            linea.bcStartScan();
            // poll returns null after five seconds without a barcode, so a missed read prints a
            // message instead of blocking the loop.
            Barcode barcode = barcodes.poll(5, TimeUnit.SECONDS);
            if (barcode == null) {
                System.out.println("No barcode read");
            } else {
                System.out.println("Barcode type " + barcode.getType() + ": " + barcode.getDataString());
            }
        }

        linea.close();
        // The wait is bounded, so main still ends if onDisconnect is never called.
        disconnected.await(5, TimeUnit.SECONDS);
    }
}
