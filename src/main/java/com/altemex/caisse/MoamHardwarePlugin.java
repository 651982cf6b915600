/*
 * Finds receipt printers and sends raw bytes to them over TCP, USB, classic Bluetooth or Bluetooth
 * Low Energy, as a Capacitor plugin. Each JS-facing method first requests the "bluetooth"
 * permission alias when Bluetooth is involved, and the permission callback then re-dispatches to
 * the matching do* method, which queues the work on one of two single-thread executors. Printing
 * goes through writeToPrinter, which strips a paper-width prefix and picks a transport writer from
 * the path scheme. Every writer throws IOException with a user-facing message, and the queued task
 * turns that into a resolved result with success false. Detection merges attached USB devices,
 * bonded Bluetooth devices, newly discovered Bluetooth devices and network scan hits into one
 * list, and a shared set of paths drops duplicates.
 */
package com.altemex.caisse;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The alias "bluetooth" groups both runtime permissions, and getPermissionState and
 * requestPermissionForAlias below refer to them by that single name.
 */
@CapacitorPlugin(
    name = "MoamHardware",
    permissions = {
        @Permission(
            alias = "bluetooth",
            strings = { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT }
        )
    }
)
public class MoamHardwarePlugin extends Plugin {
    // Action of the PendingIntent passed with the USB permission request; writeUsb does not wait
    // for the user's answer.
    private static final String ACTION_USB_PERMISSION = "com.altemex.caisse.USB_PERMISSION";
    // Envoi Bluetooth par blocs avec une courte pause entre chaque bloc.
    private static final int BLUETOOTH_CHUNK_BYTES = 512;
    // Pause after each 512-byte block, so a 2048-byte ticket goes out as four blocks with about 60
    // ms of pauses in total.
    private static final long BLUETOOTH_CHUNK_PAUSE_MS = 15;
    // Both Bluetooth writers wait base + length/8 ms after sending. For example, 4000 bytes give
    // 600 + 500 = 1100 ms.
    private static final long BLUETOOTH_DRAIN_BASE_MS = 600;
    // The cap applies once length/8 exceeds 4400, that is from 35200 bytes upward.
    private static final long BLUETOOTH_DRAIN_MAX_MS = 5000;
    // UUID du profil SPP (port serie).
    private static final UUID BLUETOOTH_SPP_UUID =
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // Maps a vendor id to a display label. detectUsb treats any device whose vendor id is a key as
    // a printer, even without a printer-class interface, and uses the label in its name.
    private static final HashMap<Integer, String> KNOWN_VENDORS = new HashMap<Integer, String>() {{
        put(0x04b8, "Epson");
        put(0x0519, "Star Micronics");
        put(0x1504, "Bixolon");
        put(0x1cb0, "Citizen");
        put(0x0dd4, "Custom");
        put(0x0fee, "ICS (Longfly)");
        put(0x0416, "Winbond (POS)");
    }};
    // GATT services searched in this order before any other service. The first writable
    // characteristic in the first service the device exposes wins.
    private static final UUID[] BLE_PREFERRED_SERVICES = {
        UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455"),
        UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"),
        UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
        UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb"),
        UUID.fromString("e7810a71-73ae-499d-8c15-faa9aef0c3f2")
    };

    // One thread, so print and drawer jobs run strictly one after another and their bytes never
    // interleave. Being separate from detection, a running scan never delays a ticket.
    private final ExecutorService printExecutor = Executors.newSingleThreadExecutor();
    // Detection runs one scan at a time, and a second detect call queues behind the first.
    private final ExecutorService detectExecutor = Executors.newSingleThreadExecutor();

    // Lists every local address plus one /24 network per address. Networks go through the seen
    // set, so two addresses sharing a prefix give both addresses but a single network entry.
    @PluginMethod
    public void scanInfo(PluginCall call) {
        JSArray networks = new JSArray();
        JSArray addresses = new JSArray();
        Set<String> seen = new HashSet<>();
        for (String address : NetworkPrinterScanner.localAddresses()) {
            addresses.put(address);
            String network = NetworkPrinterScanner.prefixOf(address) + "0/24";
            if (seen.add(network)) {
                networks.put(network);
            }
        }
        JSObject result = new JSObject();
        result.put("networks", networks);
        result.put("addresses", addresses);
        call.resolve(result);
    }

    private static List<String> getStringList(PluginCall call, String key) {
        List<String> values = new ArrayList<>();
        JSArray array = call.getArray(key, null);
        if (array == null) return values;
        for (int index = 0; index < array.length(); index++) {
            String value = array.optString(index, "");
            if (!value.isEmpty()) values.add(value);
        }
        return values;
    }

    // On Android 12+ without the alias, the request saves the call and resumes it in
    // bluetoothPermsCallback. Below Android 12 hasBluetoothPermission is always true, so detection
    // starts at once. The gate applies even though the USB and network parts need no Bluetooth
    // permission.
    @PluginMethod
    public void detect(PluginCall call) {
        if (!hasBluetoothPermission()) {
            requestPermissionForAlias("bluetooth", call, "bluetoothPermsCallback");
            return;
        }

        doDetect(call);
    }

