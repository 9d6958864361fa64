/*
 * Acts as a Wi-Fi device over loopback UDP. The constructor binds a socket, publishes its port and
 * one more free port in system properties, and starts a daemon thread. That thread reads one
 * provisioning frame into ssid and password, replies to the sender, waits a second, then sends
 * every announce string to port 8080 every 300 ms. close sets the flag and closes the socket,
 * which ends the thread whether it is receiving, sending or sleeping.
 */
package com.elralio.smarthome.ui.device;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/**
 * Plays a Wi-Fi device on loopback: takes the ESPTouch frame (see the stand-in in
 * stubs/java/com/espressif), answers it, then, a second later, keeps announcing itself to the
 * app's port 8080.
 */
public final class WifiDevice implements AutoCloseable {

    public volatile String ssid;
    public volatile String password;
    private final DatagramSocket socket;
    private volatile boolean closed;

    public WifiDevice(String... announces) throws IOException {
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        System.setProperty("esptouch.standin.device", String.valueOf(socket.getLocalPort()));
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("esptouch.standin.port", String.valueOf(free.getLocalPort()));
        }
        Thread t = new Thread(() -> run(announces), "wifi-device");
        t.setDaemon(true);
        t.start();
    }

    private void run(String[] announces) {
        try {
            byte[] buf = new byte[256];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            socket.receive(p);
            // Byte 0 is the SSID length n, then the SSID, then a password length byte and the
            // password; "Home" with "secret88" puts 4 at byte 0 and 8 at byte 5.
            int n = buf[0];
            ssid = new String(buf, 1, n, StandardCharsets.UTF_8);
            // ssid is written first and both fields are volatile, so a reader that sees a non-null
            // password also sees the ssid.
            password = new String(buf, 2 + n, buf[1 + n], StandardCharsets.UTF_8);
            // The reply starts with the two lengths summed, 12 in that example; the remaining
            // bytes are fixed.
            byte[] answer = {(byte) (n + buf[1 + n]), 0x18, (byte) 0xfe, 0x34, 1, 2, 3, 127, 0, 0, 1};
            socket.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
            Thread.sleep(1000);                  // joins the Wi-Fi, then announces itself
            while (!closed) {
                for (String a : announces) {
                    byte[] b = a.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), 8080));
                }
                Thread.sleep(300);
            }
        } catch (IOException | InterruptedException e) {
            // closed
        }
    }

    @Override
    public void close() {
        closed = true;
        socket.close();
    }
}
