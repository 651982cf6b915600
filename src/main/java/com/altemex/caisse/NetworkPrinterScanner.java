/*
 * Finds printers on the local IPv4 network by combining caller-supplied hosts or ranges, DNS-SD
 * browsing and brute-force TCP connect probes over whole /24 ranges. scan collects hosts and
 * prefixes from the device's private addresses, the extra targets and, in deep mode, neighbouring
 * and common prefixes. It then starts discoverMdns on its own thread and submits one connect probe
 * per host and port to a 128-thread pool. Both paths write into one shared LinkedHashMap through
 * put, which locks the map and lets an mDNS name replace a generic probe name for the same path.
 * scan blocks until the pool finishes or its wait expires and the mDNS thread is joined, then
 * copies the map under the same lock.
 */
package com.altemex.caisse;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Découverte d'imprimantes en réseau local, par plusieurs techniques en parallèle :
 *
 *  1. Cibles supplémentaires fournies par l'appelant (IP nue ou plage) → probe direct des ports.
 *  2. mDNS/DNS-SD : `_pdl-datastream._tcp`, `_printer._tcp`, `_ipp._tcp`.
 *  3. Scan brute de la/des plage(s) locales — plus les plages voisines et les plages
 *     courantes si le mode approfondi est demandé.
 *
 * Tout en parallèle, retourne une liste dédoublonnée de [Found].
 */
final class NetworkPrinterScanner {

    /**
     * One discovered endpoint; path is the deduplication key in the result map.
     */
    static final class Found {
        final String path;   // "tcp://192.168.x.y:9100"
        final String name;
        Found(String path, String name) { this.path = path; this.name = name; }
    }

    /**
     * Floor for the connect timeout, so a caller passing 300 ms still probes with 600 ms.
     */
    private static final int MIN_WIFI_TIMEOUT_MS = 600;
    /**
     * Only the first 12 entries of extraTargets are read; later ones are ignored.
     */
    private static final int MAX_EXTRA_TARGETS = 12;
    /**
     * Upper bound on extra prefixes in deep mode, each costing 254 probes per port.
     */
    private static final int MAX_DEEP_PREFIXES = 24;

    /**
     * Appended after the neighbour prefixes in deepPrefixes; entries equal to a local prefix are
     * removed there.
     */
    private static final String[] COMMON_PRINTER_SUBNETS = {
            "192.168.0.", "192.168.1.", "192.168.2.", "192.168.10.", "192.168.100.",
            "192.168.123.", "192.168.192.", "10.0.0.", "10.0.1.", "10.10.10."
    };

    private NetworkPrinterScanner() {}

    /** Privé IPv4 (RFC1918). */
    static boolean isPrivateHost(String host) {
        // Octets are checked only for 1–3 digits; the 172 branch accepts second octets 16 to 31.
        return host.matches("^192\\.168\\.\\d{1,3}\\.\\d{1,3}$")
                || host.matches("^10\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")
                || host.matches("^172\\.(1[6-9]|2\\d|3[01])\\.\\d{1,3}\\.\\d{1,3}$");
    }

