// Stand-in for the engine library (libbox): the tun settings the engine asks the platform to open.
package io.nekohasekai.libbox;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public final class TunOptions {
    private final int mtu;
    private final boolean autoRoute;
    private final List<String> inet4Address = new ArrayList<>(), inet6Address = new ArrayList<>(),
        inet4RouteAddress = new ArrayList<>(), inet6RouteAddress = new ArrayList<>(),
        inet4RouteExcludeAddress = new ArrayList<>(), inet6RouteExcludeAddress = new ArrayList<>(),
        dnsServerAddress = new ArrayList<>();
    private final List<String> includePackage, excludePackage;

    /**
     * Unlike libbox, where the engine builds these options from its own parsed config, this stub
     * reads the tun inbound's JSON itself. It fills only the MTU, auto-route, address, route, DNS
     * and package lists, so the real type's other getters are absent.
     */
    TunOptions(JSONObject tun, OverrideOptions override) throws Exception {
        mtu = tun.optInt("mtu", 9000);
        autoRoute = tun.optBoolean("auto_route");
        for (String family : new String[] {"", "inet4_", "inet6_"}) {
            split(tun, family + "address", inet4Address, inet6Address);
            split(tun, family + "route_address", inet4RouteAddress, inet6RouteAddress);
            split(tun, family + "route_exclude_address", inet4RouteExcludeAddress, inet6RouteExcludeAddress);
        }
        // The engine answers DNS on the address next to its own tun address.
        if (!inet4Address.isEmpty()) {
            byte[] ip = InetAddress.getByName(new RoutePrefix(inet4Address.get(0)).address()).getAddress();
            for (int i = ip.length - 1; i >= 0 && ++ip[i] == 0; i--) {}
            dnsServerAddress.add(InetAddress.getByAddress(ip).getHostAddress());
        }
        includePackage = override != null && override.getIncludePackage() != null
            ? list(override.getIncludePackage()) : strings(tun.opt("include_package"));
        excludePackage = override != null && override.getExcludePackage() != null
            ? list(override.getExcludePackage()) : strings(tun.opt("exclude_package"));
    }

    private static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray();
        if (value instanceof String) out.add((String) value);
        for (int i = 0; i < array.length(); i++) out.add(array.optString(i));
        return out;
    }

    private static void split(JSONObject tun, String key, List<String> v4, List<String> v6) {
        for (String cidr : strings(tun.opt(key))) (cidr.contains(":") ? v6 : v4).add(cidr);
    }

    private static List<String> list(StringIterator items) {
        List<String> out = new ArrayList<>();
        while (items.hasNext()) out.add(items.next());
        return out;
    }

    private static RoutePrefixIterator prefixes(List<String> items) {
        Iterator<String> it = items.iterator();
        return new RoutePrefixIterator() {
            public boolean hasNext() { return it.hasNext(); }
            public RoutePrefix next() { return new RoutePrefix(it.next()); }
        };
    }

    private static StringIterator iterator(List<String> items) {
        Iterator<String> it = items.iterator();
        return new StringIterator() {
            public boolean hasNext() { return it.hasNext(); }
            public String next() { return it.next(); }
            public int len() { return items.size(); }
        };
    }

    public int getMTU() { return mtu; }
    public boolean getAutoRoute() { return autoRoute; }
    public RoutePrefixIterator getInet4Address() { return prefixes(inet4Address); }
    public RoutePrefixIterator getInet6Address() { return prefixes(inet6Address); }
    public RoutePrefixIterator getInet4RouteAddress() { return prefixes(inet4RouteAddress); }
    public RoutePrefixIterator getInet6RouteAddress() { return prefixes(inet6RouteAddress); }
    public RoutePrefixIterator getInet4RouteExcludeAddress() { return prefixes(inet4RouteExcludeAddress); }
    public RoutePrefixIterator getInet6RouteExcludeAddress() { return prefixes(inet6RouteExcludeAddress); }
    public StringIterator getDNSServerAddress() { return iterator(dnsServerAddress); }
    public StringIterator getIncludePackage() { return iterator(includePackage); }
    public StringIterator getExcludePackage() { return iterator(excludePackage); }
}
