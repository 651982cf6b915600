/*
 * Tests NetworkPrinterScanner's parsing of extra targets, its widening of local prefixes and its
 * scan, with DNS-SD answers fed through Robolectric's ShadowNsdManager and printers simulated by
 * TcpPrinter servers. announce plays the network's devices: for each service it waits until the
 * scan browses that type, reports it found, waits until the scan asks to resolve it, then resolves
 * it to the given host and port. scan runs the scanner with a single probe port and maps each
 * found path to its name.
 */
package com.altemex.caisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NetworkPrinterScannerTest {

    /**
     * Announces services over the shadow DNS-SD, each {type, name, host, port}, once the scan
     * browses for its type and after waiting delayMs: it is found, then resolved.
     */
    static Thread announce(Context context, long delayMs, String[]... services) {
        ShadowNsdManager nsd = Shadow.extract(context.getSystemService(Context.NSD_SERVICE));
        Thread thread = new Thread(() -> {
            try {
                // The delay lets a test choose whether announcements come before or after the TCP
                // probes.
                Thread.sleep(delayMs);
                for (String[] service : services) {
                    NsdServiceInfo info = new NsdServiceInfo();
                    info.setServiceName(service[1]);
                    info.setServiceType(service[0]);
                    List<NsdManager.DiscoveryListener> browsing = null;
                    // Polls every 5 ms, up to 1000 tries or about five seconds, until the scan has
                    // a listener for this type. The sleep sits in the update part, so it runs only
                    // after an empty try.
                    for (int tries = 0; tries < 1000 && browsing == null; tries++, Thread.sleep(5)) {
                        browsing = nsd.getDiscoveryListeners(service[0]);
                    }
                    browsing.get(0).onServiceFound(info);
                    List<NsdManager.ResolveListener> resolving = null;
                    for (int tries = 0; tries < 1000 && resolving == null; tries++, Thread.sleep(5)) {
                        resolving = nsd.getResolveListeners(info);
                    }
                    // A new object carries host and port, because the found report above had only
                    // a name and type.
                    NsdServiceInfo resolved = new NsdServiceInfo();
                    resolved.setServiceName(service[1]);
                    resolved.setServiceType(service[0]);
                    resolved.setHost(InetAddress.getByName(service[2]));
                    resolved.setPort(Integer.parseInt(service[3]));
                    resolving.get(0).onServiceResolved(resolved);
                }
            } catch (Exception error) {
                throw new AssertionError(error);
            }
        });
        thread.start();
        return thread;
    }

    static Map<String, String> scan(List<String> extraTargets, int port) {
        Map<String, String> found = new HashMap<>();
        for (NetworkPrinterScanner.Found printer : NetworkPrinterScanner.scan(
                RuntimeEnvironment.getApplication(), extraTargets, false, 100, new int[] { port })) {
            // put returns null unless the path was already found, so a duplicate path fails the
            // test.
            assertEquals(null, found.put(printer.path, printer.name));
        }
        return found;
    }

    /**
     * A trimmed bare host is kept. Hosts ending in .0 or .255 are dropped, and so are null, words
     * and two listed addresses. The forms a.b.c.x, a.b.c.*, a.b.c.0/24 and a.b.c all become the
     * prefix "a.b.c.", kept in insertion order.
     */
    @Test
    public void extraTargetsTakeBareHostsAndRanges() {
        Set<String> hosts = new LinkedHashSet<>();
        Set<String> prefixes = new LinkedHashSet<>();
        for (String target : Arrays.asList(" 192.168.5.20 ", "10.1.2.0", "10.1.2.255", "203.0.113.5", null,
                "192.168.7.x", "172.16.3.*", "10.4.5.0/24", "10.9.9", "198.51.100.x", "printer")) {
            NetworkPrinterScanner.addExtraTarget(target, hosts, prefixes);
        }
        assertEquals(Collections.singletonList("192.168.5.20"), new ArrayList<>(hosts));
        assertEquals(Arrays.asList("192.168.7.", "172.16.3.", "10.4.5.", "10.9.9."), new ArrayList<>(prefixes));
    }

    @Test
    public void onlyTheFirstTwelveExtraTargetsAreProbed() throws Exception {
        try (MoamHardwarePluginTest.TcpPrinter outside = new MoamHardwarePluginTest.TcpPrinter("10.55.1.2", 0)) {
            // Eleven unusable targets fill places one to eleven, so the range in twelfth place is
            // still probed and the printer is found.
            List<String> targets = new ArrayList<>(Collections.nCopies(11, "not a host"));
            targets.add("10.55.1.0/24");
            assertTrue(scan(targets, outside.port()).containsKey(outside.path()));

            // With the range replaced, the printer's host is the thirteenth target and lies past
            // the limit, so it is not probed.
            targets.set(11, "not a host");
            targets.add("10.55.1.2");
            assertFalse(scan(targets, outside.port()).containsKey(outside.path()));
        }
    }

    @Test
    public void deepPrefixesPutNeighboursFirstLeaveLocalsOutAndStopAtTheCap() {
        List<String> deep = NetworkPrinterScanner.deepPrefixes(new LinkedHashSet<>(Arrays.asList("192.168.1.", "10.0.0.")));
        // Neighbours come first: third octets 1 and 0 give 0 and 2, then 1, and -1 is left out.
        // After them come common ranges, which also skip local prefixes, for eight in all.
        assertEquals(Arrays.asList("192.168.0.", "192.168.2.", "10.0.1.", "192.168.10."), deep.subList(0, 4));
        assertFalse(deep.contains("192.168.1.") || deep.contains("10.0.0.") || deep.contains("10.0.-1."));
        assertEquals(8, deep.size());

        // Twelve local prefixes give 24 neighbours, which fill the cap before any common range.
        Set<String> many = new LinkedHashSet<>();
        // Third octets 20, 23, through 53, twelve values three apart, so their ±1 neighbours never
        // meet each other or a local prefix: 19 and 21 up to 52 and 54.
        for (int third = 20; third < 56; third += 3) many.add("172.16." + third + ".");
        deep = NetworkPrinterScanner.deepPrefixes(many);
        assertEquals(24, deep.size());
        assertEquals("172.16.19.", deep.get(0));
        assertEquals("172.16.54.", deep.get(23));
    }

    @Test
    public void dnsSdNamesReplaceProbeNamesAndOtherServicesAreCheckedOn9100() throws Exception {
        try (MoamHardwarePluginTest.TcpPrinter pdl = new MoamHardwarePluginTest.TcpPrinter("10.55.0.2", 0);
             MoamHardwarePluginTest.TcpPrinter raw = new MoamHardwarePluginTest.TcpPrinter("10.55.0.2", 9100)) {
            // After the probes have found the pdl-datastream printer under its generic name.
            Thread dnsSd = announce(RuntimeEnvironment.getApplication(), 3000,
                new String[] { "_pdl-datastream._tcp.", "Star TSP", "10.55.0.2", String.valueOf(pdl.port()) },
                new String[] { "_ipp._tcp.", "Office IPP", "10.55.0.2", "631" },
                new String[] { "_printer._tcp.", "Back Office", "10.55.0.3", "515" });
            // The only probe port is the pdl server's. The IPP service has the listener on 9100,
            // while the third host has nothing there, so only two entries are expected.
            Map<String, String> found = scan(Collections.emptyList(), pdl.port());
            dnsSd.join();

            assertEquals("Star TSP (10.55.0.2)", found.get(pdl.path()));
            assertEquals("Office IPP (10.55.0.2)", found.get("tcp://10.55.0.2:9100"));
            assertEquals(2, found.size());
        }
    }
}
