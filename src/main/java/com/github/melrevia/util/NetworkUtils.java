package com.github.melrevia.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetworkUtils {

    private static final Logger logger = LoggerFactory.getLogger(NetworkUtils.class);

    private NetworkUtils() {}

    /**
     * This host's addresses on the network interfaces that are up, loopback left out, ordered by
     * host address so the same host gives the same first address; empty when there are none.
     */
    public static Set<InetAddress> getInetAddress() {
        Set<InetAddress> addressSet = new TreeSet<>(Comparator.comparing(InetAddress::getHostAddress));
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    Collections.list(networkInterface.getInetAddresses()).stream()
                            .filter(address -> !address.isLoopbackAddress())
                            .forEach(addressSet::add);
                }
            }
        } catch (SocketException e) {
            logger.warn("Get network interfaces failed", e);
        }
        return addressSet;
    }
}