    // Moves detection off the plugin's calling thread; runDetect resolves the call from the
    // executor thread when it finishes.
    private void doDetect(PluginCall call) {
        detectExecutor.execute(() -> runDetect(call));
    }

    private void runDetect(PluginCall call) {
        // Only "none" skips the network scan; any other value, including the "quick" default, runs
        // it.
        String mode = call.getString("networkScan", "quick");
        // Per-host scan timeout. It is 220 when absent and clamped otherwise, so 50 becomes 100
        // and 9000 becomes 3000.
        int timeoutMs = clamp(call.getInt("timeoutMs", 220), 100, 3000);

        Set<String> seen = new HashSet<>();
        JSArray printers = new JSArray();

        // Order matters here. USB and bonded Bluetooth entries claim their paths in seen first, so
        // a later source reporting the same path is skipped and the earlier label is kept.
        detectUsb(printers, seen);
        detectBluetooth(printers, seen);

        // Les peripheriques deja appaires s'affichent tout de suite ; la decouverte
        // active ci-dessous complete la liste avec les imprimantes pas encore couplees.
        // On la lance en parallele du scan reseau pour ne pas allonger la detection.
        Thread nearbyBluetooth = new Thread(() -> discoverNearbyBluetooth(printers, seen, 6000));
        // The discovery thread appends to printers and seen while the network scan below blocks
        // this thread, so both run side by side.
        nearbyBluetooth.start();

        // Blocks until the scan returns. getPorts supplies 9100 and 9200 when no usable ports are
        // given.
        List<NetworkPrinterScanner.Found> network = "none".equals(mode)
            ? new ArrayList<>()
            : NetworkPrinterScanner.scan(
                getContext(),
                getStringList(call, "extraTargets"),
                call.getBoolean("deepScan", false),
                timeoutMs,
                getPorts(call)
            );

        try {
            // Waits at most 8 s, while discovery itself stops waiting after 6 s. If interrupted,
            // the flag is restored and whatever was collected is still returned.
            nearbyBluetooth.join(8000);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }

        for (NetworkPrinterScanner.Found found : network) {
            // Network hits whose path is already listed are dropped.
            if (!seen.add(found.path)) continue;
            JSObject printer = new JSObject();
            printer.put("path", found.path);
            printer.put("name", found.name);
            printer.put("type", "network");
            printers.put(printer);
        }

        JSObject result = new JSObject();
        result.put("printers", printers);
        call.resolve(result);
    }

    // Permission is requested only for a Bluetooth path. USB, TCP or an empty path go straight to
    // doOpenDrawer, where an empty path fails with the "path required" error.
    @PluginMethod
    public void openDrawer(PluginCall call) {
        if (needsBluetoothPermission(call.getString("printerPath", null))) {
            requestPermissionForAlias("bluetooth", call, "bluetoothPermsCallback");
            return;
        }

        doOpenDrawer(call);
    }

    private void doOpenDrawer(PluginCall call) {
        String path = call.getString("printerPath", null);
        printExecutor.execute(() -> {
            try {
                // The fixed drawer command bytes go through the same routing as a ticket, so the
                // drawer opens through whatever printer the path names.
                writeToPrinter(path, new byte[]{ 0x1B, 0x70, 0x00, 0x19, (byte) 0xFA });
                resolveSuccess(call);
            } catch (Exception error) {
                // Any exception, including a NumberFormatException from a malformed USB id,
                // resolves the call with success false instead of rejecting it.
                resolveFailure(call, error);
            }
        });
    }

    // Same permission gate as openDrawer: only Bluetooth paths trigger a request.
    @PluginMethod
    public void printRaw(PluginCall call) {
        if (needsBluetoothPermission(call.getString("printerPath", null))) {
            requestPermissionForAlias("bluetooth", call, "bluetoothPermsCallback");
            return;
        }

        doPrintRaw(call);
    }

    // Input is checked before queueing. A missing or undecodable payload rejects the promise at
    // once, whereas transport failures later resolve with success false.
    private void doPrintRaw(PluginCall call) {
        String path = call.getString("printerPath", null);
        String data = call.getString("data", null);
        if (data == null || data.isEmpty()) {
            call.reject("Donnees ticket manquantes");
            return;
        }

        byte[] payload;
        try {
            payload = Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException error) {
            call.reject("Donnees ticket invalides");
            return;
        }

        // The decoded payload is captured and sent only after any job already queued on the print
        // thread.
        printExecutor.execute(() -> {
            try {
                writeToPrinter(path, payload);
                resolveSuccess(call);
            } catch (Exception error) {
                resolveFailure(call, error);
            }
        });
    }

