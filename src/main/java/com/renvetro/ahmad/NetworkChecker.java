/*
 * Answers from the list of network interfaces alone: any non-loopback interface that is up counts
 * as a network, even without internet access.
 */
package com.renvetro.ahmad;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network, without a Context.
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            // The result can be null, which the loop treats as having no interfaces.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();

                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interface can be listed, so none is up.
        }

        return false;
    }
}
