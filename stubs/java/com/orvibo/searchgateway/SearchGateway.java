package com.orvibo.searchgateway;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.orvibo.searchgateway.bo.GatewayInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the gateway-search SDK (LAN search for gateways; the SDK is not available here).
 *
 * search() sends the datagram {"cmd":"search"} to 127.0.0.1:{orvibo.standin.port} (default 10000)
 * and collects answers for {orvibo.standin.window} ms (default 2000). An answer is a JSON object
 * with "uid" and "model"; others are ignored, and one uid counts once. Then onSearch gets the
 * list (empty when no gateway answered) on the main thread. stopSearch() before that ends the
 * search without a report.
 */
public abstract class SearchGateway {
    private static final String TAG = "SearchGatewayStandIn";

    private volatile DatagramSocket socket;
    private volatile boolean stopped;

    public SearchGateway(Context context) {
    }

    /**
     * The gateways found by one search, on the main thread.
     */
    public abstract void onSearch(List<GatewayInfo> list);

    public void search() {
        stopped = false;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final List<GatewayInfo> found = runSearch();
                if (stopped) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!stopped) {
                            onSearch(found);
                        }
                    }
                });
            }
        }, "gateway-search");
        t.setDaemon(true);
        t.start();
    }

    public void stopSearch() {
        stopped = true;
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
    }

    private List<GatewayInfo> runSearch() {
        List<GatewayInfo> list = new ArrayList<>();
        long end = System.currentTimeMillis() + Long.getLong("orvibo.standin.window", 2000L);
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            socket = s;
            byte[] req = "{\"cmd\":\"search\"}".getBytes(StandardCharsets.UTF_8);
            s.send(new DatagramPacket(req, req.length, InetAddress.getLoopbackAddress(),
                    Integer.getInteger("orvibo.standin.port", 10000)));
            byte[] buf = new byte[2048];
            while (!stopped) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                s.setSoTimeout((int) left);
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(p);
                } catch (SocketTimeoutException e) {
                    break;
                }
                GatewayInfo info = parse(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                if (info != null && !contains(list, info.uid)) {
                    list.add(info);
                }
            }
        } catch (IOException e) {
            if (!stopped) {
                Log.w(TAG, "search failed", e);
            }
        } finally {
            socket = null;
        }
        return list;
    }

    private static GatewayInfo parse(String text) {
        try {
            JSONObject json = new JSONObject(text);
            String uid = json.optString("uid");
            if (TextUtils.isEmpty(uid)) {
                return null;
            }
            GatewayInfo info = new GatewayInfo();
            info.uid = uid;
            info.model = json.optString("model");
            return info;
        } catch (JSONException e) {
            return null;
        }
    }

    private static boolean contains(List<GatewayInfo> list, String uid) {
        for (GatewayInfo g : list) {
            if (uid.equals(g.uid)) {
                return true;
            }
        }
        return false;
    }
}