    /** Adresses IPv4 privées du téléphone (sur tous les réseaux actifs). */
    static List<String> localAddresses() {
        List<String> out = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while (ifs.hasMoreElements()) {
                NetworkInterface nif = ifs.nextElement();
                // Interfaces that are down and loopback interfaces are skipped.
                if (!nif.isUp() || nif.isLoopback()) continue;
                Enumeration<InetAddress> addresses = nif.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress a = addresses.nextElement();
                    if (a instanceof Inet4Address && isPrivateHost(a.getHostAddress())) {
                        out.add(a.getHostAddress());
                    }
                }
            }
        } catch (Exception ignored) {}
        // If enumeration throws, the addresses collected so far are returned, possibly none.
        return out;
    }

    static String prefixOf(String ip) {
        return ip.substring(0, ip.lastIndexOf('.') + 1);   // "192.168.1."
    }

    /**
     * For "192.168.1." this yields "192.168.0." and "192.168.2.", then the common subnets. The set
     * keeps first insertion order, and "192.168.1." itself is dropped.
     */
    static List<String> deepPrefixes(Set<String> localPrefixes) {
        Set<String> out = new LinkedHashSet<>();
        for (String s : localPrefixes) {
            String[] octets = s.split("\\.");
            // The prefix ends with a dot, and split drops the trailing empty part, so octets[2] is
            // the third octet.
            int third = Integer.parseInt(octets[2]);
            for (int t : new int[]{third - 1, third + 1}) {
                // The range check means a third octet of 0 adds only 1, and 255 adds only 254.
                if (t >= 0 && t <= 255) out.add(octets[0] + "." + octets[1] + "." + t + ".");
            }
        }
        for (String common : COMMON_PRINTER_SUBNETS) out.add(common);
        // Removal comes after the common subnets are added, so a local subnet that is also common
        // is not queued twice.
        out.removeAll(localPrefixes);
        List<String> list = new ArrayList<>(out);
        // Neighbours come first, so they survive the cap before the common subnets do.
        if (list.size() > MAX_DEEP_PREFIXES) list = list.subList(0, MAX_DEEP_PREFIXES);
        return list;
    }

    /** Accepte une IP nue ou une plage du type « 192.168.1.x » ou « 192.168.1.0/24 ». */
    static void addExtraTarget(String raw, Set<String> hosts, Set<String> prefixes) {
        if (raw == null) return;
        String trimmed = raw.trim();
        // IP nue
        if (trimmed.matches("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$") && isPrivateHost(trimmed)) {
            // Network and broadcast addresses ending .0 or .255 are dropped. The return keeps a
            // bare IP from also being read as a range.
            if (!trimmed.endsWith(".0") && !trimmed.endsWith(".255")) hosts.add(trimmed);
            return;
        }
        // Plage 192.168.1.x ou 192.168.1.0/24
        Matcher m = Pattern
                .compile("^(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})(?:\\.(?:0/24|x|\\*)?)?$", Pattern.CASE_INSENSITIVE)
                .matcher(trimmed);
        if (m.matches() && isPrivateHost(m.group(1) + ".1")) {
            prefixes.add(m.group(1) + ".");
        }
    }

    /**
     * Découverte complète. Bloquant : à appeler depuis un thread de fond.
     */
    static List<Found> scan(Context ctx, List<String> extraTargets, boolean deep, int timeoutMs, int[] ports) {
        int effectiveTimeout = Math.max(MIN_WIFI_TIMEOUT_MS, timeoutMs);
        Set<String> hosts = new LinkedHashSet<>();
        Set<String> prefixes = new LinkedHashSet<>();
        List<String> locals = localAddresses();
        Set<String> localPrefixes = new LinkedHashSet<>();
        for (String ip : locals) localPrefixes.add(prefixOf(ip));
        prefixes.addAll(localPrefixes);

        int n = 0;
        for (String host : extraTargets) {
            // Post-increment counts every entry, null ones included, so exactly the first 12 are
            // considered.
            if (n++ >= MAX_EXTRA_TARGETS) break;
            addExtraTarget(host, hosts, prefixes);
        }
        // Deep prefixes derive only from the device's own prefixes, not from ranges the caller
        // supplied.
        if (deep) prefixes.addAll(deepPrefixes(localPrefixes));

        // Dédoublonner par chemin.
        final Map<String, Found> found = new LinkedHashMap<>();

        // Discovery mDNS/DNS-SD en parallèle.
        Thread mdns = new Thread(() -> discoverMdns(ctx, found, deep ? 8000L : 5000L));
        // The mDNS thread fills found concurrently with the probe pool. Its budget is 8 s in deep
        // mode, otherwise 5 s.
        mdns.start();

        // Probe TCP /24.
        List<String> probeTargets = new ArrayList<>(hosts);
        // Bare hosts come first, then .1 to .254 for every prefix. One prefix with two ports gives
        // 508 probe tasks, and a host probed twice is merged by put.
        for (String pre : prefixes) for (int i = 1; i <= 254; i++) probeTargets.add(pre + i);

        ExecutorService pool = Executors.newFixedThreadPool(128);
        for (final String host : probeTargets) {
            for (final int port : ports) {
                pool.execute(() -> {
                    // A completed connect within the timeout counts as an open port.
                    if (isOpen(host, port, effectiveTimeout)) {
                        put(found, new Found("tcp://" + host + ":" + port,
                                "Imprimante reseau (" + host + ":" + port + ")"));
                    }
                });
            }
        }
        // Queued probes still run; no new tasks are accepted.
        pool.shutdown();
        try {
            // Timeout large : 128 threads en parallèle.
            long wait = Math.max(10L, (long) probeTargets.size() * ports.length * effectiveTimeout / 128000L + 5L);
            // The result is ignored; scan continues with whatever has been found when the wait
            // ends.
            pool.awaitTermination(wait, TimeUnit.SECONDS);
            mdns.join(10_000L);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and falls through to return the partial results.
            Thread.currentThread().interrupt();
        }

        // Locks the same monitor as put, so the copy never sees a half-done update.
        synchronized (found) {
            return new ArrayList<>(found.values());
        }
    }

    /**
     * Any failure, including a timeout or refused connection, yields false; try-with-resources
     * closes the socket.
     */
    private static boolean isOpen(String host, int port, int timeoutMs) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), timeoutMs);
            return true;
        } catch (Exception e) { return false; }
    }

    private static void put(Map<String, Found> map, Found f) {
        synchronized (map) {
            Found existing = map.get(f.path);
            // Préférer un nom mDNS à un nom générique.
            if (existing == null || existing.name.startsWith("Imprimante reseau")) {
                map.put(f.path, f);
            }
        }
    }

    // ----- mDNS / DNS-SD -----

    private static void discoverMdns(Context ctx, Map<String, Found> found, long budgetMs) {
        NsdManager nsd = (NsdManager) ctx.getSystemService(Context.NSD_SERVICE);
        // Without the NSD service, mDNS adds nothing and only the TCP probes report results.
        if (nsd == null) return;

        // Hands services from NSD callback threads to this loop, which resolves them one at a
        // time.
        final LinkedBlockingQueue<NsdServiceInfo> toResolve = new LinkedBlockingQueue<>();
        final String[] types = {"_pdl-datastream._tcp.", "_printer._tcp.", "_ipp._tcp."};
        final List<NsdManager.DiscoveryListener> activeListeners = new ArrayList<>();

        for (final String t : types) {
            NsdManager.DiscoveryListener l = new NsdManager.DiscoveryListener() {
                @Override public void onStartDiscoveryFailed(String type, int err) {}
                @Override public void onStopDiscoveryFailed(String type, int err) {}
                @Override public void onDiscoveryStarted(String type) {}
                @Override public void onDiscoveryStopped(String type) {}
                @Override public void onServiceFound(NsdServiceInfo info) { toResolve.offer(info); }
                @Override public void onServiceLost(NsdServiceInfo info) {}
            };
            try {
                nsd.discoverServices(t, NsdManager.PROTOCOL_DNS_SD, l);
                // Only listeners that registered without throwing are kept, so only they are
                // stopped later.
                activeListeners.add(l);
            } catch (Exception ignored) {}
        }

        long deadline = System.currentTimeMillis() + budgetMs;
        while (System.currentTimeMillis() < deadline) {
            NsdServiceInfo info;
            try {
                // poll waits for the whole remaining budget, so a null result means the deadline
                // has passed.
                info = toResolve.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            if (info == null) break;
            // Resolution is serial, at up to 2.5 s each, so services reported late may not be
            // resolved within the budget.
            resolveOne(nsd, info, found);
        }

        for (NsdManager.DiscoveryListener l : activeListeners) {
            try { nsd.stopServiceDiscovery(l); } catch (Exception ignored) {}
        }
    }

    private static void resolveOne(NsdManager nsd, NsdServiceInfo info, Map<String, Found> found) {
        // The lock and the one-element array carry the callback's result back to this thread.
        final Object lock = new Object();
        final NsdServiceInfo[] resolved = {null};
        try {
            nsd.resolveService(info, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo i, int err) {
                    synchronized (lock) { lock.notifyAll(); }
                }
                @Override
                public void onServiceResolved(NsdServiceInfo i) {
                    synchronized (lock) { resolved[0] = i; lock.notifyAll(); }
                }
            });
            // The null check skips waiting if the callback already fired. A failed resolution
            // wakes the waiter with resolved still null, and the wait gives up after 2.5 s.
            synchronized (lock) { if (resolved[0] == null) lock.wait(2500L); }
        } catch (Exception ignored) {}

        NsdServiceInfo r = resolved[0];
        if (r == null || r.getHost() == null) return;
        String ip = r.getHost().getHostAddress();
        if (ip == null || !isPrivateHost(ip)) return;
        boolean printProtocol = r.getServiceType() != null && r.getServiceType().contains("pdl-datastream");
        // pdl-datastream keeps its advertised port. Other types, such as an IPP service on 631,
        // are probed on 9100 instead.
        int port = printProtocol && r.getPort() > 0 ? r.getPort() : 9100;
        // Les services hors pdl-datastream sont vérifiés sur le port brut 9100.
        if (printProtocol || isOpen(ip, port, 1500)) {
            put(found, new Found("tcp://" + ip + ":" + port, r.getServiceName() + " (" + ip + ")"));
        }
    }
}
