/*
 * Returns the first IPv4 address of any up, non-loopback interface as text, or null when none
 * exists or enumeration throws.
 */
package com.example.domino.net

import java.net.Inet4Address
import java.net.NetworkInterface

/** Локальный IPv4 устройства. */
fun localIpv4(): String? = try {
    NetworkInterface.getNetworkInterfaces().toList()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.toList() }
        .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
        ?.hostAddress
} catch (e: Exception) {
    null
}
