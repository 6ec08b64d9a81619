package com.lorleno.android.net;

import java.util.Locale;

/** Host names and addresses as typed by a user or found on the LAN. */
public final class DeviceAddress {
    private DeviceAddress() {
    }

    /**
     * A bare host name, IPv4 or IPv6 address, lower-cased, or "" when the text is not one. Brackets
     * around an IPv6 literal, a trailing dot from discovery and an IPv6 zone ("%wlan0") are dropped;
     * schemes, paths, ports and spaces make it invalid, as the port is always Pairing.PORT.
     */
    public static String canonical(String text) {
        if (text == null) return "";
        String host = text.trim().toLowerCase(Locale.ROOT);
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        int zone = host.indexOf('%');
        if (zone >= 0 && host.contains(":")) host = host.substring(0, zone);
        if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        if (host.isEmpty() || host.length() > 253) return "";
        if (host.contains(":")) return host.matches("[0-9a-f:.]+") && host.indexOf(':') != host.lastIndexOf(':') ? host : "";
        for (String label : host.split("\\.", -1)) {
            if (!label.matches("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?")) return "";
        }
        return host;
    }
}
