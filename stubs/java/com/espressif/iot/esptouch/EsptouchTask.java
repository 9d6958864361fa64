/*
 * Runs one provisioning round on the calling thread and blocks until the expected number of
 * devices has answered, the time limit passes, or interrupt closes the socket. Each device is
 * reported once, by its MAC, and a round with no answers yields a single failed result, marked
 * cancelled when it was interrupted.
 */
package com.espressif.iot.esptouch;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ESPTouch SDK's provisioning task (Wi-Fi provisioning of a device; the SDK is
 * not available here, and neither is the device).
 *
 * It hands the given SSID, password and BSSID to a device over loopback UDP instead of the
 * radio: every 500 ms it sends to 127.0.0.1:{esptouch.standin.device} (default 7001) the frame
 *   [ssid length][ssid bytes][password length][password bytes][6 bssid bytes]
 * and it listens on 127.0.0.1:{esptouch.standin.port} (default 18266) for the device's answer:
 *   [ssid length + password length][6 bytes: the device's MAC][4 bytes: the device's IPv4]
 * An answer whose first byte does not match what was sent is ignored. The time limit is
 * {esptouch.standin.timeout} ms (default 58000).
 */
public class EsptouchTask implements IEsptouchTask {
    private static final String TAG = "EsptouchStandIn";

    private final byte[] ssid;
    private final byte[] bssid;
    private final byte[] password;
    private boolean broadcast = true;
    private IEsptouchListener listener;
    private volatile boolean interrupted;
    private volatile DatagramSocket socket;

    public EsptouchTask(byte[] apSsid, byte[] apBssid, byte[] apPassword, Context context) {
        this.ssid = apSsid == null ? new byte[0] : apSsid;
        this.bssid = apBssid == null ? new byte[6] : apBssid;
        this.password = apPassword == null ? new byte[0] : apPassword;
    }

    @Override
    public void setPackageBroadcast(boolean broadcast) {
        this.broadcast = broadcast;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        this.listener = listener;
    }

    @Override
    public void interrupt() {
        interrupted = true;
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        List<IEsptouchResult> results = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        long timeout = Long.getLong("esptouch.standin.timeout", 58000L);
        long end = System.currentTimeMillis() + timeout;
        byte[] frame = buildFrame();
        int check = (ssid.length + password.length) & 0xff;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int devicePort = Integer.getInteger("esptouch.standin.device", 7001);

        try {
            DatagramSocket s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(loopback, Integer.getInteger("esptouch.standin.port", 18266)));
            socket = s;
            if (interrupted) {
                s.close();
            }
            long nextSend = 0;
            byte[] buf = new byte[64];
            while (!interrupted && System.currentTimeMillis() < end) {
                long now = System.currentTimeMillis();
                if (now >= nextSend) {
                    s.send(new DatagramPacket(frame, frame.length, loopback, devicePort));
                    nextSend = now + 500;
                }
                s.setSoTimeout((int) Math.max(1, Math.min(nextSend, end) - now));
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(p);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                IEsptouchResult result = parseAnswer(p.getData(), p.getLength(), check);
                if (result == null || seen.contains(result.getBssid())) {
                    continue;
                }
                seen.add(result.getBssid());
                results.add(result);
                if (listener != null) {
                    listener.onEsptouchResultAdded(result);
                }
                if (expectTaskResultCount > 0 && results.size() >= expectTaskResultCount) {
                    break;
                }
            }
        } catch (IOException e) {
            if (!interrupted) {
                Log.w(TAG, "provisioning channel failed", e);
            }
        } finally {
            DatagramSocket s = socket;
            if (s != null) {
                s.close();
            }
            socket = null;
        }

        if (results.isEmpty()) {
            results.add(new Result(false, interrupted, null, null));
        }
        return results;
    }

    private byte[] buildFrame() {
        byte[] frame = new byte[1 + ssid.length + 1 + password.length + 6];
        int i = 0;
        frame[i++] = (byte) ssid.length;
        System.arraycopy(ssid, 0, frame, i, ssid.length);
        i += ssid.length;
        frame[i++] = (byte) password.length;
        System.arraycopy(password, 0, frame, i, password.length);
        i += password.length;
        System.arraycopy(bssid, 0, frame, i, Math.min(6, bssid.length));
        return frame;
    }

    private static IEsptouchResult parseAnswer(byte[] data, int length, int check) {
        if (length < 11 || (data[0] & 0xff) != check) {
            return null;
        }
        StringBuilder mac = new StringBuilder();
        for (int i = 1; i <= 6; i++) {
            mac.append(String.format("%02x", data[i] & 0xff));
        }
        byte[] ip = new byte[]{data[7], data[8], data[9], data[10]};
        try {
            return new Result(true, false, mac.toString(), InetAddress.getByAddress(ip));
        } catch (UnknownHostException e) {
            return null;
        }
    }

    private static class Result implements IEsptouchResult {
        private final boolean suc;
        private final boolean cancelled;
        private final String bssid;
        private final InetAddress address;

        Result(boolean suc, boolean cancelled, String bssid, InetAddress address) {
            this.suc = suc;
            this.cancelled = cancelled;
            this.bssid = bssid;
            this.address = address;
        }

        @Override
        public boolean isSuc() {
            return suc;
        }

        @Override
        public String getBssid() {
            return bssid;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public InetAddress getInetAddress() {
            return address;
        }
    }
}
