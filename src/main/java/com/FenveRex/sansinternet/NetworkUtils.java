/*
 * Guesses connectivity from the network interfaces alone: any interface that is up and not
 * loopback counts, whether or not it reaches the internet.
 */
package com.FenveRex.sansinternet;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * @return true when a network interface other than
     * the loopback is up.
     */
    static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when no interface is found; that case falls
            // through to false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // The first matching interface ends the scan.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        }
        catch (SocketException e) {
            // no interface can be read, so there is no network.
        }
        return false;
    }
}
