/*
 * Drives the MoamHardware plugin end to end through MainActivity, sending each call with
 * Start.call so that permission requests are granted and the main looper keeps running until the
 * call resolves or rejects. Printers are simulated with Robolectric shadows. USB bulk transfers
 * are recorded by RecordingUsbConnection, network printers are local TcpPrinter servers, classic
 * Bluetooth bytes are read back from the shadow RFCOMM socket, and BLE writes are read from the
 * shadow GATT. start() gives each test a fresh activity and an emptied USB record. Transport
 * failures are expected to resolve with success false and an error, while bad input is expected to
 * reject.
 */
package com.altemex.caisse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

/**
 * Installing RecordingUsbConnection as the UsbDeviceConnection shadow for the whole class is what
 * lets the USB tests read back the bytes printRaw sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MoamHardwarePluginTest.RecordingUsbConnection.class)
public class MoamHardwarePluginTest {

    /**
     * Tests compare these bytes one for one with what each printer received.
     */
    static final byte[] TICKET = "CAISSE\nTotal 12.50\n".getBytes(StandardCharsets.US_ASCII);
    /**
     * The exact bytes openDrawer is expected to send, checked over TCP and over classic Bluetooth.
     */
    static final byte[] DRAWER = { 0x1B, 0x70, 0x00, 0x19, (byte) 0xFA };

    /** What a USB printer receives: every bulk transfer, recorded. */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingUsbConnection extends ShadowUsbDeviceConnection {
        /**
         * Static, so it collects transfers from every connection shadow, and start() must reset it
         * before each test or bytes from an earlier test would remain.
         */
        static final ByteArrayOutputStream received = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Only the first length bytes are recorded, because the buffer may be longer than the
            // chunk being sent.
            received.write(buffer, 0, length);
            // Delegating keeps the parent shadow's return value, so the plugin sees the same
            // transfer result it would get without recording.
            return super.bulkTransfer(endpoint, buffer, length, timeout);
        }
    }

    /** A network printer on the tablet: it keeps the bytes of every connection. */
    static final class TcpPrinter implements AutoCloseable {
        final ServerSocket server;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();

        /**
         * Port 0 lets the system pick a free port, which port() reads back. The host must be an
         * address of the test machine, or the bind fails.
         */
        TcpPrinter(String host, int port) throws IOException {
            server = new ServerSocket(port, 50, InetAddress.getByName(host));
            // Handles one connection at a time and reads it to end of stream, so a job's bytes are
            // recorded only once the sender closes its socket.
            Thread serve = new Thread(() -> {
                // Closing the server makes accept throw, the catch swallows it, and this check
                // then ends the loop.
                while (!server.isClosed()) {
                    try (Socket job = server.accept(); InputStream input = job.getInputStream()) {
                        byte[] bytes = input.readAllBytes();
                        // Guarded by received because await reads the buffer from the test thread.
                        synchronized (received) { received.write(bytes); }
                    } catch (IOException closed) {
                        // The test is over.
                    }
                }
            });
            // Daemon, so a server left running cannot keep the JVM alive.
            serve.setDaemon(true);
            serve.start();
        }

        int port() { return server.getLocalPort(); }

        String path() { return "tcp://" + server.getInetAddress().getHostAddress() + ":" + port(); }

        /**
         * Polls every 10 ms for up to 200 tries, about two seconds, until at least length bytes
         * arrived, then returns all bytes so far. On timeout it still returns what it has, so the
         * caller's array comparison shows the shortfall.
         */
        byte[] await(int length) throws InterruptedException {
            for (int tries = 0; tries < 200; tries++) {
                synchronized (received) {
                    if (received.size() >= length) return received.toByteArray();
                }
                Thread.sleep(10);
            }
            synchronized (received) { return received.toByteArray(); }
        }

        @Override public void close() throws IOException { server.close(); }
    }

    MainActivity activity;
    BluetoothAdapter adapter;

    @Before
    public void start() {
        // setup() runs create, start and resume, so onCreate has registered the plugin before any
        // call is sent.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
        RecordingUsbConnection.received.reset();
    }

    @After
    public void stop() {
        activity.finish();
    }

    JSObject call(String method, JSObject options) throws InterruptedException {
        return Start.call(activity, method, options);
    }

    /**
     * Takes alternating keys and values: options("a", 1, "b", true) gives {a:1, b:true}. An odd
     * count throws ArrayIndexOutOfBoundsException on the last key, and a key that is not a String
     * throws ClassCastException.
     */
    static JSObject options(Object... keysAndValues) {
        JSObject options = new JSObject();
        for (int index = 0; index < keysAndValues.length; index += 2) {
            options.put((String) keysAndValues[index], keysAndValues[index + 1]);
        }
        return options;
    }

    static String base64(byte[] bytes) {
        // NO_WRAP keeps line breaks out of the string sent as data.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Grants both permissions ahead of time so Bluetooth calls need no runtime request. The
     * permission test leaves this out so that the request actually happens.
     */
    void grantBluetooth() {
        shadowOf(activity.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    BluetoothDevice bluetoothPrinter(String address, String name, int type) {
        // The adapter is enabled each time a device is made, so the tests never have to do it
        // separately.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        return device;
    }

    /** A BLE printer; once connected, {@code link} turns the app's callback into the one its writes reach. */
    BluetoothDevice blePrinter(String address, UnaryOperator<BluetoothGattCallback> link) {
        BluetoothDevice ble = bluetoothPrinter(address, "MPT-II", BluetoothDevice.DEVICE_TYPE_LE);
        // The characteristic gets a random UUID and only the write property, so reaching it cannot
        // depend on knowing its UUID.
        BluetoothGattService service = new BluetoothGattService(
            UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Runs when the plugin connects. It adds the service so discovery finds it, connects, and
        // then swaps the app's callback for whatever link returns. identity leaves the callback
        // unchanged, and the failure tests inject their own write behaviour this way.
        shadowOf(ble).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            gatt.connect();
            shadowOf(gatt).setGattCallback(link.apply(shadowOf(gatt).getGattCallback()));
        });
        return ble;
    }

    /**
     * One interface of the given class with two bulk endpoints: 0x81 has the USB direction bit
     * 0x80 set, so it is IN, and 0x02 is OUT.
     */
    UsbDevice usbDevice(String name, int vendorId, int productId, int interfaceClass, boolean permitted) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "interface", interfaceClass, 1, 2);
        usbInterface.setEndpoints(new Parcelable[] {
            new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 8, 0)
        });
        UsbConfiguration configuration = new UsbConfiguration(1, "configuration", 0, 50);
        configuration.setInterfaces(new Parcelable[] { usbInterface });
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "printer", "1.0",
            new UsbConfiguration[] { configuration }, "serial", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                @Override public String getSerial(String packageName) { return "serial"; }
            });
        UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // permitted false leaves the app without USB permission for the device, which the failure
        // test expects to produce the authorisation message.
        shadowOf(usb).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    static byte[] readBluetooth(BluetoothDevice device, int length) throws IOException {
        // Robolectric hands every RFCOMM connection the same socket.
        return shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()))
            .getOutputStreamSink().readNBytes(length);
    }

    @Test
    public void scanInfoListsTheTabletAddressAndItsNetwork() throws Exception {
        // The assertions require exactly one address and exactly one /24 network derived from it.
        JSONObject resolved = call("scanInfo", new JSObject()).getJSONObject("resolved");
        assertEquals("[\"10.55.0.2\"]", resolved.getJSONArray("addresses").toString());
        assertEquals("10.55.0.0/24", resolved.getJSONArray("networks").getString(0));
        assertEquals(1, resolved.getJSONArray("networks").length());
    }

    /**
     * Sets up one printer of each kind plus a mass-storage USB device. Five printers are expected,
     * so a listed mass-storage device or a duplicate entry would break the count.
     */
    @Test
    public void detectListsEveryKindOfPrinterOnce() throws Exception {
        grantBluetooth();
        usbDevice("/dev/bus/usb/001/002", 0x1234, 0x0001, UsbConstants.USB_CLASS_PRINTER, true);
        usbDevice("/dev/bus/usb/001/003", 0x5678, 0x0002, UsbConstants.USB_CLASS_MASS_STORAGE, true);
        BluetoothDevice bonded = bluetoothPrinter("00:11:22:33:44:55", "TM-P20", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(adapter).setBondedDevices(Set.of(bonded));
        BluetoothDevice nearby = bluetoothPrinter("00:11:22:33:44:66", "PT-210", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // Waits up to 1000 tries of 10 ms for the plugin to start discovery, then reports the
        // nearby device and the end of discovery.
        Thread discovery = new Thread(() -> {
            try {
                for (int tries = 0; tries < 1000 && !adapter.isDiscovering(); tries++) Thread.sleep(10);
            } catch (InterruptedException stop) {
                return;
            }
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, nearby));
            activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        });
        discovery.start();
        Thread dnsSd = NetworkPrinterScannerTest.announce(activity, 0,
            new String[] { "_pdl-datastream._tcp.", "Star TSP", "10.55.0.9", "9100" });

        try (TcpPrinter network = new TcpPrinter("10.55.0.2", 0)) {
            JSArray ports = new JSArray();
            // The probe port list carries only this server's port, so detect probes the tablet
            // address on it.
            ports.put(network.port());
            JSONArray printers = call("detect", options("ports", ports)).getJSONObject("resolved").getJSONArray("printers");
            // Both helpers are joined before the assertions so neither is still running when the
            // test ends.
            discovery.join();
            dnsSd.join();

            // Keyed by path. A repeated path would overwrite its entry, which is why the total
            // length is checked as well.
            Map<String, String> found = new HashMap<>();
            for (int index = 0; index < printers.length(); index++) {
                JSONObject printer = printers.getJSONObject(index);
                found.put(printer.getString("path"), printer.getString("name") + " | " + printer.getString("type"));
            }
            assertEquals(5, printers.length());
            assertEquals("Imprimante USB (USB) | usb", found.get("usb://0x1234/0x0001"));
            assertEquals("TM-P20 (Bluetooth) | bluetooth", found.get("bluetooth://00:11:22:33:44:55"));
            // The nearby device was never added to the bonded set, and this name suffix is what
            // marks it.
            assertEquals("PT-210 (Bluetooth, a appairer) | bluetooth", found.get("bluetooth://00:11:22:33:44:66"));
            assertEquals("Imprimante reseau (10.55.0.2:" + network.port() + ") | network", found.get(network.path()));
            assertEquals("Star TSP (10.55.0.9) | network", found.get("tcp://10.55.0.9:9100"));
        }
    }

    @Test
    public void printRawReachesNetworkUsbBluetoothAndBlePrinters() throws Exception {
        try (TcpPrinter network = new TcpPrinter("10.55.0.2", 0)) {
            JSObject result = call("printRaw", options("printerPath", network.path(), "data", base64(TICKET)));
            assertEquals("{\"resolved\":{\"success\":true}}", result.toString());
            assertArrayEquals(TICKET, network.await(TICKET.length));
        }

        // The path carries vendor and product id in hex. This device has the vendor-specific class
        // rather than the printer class, and printing to it is still expected to work.
        usbDevice("/dev/bus/usb/001/002", 0x04b8, 0x0e15, UsbConstants.USB_CLASS_VENDOR_SPEC, true);
        call("printRaw", options("printerPath", "usb://0x04b8/0x0e15", "data", base64(TICKET)));
        assertArrayEquals(TICKET, RecordingUsbConnection.received.toByteArray());

        grantBluetooth();
        BluetoothDevice classic = bluetoothPrinter("00:11:22:33:44:55", "TM-P20", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        call("printRaw", options("printerPath", "bluetooth://00:11:22:33:44:55", "data", base64(TICKET)));
        assertArrayEquals(TICKET, readBluetooth(classic, TICKET.length));

        BluetoothDevice ble = blePrinter("00:11:22:33:44:77", UnaryOperator.identity());
        // The width prefix and the dash-separated address are expected to reach the same BLE
        // printer as the colon form.
        JSObject result = call("printRaw", options("printerPath", "58mm:bt://00-11-22-33-44-77", "data", base64(TICKET)));
        assertEquals("{\"resolved\":{\"success\":true}}", result.toString());
        // The first GATT's latest write must hold the whole ticket, so the expectation is a single
        // write.
        assertArrayEquals(TICKET, shadowOf(shadowOf(ble).getBluetoothGatts().get(0)).getLatestWrittenBytes());
    }

    @Test
    public void openDrawerSendsTheKickBytes() throws Exception {
        try (TcpPrinter network = new TcpPrinter("10.55.0.2", 0)) {
            // A width prefix in front of a tcp path is expected to be accepted for the drawer as
            // well.
            call("openDrawer", options("printerPath", "80mm:" + network.path()));
            assertArrayEquals(DRAWER, network.await(DRAWER.length));
        }
    }

    @Test
    public void bluetoothJobAsksForThePermissionAndGoesOnOnceAnswered() throws Exception {
        BluetoothDevice classic = bluetoothPrinter("00:11:22:33:44:55", "TM-P20", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // Confirms there was no earlier request, so the request checked below comes from this
        // call.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Bluetooth is not granted here. Start.call answers the request, and the same call must
        // then go on and send the bytes.
        JSObject result = call("openDrawer", options("printerPath", "bt://00:11:22:33:44:55"));

        assertArrayEquals(new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT },
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("{\"resolved\":{\"success\":true}}", result.toString());
        assertArrayEquals(DRAWER, readBluetooth(classic, DRAWER.length));
    }

    @Test
    public void printRawRejectsMissingOrUndecodableData() throws Exception {
        assertEquals("Donnees ticket manquantes", call("printRaw", options("printerPath", "tcp://10.55.0.2:9100"))
            .getJSONObject("rejected").getString("message"));
        // Five characters cannot form complete Base64, so decoding fails.
        assertEquals("Donnees ticket invalides", call("printRaw", options("printerPath", "tcp://10.55.0.2:9100", "data", "QUJDR"))
            .getJSONObject("rejected").getString("message"));
    }

    /**
     * Transport failures resolve instead of rejecting. This helper asserts success is false and
     * returns the error text.
     */
    String failure(String path) throws Exception {
        JSONObject resolved = call("printRaw", options("printerPath", path, "data", base64(TICKET))).getJSONObject("resolved");
        assertFalse(resolved.getBoolean("success"));
        return resolved.getString("error");
    }

    @Test
    public void transportFailuresResolveWithTheirMessage() throws Exception {
        // An address outside the tablet's network is refused before any connection is tried.
        assertEquals("Hote imprimante non autorise: 203.0.113.5", failure("tcp://203.0.113.5:9100"));
        int closedPort;
        // Binding port 0 and then closing the socket gives a port that was free and is now closed,
        // so the connection below is refused.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("10.55.0.2"))) {
            closedPort = probe.getLocalPort();
        }
        // A bare host:port without a scheme is still treated as a network printer.
        assertTrue(failure("10.55.0.2:" + closedPort).startsWith("Imprimante reseau injoignable (10.55.0.2:" + closedPort + ") : "));
        assertTrue(failure("ftp://10.55.0.2/ticket").startsWith("Chemin Android non supporte: ftp://10.55.0.2/ticket."));
        // A width prefix with nothing after it leaves no path.
        assertEquals("Chemin imprimante requis sur Android", failure("58mm:"));
        assertEquals("Imprimante USB introuvable: usb://0x04b8/0x0e15", failure("usb://0x04b8/0x0e15"));
        usbDevice("/dev/bus/usb/001/002", 0x04b8, 0x0e15, UsbConstants.USB_CLASS_PRINTER, false);
        // The device exists now but has no permission, so the message changes from not found to
        // authorisation requested.
        assertEquals("Autorisation USB demandee. Validez puis relancez l'impression.", failure("usb://0x04b8/0x0e15"));
        grantBluetooth();
        // The adapter is enabled so the failure below comes from the malformed address.
        shadowOf(adapter).setEnabled(true);
        assertEquals("Adresse Bluetooth invalide: 12:34", failure("bluetooth://12:34"));

        blePrinter("00:11:22:33:44:88", app -> new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
                // Reports every write as GATT_FAILURE to the app's own callback.
                app.onCharacteristicWrite(gatt, written, BluetoothGatt.GATT_FAILURE);
            }
        });
        assertEquals("Ecriture Bluetooth Low Energy refusee par l'imprimante", failure("bt://00:11:22:33:44:88"));
        blePrinter("00:11:22:33:44:99", app -> new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
                // Answers the write with a disconnection instead of a write result.
                app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
        assertEquals("Imprimante Bluetooth Low Energy injoignable (connexion refusee ou interrompue)",
            failure("bt://00:11:22:33:44:99"));
    }
}