    // Runs after the user answers, whether or not permission was granted, and re-dispatches by the
    // original method name. Refusal is handled downstream: detect simply omits Bluetooth devices,
    // while printing and the drawer fail in writeBluetooth with the permission message.
    @PermissionCallback
    private void bluetoothPermsCallback(PluginCall call) {
        String method = call.getMethodName();

        if ("detect".equals(method)) {
            doDetect(call);
            return;
        }

        if ("openDrawer".equals(method)) {
            doOpenDrawer(call);
            return;
        }

        if ("printRaw".equals(method)) {
            doPrintRaw(call);
            return;
        }

        // Only detect, openDrawer and printRaw request the alias, so any other name is unexpected
        // and rejected.
        call.reject("Callback Bluetooth non supporte: " + method);
    }

    private void writeToPrinter(String path, byte[] data) throws Exception {
        if (path == null || path.isEmpty()) {
            path = null;
        }

        // Prefixes 58mm:/80mm: -> on garde le chemin seul.
        path = stripPaperPrefix(path);

        // Checked again after stripping, because a bare "58mm:" becomes an empty string.
        if (path == null || path.isEmpty()) {
            throw new IOException("Chemin imprimante requis sur Android");
        }

        if (isBluetoothPath(path)) {
            writeBluetooth(path, data);
            return;
        }

        if (path.startsWith("usb://")) {
            writeUsb(path, data);
            return;
        }

        if (!isTcpPath(path)) {
            throw new IOException(
                "Chemin Android non supporte: " + path
                    + ". Utilisez tcp://IP:9100, usb://vendor/product ou bluetooth://AA:BB:CC:DD:EE:FF."
            );
        }

        writeTcp(path, data);
    }

    // Parses host and optional port and limits the host to private LAN ranges or loopback. It then
    // sends the whole payload over one socket, with at most two connection attempts.
    private void writeTcp(String path, byte[] data) throws IOException {
        String cleaned = path.replace("tcp://", "");
        String[] parts = cleaned.split(":");
        String host = parts[0].trim();
        int port;

        try {
            port = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 9100;
        } catch (NumberFormatException error) {
            throw new IOException("Port imprimante invalide: " + path);
        }

        // Runs after parsing, so the error names the bare host without scheme or port.
        if (!isAllowedLanHost(host)) {
            throw new IOException("Hote imprimante non autorise: " + host);
        }

        // Deux tentatives de connexion ; une erreur survenue apres la connexion
        // est signalee PRINT_MAYBE_SENT sans nouvelle tentative.
        IOException lastError = null;

        // A failed connect is retried once after 400 ms, so an unreachable printer costs at most
        // two 4 s connect timeouts plus the pause.
        for (int attempt = 0; attempt < 2; attempt++) {
            boolean sent = false;

            try (Socket socket = new Socket()) {
                socket.setTcpNoDelay(true);
                socket.connect(new InetSocketAddress(host, port), 4000);
                // Marks that the connection was made. Any later IOException means bytes may
                // already have reached the printer, so the loop stops instead of retrying, because
                // a second attempt could print the ticket twice.
                sent = true;
                socket.setSoTimeout(8000);

                OutputStream output = socket.getOutputStream();
                output.write(data);
                // After the flush, the socket stays open for 200 + length/64 ms, capped at 2000,
                // before try-with-resources closes it. For example, 6400 bytes wait 300 ms, and
                // the cap is reached from 115200 bytes.
                output.flush();

                // Petite marge pour laisser le buffer reseau partir avant la fermeture.
                sleepQuietly(Math.min(2000, 200 + data.length / 64));
                return;
            } catch (IOException error) {
                lastError = error;
            }

            // lastError is non-null here, because sent can only be true when the loop got past the
            // return through the catch that recorded the error.
            if (sent) {
                throw new IOException(
                    "PRINT_MAYBE_SENT: imprimante " + host + " sans confirmation (" + lastError.getMessage() + ")"
                );
            }

            sleepQuietly(400);
        }

        // Reached only when both connection attempts failed before any byte was sent.
        throw new IOException(
            "Imprimante reseau injoignable (" + host + ":" + port + ") : "
                + (lastError != null ? lastError.getMessage() : "")
        );
    }

