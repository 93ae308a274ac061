package com.brivaro.icvss.nio.udp;

import com.brivaro.icvss.nio.base.DatagramMessageListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.channels.DatagramChannel;
import java.util.Enumeration;

/**
 * A datagram socket on host:port. A multicast host is joined as a group on the port; any other
 * host is bound as it is, so discovery can be pointed at one machine.
 */
public class MulticastClient extends UdpClient {

    public MulticastClient(String host, int port, DatagramMessageListener listener) throws IOException {
        super(open(InetAddress.getByName(host), port), listener);
    }

    private static DatagramChannel open(InetAddress host, int port) throws IOException {
        // IPv4 only. SO_REUSEADDR lets several sockets share the port.
        DatagramChannel channel = DatagramChannel.open(StandardProtocolFamily.INET)
                .setOption(StandardSocketOptions.SO_REUSEADDR, true);
        if (!host.isMulticastAddress()) {
            return channel.bind(new InetSocketAddress(host, port));
        }
        // Binds the wildcard address on the port, then joins the group there.
        channel.bind(new InetSocketAddress(port));
        channel.join(host, multicastInterface());
        return channel;
    }

    /**
     * Picks the first interface that is up, supports multicast and is not loopback, and falls back
     * to the loopback interface.
     */
    private static NetworkInterface multicastInterface() throws IOException {
        Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
        while (all.hasMoreElements()) {
            NetworkInterface ni = all.nextElement();
            if (ni.isUp() && ni.supportsMulticast() && !ni.isLoopback()) {
                return ni;
            }
        }
        return NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
    }
}
