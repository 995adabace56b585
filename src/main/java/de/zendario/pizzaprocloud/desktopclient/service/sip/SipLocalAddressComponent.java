package de.zendario.pizzaprocloud.desktopclient.service.sip;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Static helpers that find the local address facing a remote SIP endpoint.
 */
@Slf4j
public class SipLocalAddressComponent {
    /**
     * Returns null when the connect fails. Connecting a UDP socket sends no packet.
     */
    public static InetAddress getUdpConnectionLocalAddress(InetSocketAddress socketAddress) {
        try {
            DatagramSocket udpSocket = null;

            try {
                // connecting (not binding) picks the local address that routes to the remote one
                udpSocket = new DatagramSocket();
                udpSocket.connect(socketAddress);
                return udpSocket.getLocalAddress();
            } finally {
                if (udpSocket != null) {
                    udpSocket.close();
                }
            }
        } catch (IOException exIO) {
            log.debug("Cannot connect to the udp socket: {}", socketAddress);
        }
        return null;
    }

    /**
     * Opens a real TCP connection to the remote host and closes it again. Returns null on any
     * IOException.
     */
    public static InetAddress getTcpConnectionLocalAddress(InetSocketAddress socketAddress) {
        try {
            Socket tcpSocket = new Socket();

            try {
                tcpSocket.connect(socketAddress);
                return tcpSocket.getLocalAddress();
            } finally {
                if (tcpSocket != null) {
                    tcpSocket.close();
                }
            }
        } catch (IOException exIO) {
            log.debug("Cannot connect to the tcp socket: {}", socketAddress);
        }
        return null;
    }

    public static String getAddress(String remoteAddress) {
        try {
            String[] remoteAddressBits = parseIpAddress(remoteAddress);

            // Among several matching interfaces, findFirst keeps the first in encounter order.
            NetworkInterface found = NetworkInterface.networkInterfaces().parallel()
                .filter(inet -> {
                    try {
                        if (!inet.isUp()){
                            return false;
                        }
                    } catch (SocketException exS) {
                        return false;
                    }

                    List<InterfaceAddress> localAddresses = inet.getInterfaceAddresses();

                    if (localAddresses == null || localAddresses.isEmpty()) {
                        return false;
                    }

                    return localAddresses.parallelStream()
                        .filter(localInterface -> isMatchLocalAddress(
                            remoteAddressBits,
                            localInterface.getAddress().getHostAddress(),
                            localInterface.getNetworkPrefixLength()
                        ))
                        .findAny()
                        .orElse(null) != null;
                })
                .findFirst().orElse(null);

            String localAddress = null;

            if (found != null) {
                // The search above only found the interface, so the matching address is picked
                // again here. With several matches, any one may be returned.
                localAddress = found.getInterfaceAddresses().parallelStream()
                    .filter(localInterface -> isMatchLocalAddress(
                        remoteAddressBits,
                        localInterface.getAddress().getHostAddress(),
                        localInterface.getNetworkPrefixLength()
                    ))
                    .findAny()
                    .map(localInterface -> localInterface.getAddress().getHostAddress())
                    .orElse(null);
            }

            return localAddress;
        } catch (SocketException exUnknown) {
            return null;
        }
    }

    private static String[] parseIpAddress(String address) {
        // split takes a regex, so the dot is escaped. An unescaped "." would match every
        // character.
        return address.split("\\.");
    }

    /**
     * Compares the first three octets as strings, so both addresses need at least three
     * dot-separated parts.
     */
    public static boolean isMatchLocalAddress(String[] remoteAddress, String localAddress, Short mask) {
        String[] arrayBits = parseIpAddress(localAddress);

        return arrayBits[0].equals(remoteAddress[0])
            && arrayBits[1].equals(remoteAddress[1])
            && arrayBits[2].equals(remoteAddress[2]);
    }
}