    // Finds the device by vendor and product id, makes sure USB permission is held, takes the
    // first bulk OUT endpoint, then streams the payload in packet-sized transfers.
    private void writeUsb(String path, byte[] data) throws Exception {
        UsbDevice device = findUsbDevice(path);
        if (device == null) {
            throw new IOException("Imprimante USB introuvable: " + path);
        }

        UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        // Without permission, the system dialog is shown and the job fails immediately; the user
        // accepts and prints again.
        if (!usbManager.hasPermission(device)) {
            PendingIntent permissionIntent = PendingIntent.getBroadcast(
                getContext(),
                0,
                new Intent(ACTION_USB_PERMISSION),
                PendingIntent.FLAG_IMMUTABLE
            );
            usbManager.requestPermission(device, permissionIntent);
            throw new IOException("Autorisation USB demandee. Validez puis relancez l'impression.");
        }

        UsbInterface usbInterface = null;
        UsbEndpoint endpoint = null;
        // Interfaces and endpoints are scanned in index order. The first bulk OUT endpoint wins,
        // and the outer break keeps the interface it belongs to.
        for (int index = 0; index < device.getInterfaceCount(); index++) {
            UsbInterface current = device.getInterface(index);
            for (int endpointIndex = 0; endpointIndex < current.getEndpointCount(); endpointIndex++) {
                UsbEndpoint candidate = current.getEndpoint(endpointIndex);
                if (candidate.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && candidate.getDirection() == UsbConstants.USB_DIR_OUT) {
                    usbInterface = current;
                    endpoint = candidate;
                    break;
                }
            }
            if (endpoint != null) {
                break;
            }
        }

        if (usbInterface == null || endpoint == null) {
            throw new IOException("Endpoint USB OUT introuvable");
        }

        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            throw new IOException("Connexion USB impossible");
        }

        try {
            // With force set to true, the claim can detach a kernel driver already bound to the
            // interface.
            if (!connection.claimInterface(usbInterface, true)) {
                throw new IOException("Interface USB indisponible");
            }

            int offset = 0;
            while (offset < data.length) {
                // Each transfer is at most one packet. For example, with 64-byte packets a
                // 150-byte payload goes as 64, 64 and 22.
                int length = Math.min(endpoint.getMaxPacketSize(), data.length - offset);
                byte[] chunk = new byte[length];
                System.arraycopy(data, offset, chunk, 0, length);
                // Each packet has a 3 s timeout. Zero or a negative return aborts the job, and a
                // short count advances offset only by what was written, so the rest is sent again.
                int written = connection.bulkTransfer(endpoint, chunk, length, 3000);
                if (written <= 0) {
                    throw new IOException("Ecriture USB echouee");
                }
                offset += written;
            }
        } finally {
            // Always releases and closes, so the next job can open the device again.
            connection.releaseInterface(usbInterface);
            connection.close();
        }
    }

    // Checks permission, adapter and address, then sends over GATT for LE-only devices or over an
    // RFCOMM socket otherwise. A dual-mode or unknown-type device that refuses RFCOMM falls back
    // to GATT.
    private void writeBluetooth(String path, byte[] data) throws IOException {
        if (!hasBluetoothPermission()) {
            throw new IOException(
                "Autorisation Bluetooth refusee : autorisez \"Appareils a proximite\" pour CHEAL dans les reglages Android"
            );
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new IOException("Bluetooth indisponible sur cette tablette");
        }

        if (!adapter.isEnabled()) {
            throw new IOException("Bluetooth desactive sur cette tablette");
        }

        String address = cleanBluetoothAddress(path);
        address = normalizeBluetoothAddress(address);
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw new IOException("Adresse Bluetooth invalide: " + address);
        }

        BluetoothDevice device = adapter.getRemoteDevice(address);
        // An ongoing discovery, such as the one detect starts, slows classic connections, so it is
        // stopped before connecting.
        adapter.cancelDiscovery();

        // Appareil uniquement Bluetooth Low Energy : pas de socket classique possible.
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            writeBle(device, data);
            return;
        }

        BluetoothSocket socket;
        try {
            socket = connectBluetooth(device);
        } catch (IOException spp) {
            // Double-mode (DUAL) ou type inconnu : repli possible sur le BLE.
            if (device.getType() != BluetoothDevice.DEVICE_TYPE_DUAL
                && device.getType() != BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
                // Classic-only devices rethrow the RFCOMM error as is, with no GATT attempt.
                throw spp;
            }
            try {
                writeBle(device, data);
                return;
            } catch (IOException ignored) {
                // The GATT error is dropped so the user sees the RFCOMM message, which lists the
                // likely causes.
                throw spp;
            }
        }

        // On ecrit tout le ticket dans un seul flux continu et on ne ferme
        // le socket qu'ensuite.
        try {
            // Writes in 512-byte blocks, flushing each and pausing 15 ms. For example, 1300 bytes
            // go as 512, 512 and 276.
            OutputStream output = socket.getOutputStream();
            int sent = 0;
            while (sent < data.length) {
                int length = Math.min(BLUETOOTH_CHUNK_BYTES, data.length - sent);
                output.write(data, sent, length);
                output.flush();
                sent += length;
                sleepQuietly(BLUETOOTH_CHUNK_PAUSE_MS);
            }

            // Attente avant fermeture pour laisser l'imprimante traiter ce qui a ete recu.
            sleepQuietly(Math.min(BLUETOOTH_DRAIN_MAX_MS, BLUETOOTH_DRAIN_BASE_MS + data.length / 8));
        } finally {
            // The socket is closed only after the drain wait, and also when a write throws.
            closeQuietly(socket);
        }
    }

    // On essaie le SPP securise, non securise, le canal RFCOMM 1, puis les UUID annonces.
    private BluetoothSocket connectBluetooth(BluetoothDevice device) throws IOException {
        // SPP is always first, so advertised UUIDs not already present start at position 1.
        List<UUID> uuids = new ArrayList<>();
        uuids.add(BLUETOOTH_SPP_UUID);

        ParcelUuid[] advertised = device.getUuids();
        if (advertised != null) {
            for (ParcelUuid uuid : advertised) {
                if (uuid != null && !uuids.contains(uuid.getUuid())) {
                    uuids.add(uuid.getUuid());
                }
            }
        }

        IOException last = null;
        // For example, a device advertising SPP plus two other UUIDs gives a list of 3 and 3 + 2 =
        // 5 attempts: secure SPP, insecure SPP, channel 1, then insecure on the two extras. With
        // no extras only the first three run, and at most four extras are ever tried.
        int total = 3 + Math.min(uuids.size() - 1, 4);

        for (int index = 0; index < total; index++) {
            BluetoothSocket socket = null;
            try {
                if (index == 0) {
                    socket = device.createRfcommSocketToServiceRecord(BLUETOOTH_SPP_UUID);
                } else if (index == 1) {
                    socket = device.createInsecureRfcommSocketToServiceRecord(BLUETOOTH_SPP_UUID);
                } else if (index == 2) {
                    // Repli RFCOMM canal 1 par reflexion.
                    socket = (BluetoothSocket) device.getClass()
                        .getMethod("createRfcommSocket", int.class)
                        .invoke(device, 1);
                } else {
                    // Attempt 3 uses list position 1, so index - 2 maps attempts 3 to 6 onto the
                    // first four extra UUIDs.
                    socket = device.createInsecureRfcommSocketToServiceRecord(uuids.get(index - 2));
                }

                if (socket == null) {
                    continue;
                }

                // Blocks until connected or an IOException. The first success is returned still
                // open, and writeBluetooth closes it.
                socket.connect();
                return socket;
            } catch (IOException error) {
                last = error;
                closeQuietly(socket);
                // Each failed attempt closes its socket and waits 400 ms before the next variant.
                sleepQuietly(400);
            } catch (ReflectiveOperationException error) {
                // If the reflective channel-1 call fails, that variant is skipped without a pause
                // and without replacing the last I/O error.
                closeQuietly(socket);
            }
        }

        // The message carries the last connection error, or the device address when no attempt
        // produced a message.
        String reason = last != null && last.getMessage() != null ? last.getMessage() : device.getAddress();
        throw new IOException(
            "Connexion Bluetooth impossible (imprimante eteinte, hors de portee, non appairee ou deja connectee a un autre appareil) : "
                + reason
        );
    }

    // Bluetooth Low Energy : decouverte des services GATT et ecriture sur la
    // premiere caracteristique inscriptible trouvee.
    private void writeBle(BluetoothDevice device, byte[] data) throws IOException {
        // These three signals link the GATT callback thread with this thread: connected, ready
        // after service discovery, and one permit per write callback. A failed connection or
        // disconnect releases all three, so the waits end early and the checks below report it.
        final CountDownLatch connected = new CountDownLatch(1);
        final CountDownLatch ready = new CountDownLatch(1);
        final Semaphore written = new Semaphore(0);
        // A one-element array, so the callback can store the negotiated value. It starts at 23,
        // which yields 20-byte chunks when no larger MTU is granted.
        final int[] mtu = { 23 };
        // Holds the error of a refused write or a dropped link, set before the release.
        final AtomicReference<String> failure = new AtomicReference<>();

        BluetoothGattCallback callback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    connected.countDown();
                    // A 185-byte MTU is requested first, and discovery then starts from
                    // onMtuChanged. If the request cannot be sent, discovery starts here instead.
                    if (!gatt.requestMtu(185)) {
                        gatt.discoverServices();
                    }
                } else {
                    failure.set("Imprimante Bluetooth Low Energy injoignable (connexion refusee ou interrompue)");
                    connected.countDown();
                    ready.countDown();
                    written.release();
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int newMtu, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mtu[0] = newMtu;
                }
                // Discovery starts whatever the MTU outcome; on failure, mtu keeps its previous
                // value.
                gatt.discoverServices();
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Counts down even when discovery failed; an empty service list is caught after
                // the wait.
                ready.countDown();
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Releases one permit per write callback; an error status fails the job.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    failure.set("Ecriture Bluetooth Low Energy refusee par l'imprimante");
                }
                written.release();
            }
        };

        // autoConnect false with LE transport makes a direct LE connection attempt rather than a
        // background one.
        BluetoothGatt gatt = device.connectGatt(getContext(), false, callback, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {
            throw new IOException("Connexion Bluetooth Low Energy impossible");
        }

        try {
            // Allows up to 10 s for the connection and another 10 s for service discovery.
            if (!awaitQuietly(connected, 10000) || !awaitQuietly(ready, 10000)) {
                throw new IOException(
                    "Imprimante Bluetooth Low Energy injoignable (eteinte, hors de portee ou deja connectee a un autre appareil)"
                );
            }

            // An empty list also covers a disconnect that released the latches early.
            if (gatt.getServices().isEmpty()) {
                throw new IOException(
                    "Imprimante Bluetooth Low Energy injoignable (connexion refusee ou interrompue)"
                );
            }

            BluetoothGattCharacteristic characteristic = findWritableCharacteristic(gatt);
            if (characteristic == null) {
                throw new IOException("Cette imprimante Bluetooth n'expose aucune caracteristique d'ecriture compatible");
            }

            // When the characteristic allows writes without response, that mode is used and pacing
            // relies on sleeps instead of write callbacks.
            boolean withoutResponse = (characteristic.getProperties()
                & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
            characteristic.setWriteType(withoutResponse
                ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

            // A chunk is the MTU minus 3 header bytes, kept between 20 and 180. MTU 185 gives 180,
            // MTU 100 gives 97, and the default 23 gives 20.
            int chunkSize = Math.max(20, Math.min(180, mtu[0] - 3));
            // Clears permits left by earlier callbacks, so each wait below matches the chunk just
            // written.
            written.drainPermits();

            int offset = 0;
            while (offset < data.length) {
                int length = Math.min(chunkSize, data.length - offset);
                byte[] chunk = new byte[length];
                System.arraycopy(data, offset, chunk, 0, length);

                characteristic.setValue(chunk);
                // A false return means the stack did not accept the write; it is retried once
                // after 50 ms before the job fails.
                if (!gatt.writeCharacteristic(characteristic)) {
                    sleepQuietly(50);
                    if (!gatt.writeCharacteristic(characteristic)) {
                        throw new IOException("Ecriture Bluetooth Low Energy refusee par l'imprimante");
                    }
                }

                offset += length;
                if (withoutResponse) {
                    sleepQuietly(25);
                } else if (!written.tryAcquire(3, TimeUnit.SECONDS)) {
                    throw new IOException("Imprimante Bluetooth Low Energy sans reponse");
                }
                if (failure.get() != null) {
                    throw new IOException(failure.get());
                }
            }

            sleepQuietly(Math.min(
                BLUETOOTH_DRAIN_MAX_MS,
                BLUETOOTH_DRAIN_BASE_MS + data.length / 8
            ));
        } catch (InterruptedException error) {
            // tryAcquire is the interruptible call here. Interruption restores the flag and fails
            // the job.
            Thread.currentThread().interrupt();
            throw new IOException("Impression interrompue");
        } finally {
            // Disconnects and closes in every outcome, so the GATT client is not left open.
            gatt.disconnect();
            gatt.close();
        }
    }

    // Returns null when no characteristic has a write property. The preferred services are tried
    // first, in array order.
    private static BluetoothGattCharacteristic findWritableCharacteristic(BluetoothGatt gatt) {
        // Services connus en priorite.
        for (UUID serviceUuid : BLE_PREFERRED_SERVICES) {
            BluetoothGattService service = gatt.getService(serviceUuid);
            if (service == null) {
                continue;
            }
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (isWritable(characteristic)) {
                    return characteristic;
                }
            }
        }

        // The scan keeps the first writable characteristic in discovery order and ignores any
        // later match.
        BluetoothGattCharacteristic fallback = null;
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (isWritable(characteristic) && fallback == null) {
                    fallback = characteristic;
                }
            }
        }
        return fallback;
    }

    // Either plain write or write-without-response counts as writable.
    private static boolean isWritable(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties()
            & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
    }

    // Returns false on timeout or interruption, restoring the interrupt flag, so callers treat
    // both cases as a missed signal.
    private static boolean awaitQuietly(CountDownLatch latch, long timeoutMs) {
        try {
            return latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    // Decouverte active des peripheriques Bluetooth a proximite (y compris ceux pas
    // encore appaires).
    private void discoverNearbyBluetooth(JSArray printers, Set<String> seen, long timeoutMs) {
        // Runs on its own thread, started by runDetect. It returns quietly when Bluetooth is
        // missing, off or not permitted, leaving only the bonded devices listed.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || !hasBluetoothPermission()) {
            return;
        }

        // The receiver fills found on the main thread while this thread reads it later, so both
        // sides lock on it.
        final List<BluetoothDevice> found = new ArrayList<>();
        final CountDownLatch finished = new CountDownLatch(1);

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Every found device is recorded; repeats are filtered later through seen.
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {
                        synchronized (found) {
                            found.add(device);
                        }
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    finished.countDown();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        try {
            // From API 33, registration takes an explicit export flag; exported lets the system's
            // Bluetooth broadcasts reach this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                getContext().registerReceiver(receiver, filter);
            }

            // startDiscovery is false when discovery cannot start. The early return still runs the
            // finally block that unregisters the receiver.
            if (!adapter.startDiscovery()) {
                return;
            }

            // Waits for DISCOVERY_FINISHED or the timeout (6 s from runDetect), then stops
            // discovery in either case.
            awaitQuietly(finished, timeoutMs);
            adapter.cancelDiscovery();
        } catch (RuntimeException ignored) {
            // Scan Bluetooth refuse par le systeme : on garde les appaires uniquement.
            return;
        } finally {
            try {
                // Unregisters on every exit path, including the early return and the caught
                // runtime error.
                getContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
                // Receiver deja desenregistre.
            }
        }

        synchronized (found) {
            for (BluetoothDevice device : found) {
                String address = device.getAddress();
                String name = device.getName();
                // Devices with no name are skipped, leaving only entries that can be identified in
                // the list.
                if (address == null || name == null || name.trim().isEmpty()) {
                    continue;
                }
                String path = "bluetooth://" + address;
                // The check and insert happen under the printers lock. Paths already listed by USB
                // or bonded detection are skipped, and new ones are labelled as needing pairing.
                synchronized (printers) {
                    if (seen.contains(path)) {
                        continue;
                    }
                    seen.add(path);
                    JSObject printer = new JSObject();
                    printer.put("path", path);
                    printer.put("name", name.trim() + " (Bluetooth, a appairer)");
                    printer.put("type", "bluetooth");
                    printers.put(printer);
                }
            }
        }
    }

    // Harmonise l'adresse : une adresse MAC sans separateurs est remise au
    // format AA:BB:CC:DD:EE:FF.
    private static String normalizeBluetoothAddress(String address) {
        // Any 12 hex digits are regrouped whatever separators were used, so "aa-bb-cc-dd-ee-ff"
        // becomes "AA:BB:CC:DD:EE:FF". Other lengths come back trimmed and upper-cased, and
        // checkBluetoothAddress then rejects them.
        String hex = address.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.ROOT);
        if (hex.length() != 12) {
            return address.trim().toUpperCase(Locale.ROOT);
        }

        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < 12; index += 2) {
            if (index > 0) {
                builder.append(':');
            }
            builder.append(hex, index, index + 2);
        }
        return builder.toString();
    }

    // Interruption ends the sleep early and restores the flag instead of throwing, so the caller
    // carries on with the next step.
    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }

    // Lists attached USB devices that look like printers, with a path that findUsbDevice can parse
    // back.
    private void detectUsb(JSArray printers, Set<String> seen) {
        UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // A device counts as a printer if its vendor id is in the table or any of its
            // interfaces has the printer class; the loop stops at the first match.
            boolean printer = KNOWN_VENDORS.containsKey(device.getVendorId());
            for (int index = 0; index < device.getInterfaceCount() && !printer; index++) {
                printer = device.getInterface(index).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER;
            }

            if (!printer) {
                continue;
            }

            String path = String.format(
                Locale.US,
                "usb://0x%04x/0x%04x",
                device.getVendorId(),
                device.getProductId()
            );
            if (seen.contains(path)) {
                continue;
            }
            seen.add(path);

            JSObject item = new JSObject();
            String vendorName = KNOWN_VENDORS.get(device.getVendorId());
            item.put("path", path);
            item.put("name", (vendorName != null ? vendorName : "Imprimante USB") + " (USB)");
            item.put("type", "usb");
            item.put("vendorId", device.getVendorId());
            item.put("productId", device.getProductId());
            printers.put(item);
        }
    }

    // Lists every bonded device that has an address, not only printers, ordered so that likely
    // printers come first.
    private void detectBluetooth(JSArray printers, Set<String> seen) {
        if (!hasBluetoothPermission()) {
            return;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }

        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        if (bonded == null) {
            return;
        }

        // Tri stable : imagerie (imprimantes) d'abord, puis non classes,
        // puis le reste.
        List<BluetoothDevice> rest = new ArrayList<>();
        List<BluetoothDevice> imaging = new ArrayList<>();
        List<BluetoothDevice> unclassified = new ArrayList<>();
        for (BluetoothDevice device : bonded) {
            BluetoothClass btClass = device.getBluetoothClass();
            // A device with no class is treated as uncategorized and lands in the middle group.
            int major = btClass != null
                ? btClass.getMajorDeviceClass()
                : BluetoothClass.Device.Major.UNCATEGORIZED;
            if (major == BluetoothClass.Device.Major.IMAGING) {
                imaging.add(device);
            } else if (major == BluetoothClass.Device.Major.UNCATEGORIZED
                || major == BluetoothClass.Device.Major.MISC) {
                unclassified.add(device);
            } else {
                rest.add(device);
            }
        }
        // The result is imaging devices, then uncategorized or misc, then everything else; order
        // inside each group follows the bonded set's iteration.
        List<BluetoothDevice> sorted = new ArrayList<>(imaging);
        sorted.addAll(unclassified);
        sorted.addAll(rest);

        for (BluetoothDevice device : sorted) {
            String address = device.getAddress();
            if (address == null || address.isEmpty()) {
                continue;
            }

            String path = "bluetooth://" + address;
            if (seen.contains(path)) {
                continue;
            }
            seen.add(path);

            JSObject item = new JSObject();
            item.put("path", path);
            item.put("name", safeBluetoothName(device) + " (Bluetooth)");
            item.put("type", "bluetooth");
            printers.put(item);
        }
    }

    // A path with fewer than two parts returns null, which writeUsb reports as not found.
    // Integer.decode accepts both "0x" hex and decimal; a malformed id throws
    // NumberFormatException, which the print task reports as a failure.
    private UsbDevice findUsbDevice(String path) {
        String cleaned = path.replace("usb://", "");
        String[] parts = cleaned.split("/");
        if (parts.length < 2) {
            return null;
        }

        int vendorId = Integer.decode(parts[0]);
        int productId = Integer.decode(parts[1]);

        UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                return device;
            }
        }

        return null;
    }

    // Keeps up to 8 valid ports in the given order and skips zero, non-numeric or out-of-range
    // entries. For example, [0, 9100, 70000, 515] gives [9100, 515], and no valid entry falls back
    // to 9100 and 9200.
    private int[] getPorts(PluginCall call) {
        JSArray array = call.getArray("ports", null);
        if (array == null || array.length() == 0) {
            return new int[]{ 9100, 9200 };
        }

        int[] ports = new int[Math.min(array.length(), 8)];
        int count = 0;
        for (int index = 0; index < array.length() && count < ports.length; index++) {
            int port = array.optInt(index, 0);
            if (port > 0 && port <= 65535) {
                ports[count++] = port;
            }
        }

        if (count == 0) {
            return new int[]{ 9100, 9200 };
        }

        int[] result = new int[count];
        System.arraycopy(ports, 0, result, 0, count);
        return result;
    }

    private static String stripPaperPrefix(String path) {
        if (path == null) return null;
        if (path.startsWith("58mm:") || path.startsWith("80mm:")) {
            return path.substring(5);
        }
        return path;
    }

    // True only for a Bluetooth path while the alias is not granted. Null or empty paths return
    // false and fail later with the "path required" error.
    private boolean needsBluetoothPermission(String path) {
        if (path == null || path.isEmpty()) path = null;
        String normalized = stripPaperPrefix(path);
        return isBluetoothPath(normalized) && !hasBluetoothPermission();
    }

    // Below Android 12 these two permissions are not runtime permissions, so they are treated as
    // granted.
    private boolean hasBluetoothPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        return getPermissionState("bluetooth") == PermissionState.GRANTED;
    }

    private static boolean isBluetoothPath(String path) {
        return path != null && (path.startsWith("bluetooth://") || path.startsWith("bt://"));
    }

    // A bare IPv4 literal with an optional port counts as TCP. Digit counts are checked but not
    // values; writeTcp's host filter applies afterwards.
    private static boolean isTcpPath(String path) {
        return path != null && (path.startsWith("tcp://")
            || path.matches("^\\d{1,3}(?:\\.\\d{1,3}){3}(?::\\d{1,5})?$"));
    }

    // Removes either scheme and drops everything from the first slash, so a name or suffix after
    // the address is ignored.
    private static String cleanBluetoothAddress(String path) {
        String cleaned = path.replace("bluetooth://", "").replace("bt://", "").trim();
        int slash = cleaned.indexOf('/');
        if (slash >= 0) {
            cleaned = cleaned.substring(0, slash);
        }
        return cleaned;
    }

    // Falls back to a generic label when the device reports no name or only whitespace.
    private static String safeBluetoothName(BluetoothDevice device) {
        String name = device.getName();
        return name == null || name.trim().isEmpty() ? "Imprimante Bluetooth" : name.trim();
    }

    // Null is allowed because connectBluetooth calls this for attempts that never created a
    // socket.
    private static void closeQuietly(BluetoothSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException ignored) {
            // Fermeture best-effort.
        }
    }

    private static boolean isAllowedLanHost(String host) {
        return host.matches("^192\\.168\\.\\d{1,3}\\.\\d{1,3}$")
            || host.matches("^10\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")
            || host.matches("^172\\.(1[6-9]|2\\d|3[01])\\.\\d{1,3}\\.\\d{1,3}$")
            || "127.0.0.1".equals(host)
            || "localhost".equals(host);
    }

    // A null value becomes min. For example, clamp(5000, 100, 3000) gives 3000.
    private static int clamp(Integer value, int min, int max) {
        int safe = value == null ? min : value;
        return Math.max(min, Math.min(max, safe));
    }

    private static void resolveSuccess(PluginCall call) {
        JSObject result = new JSObject();
        result.put("success", true);
        call.resolve(result);
    }

    // Resolves rather than rejects, so JS always receives success false plus the exception
    // message, for example one starting with PRINT_MAYBE_SENT.
    private static void resolveFailure(PluginCall call, Exception error) {
        JSObject result = new JSObject();
        result.put("success", false);
        result.put("error", error.getMessage());
        call.resolve(result);
    }
}
