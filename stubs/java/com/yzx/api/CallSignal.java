package com.yzx.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.LinearLayout;

import com.yzx.listenerInterface.CallStateListener;
import com.yzx.listenerInterface.ConnectionListener;
import com.yzxtcp.data.UcsReason;
import com.yzxtcp.listener.OnSendTransRequestListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the video-call SDK (the SDK and its call server are not available here).
 *
 * The call server and the door unit are not here, so the stand-in talks to a "call peer" over
 * loopback UDP. It listens on 127.0.0.1:{ucs.standin.port} (default 19360) and sends to
 * 127.0.0.1:{ucs.standin.peer} (default 19361). One datagram is one message, fields split by tabs:
 *   sent:     LOGIN token | DIAL callId type(0 audio,1 video) called userData | ANSWER callId
 *             | HANGUP callId reason | TRANS msgId target data
 *   received: CALL callId type caller nickName userData (an incoming call)
 *             | ANSWER callId (the called side picked up) | HANGUP callId reason (the other side hung up)
 *             | FAIL reason msg (the server dropped the login)
 * All listener calls are posted to the main looper.
 */
class CallSignal {
    private static final String TAG = "UCSStandIn";
    /** Reasons the stand-in gives; the app maps them to its messages. */
    static final int REASON_TOKEN_EMPTY = 300207;
    static final int REASON_NOT_CONNECTED = 300224;
    static final int REASON_HANGUP_SELF = 300225;
    static final int REASON_HANGUP_REMOTE = 300226;

    private static final CallSignal INSTANCE = new CallSignal();

    static CallSignal get() {
        return INSTANCE;
    }

    private final List<ConnectionListener> connectionListeners = new ArrayList<>();
    private final List<CallStateListener> callListeners = new ArrayList<>();

    private DatagramSocket socket;
    private boolean log = true;
    private volatile boolean connected;
    private volatile String currentCallId;
    private boolean incoming;
    private int seq;

    volatile boolean previewOpen = true;
    volatile boolean micMute;
    volatile boolean ringing;
    volatile boolean callRinging;
    volatile boolean localCamera;
    volatile boolean remoteCamera;
    LinearLayout remoteView;
    LinearLayout localView;

    private CallSignal() {
    }

    synchronized void init(Context context, boolean openLogCat) {
        log = openLogCat;
        open();
    }

    synchronized void uninit() {
        connected = false;
        currentCallId = null;
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    void setLog(boolean on) {
        log = on;
    }

    void addConnectionListener(ConnectionListener l) {
        synchronized (connectionListeners) {
            if (!connectionListeners.contains(l)) connectionListeners.add(l);
        }
    }

    void removeConnectionListener(ConnectionListener l) {
        synchronized (connectionListeners) {
            connectionListeners.remove(l);
        }
    }

    void addCallStateListener(CallStateListener l) {
        synchronized (callListeners) {
            if (!callListeners.contains(l)) callListeners.add(l);
        }
    }

    void removeCallStateListener(CallStateListener l) {
        synchronized (callListeners) {
            callListeners.remove(l);
        }
    }

    boolean isConnected() {
        return connected;
    }

    String getCurrentCallId() {
        return currentCallId;
    }

    void connect(final String token) {
        if (TextUtils.isEmpty(token)) {
            connected = false;
            connectionFailed(new UcsReason(REASON_TOKEN_EMPTY, "token is empty"));
            return;
        }
        synchronized (this) {
            open();
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionListener l : connectionListeners()) l.onConnecting("connecting");
            }
        });
        send("LOGIN", token);
        connected = true;
        post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionListener l : connectionListeners()) l.onConnectionSuccessful();
            }
        });
    }

    void dial(CallType type, final String called, String userData) {
        final String callId = newId("call");
        if (!connected || TextUtils.isEmpty(called)) {
            final UcsReason reason = new UcsReason(REASON_NOT_CONNECTED,
                    connected ? "called number is empty" : "not connected");
            post(new Runnable() {
                @Override
                public void run() {
                    for (CallStateListener l : callListeners()) l.onDialFailed(callId, reason);
                }
            });
            return;
        }
        currentCallId = callId;
        incoming = false;
        callRinging = true;
        send("DIAL", callId, String.valueOf(type == null ? CallType.VIDEO.ordinal() : type.ordinal()),
                called, userData == null ? "" : userData);
        post(new Runnable() {
            @Override
            public void run() {
                for (CallStateListener l : callListeners()) l.onAlerting(callId);
            }
        });
    }

    void answer(String callId) {
        final String id = currentCallId;
        if (id == null || !incoming || (!TextUtils.isEmpty(callId) && !callId.equals(id))) {
            return;
        }
        ringing = false;
        send("ANSWER", id);
        post(new Runnable() {
            @Override
            public void run() {
                for (CallStateListener l : callListeners()) l.onAnswer(id);
            }
        });
    }

    void hangUp(String callId) {
        final String id = currentCallId;
        if (id == null || (!TextUtils.isEmpty(callId) && !callId.equals(id))) {
            return;
        }
        currentCallId = null;
        ringing = false;
        callRinging = false;
        send("HANGUP", id, String.valueOf(REASON_HANGUP_SELF));
        final UcsReason reason = new UcsReason(REASON_HANGUP_SELF, "hang up by self");
        post(new Runnable() {
            @Override
            public void run() {
                for (CallStateListener l : callListeners()) l.onHangUp(id, reason);
            }
        });
    }

    void sendTrans(final String target, String data, final OnSendTransRequestListener listener) {
        final String msgId = newId("trans");
        final boolean sent = connected && !TextUtils.isEmpty(target)
                && send("TRANS", msgId, target, data == null ? "" : data);
        if (listener == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (sent) {
                    listener.onSuccess(msgId, target);
                } else {
                    listener.onError(REASON_NOT_CONNECTED, connected ? "send failed" : "not connected");
                }
            }
        });
    }

    void setCamera(UCSCameraType type, boolean open) {
        if (type == UCSCameraType.LOCALCAMERA || type == UCSCameraType.ALL) localCamera = open;
        if (type == UCSCameraType.REMOTECAMERA || type == UCSCameraType.ALL) remoteCamera = open;
    }

    // ---------------------------------------------------------------- loopback signalling

    private void open() {
        if (socket != null) {
            return;
        }
        try {
            final DatagramSocket s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                    Integer.getInteger("ucs.standin.port", 19360)));
            socket = s;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    receiveLoop(s);
                }
            }, "ucs-standin");
            t.setDaemon(true);
            t.start();
        } catch (IOException e) {
            Log.w(TAG, "cannot open the call channel", e);
        }
    }

    private void receiveLoop(DatagramSocket s) {
        byte[] buf = new byte[8192];
        while (!s.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                onPeerMessage(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                if (!s.isClosed()) Log.w(TAG, "receive", e);
            }
        }
    }

    private void onPeerMessage(String text) {
        if (log) Log.d(TAG, "peer: " + text);
        final String[] f = text.split("\t", -1);
        switch (f[0]) {
            case "CALL": {
                if (f.length < 3) return;
                final String id = f[1];
                currentCallId = id;
                incoming = true;
                post(new Runnable() {
                    @Override
                    public void run() {
                        for (CallStateListener l : callListeners()) {
                            l.onIncomingCall(id, f[2], field(f, 3), field(f, 4), field(f, 5));
                        }
                    }
                });
                break;
            }
            case "ANSWER": {
                final String id = field(f, 1);
                if (!id.equals(currentCallId) || incoming) return;
                callRinging = false;
                post(new Runnable() {
                    @Override
                    public void run() {
                        for (CallStateListener l : callListeners()) l.onAnswer(id);
                    }
                });
                break;
            }
            case "HANGUP": {
                final String id = field(f, 1);
                if (!id.equals(currentCallId)) return;
                currentCallId = null;
                ringing = false;
                callRinging = false;
                final UcsReason reason = new UcsReason(parseInt(field(f, 2), REASON_HANGUP_REMOTE), "hang up by peer");
                post(new Runnable() {
                    @Override
                    public void run() {
                        for (CallStateListener l : callListeners()) l.onHangUp(id, reason);
                    }
                });
                break;
            }
            case "FAIL": {
                connected = false;
                connectionFailed(new UcsReason(parseInt(field(f, 1), REASON_NOT_CONNECTED), field(f, 2)));
                break;
            }
            default:
                break;
        }
    }

    private boolean send(String... fields) {
        DatagramSocket s = socket;
        if (s == null) {
            return false;
        }
        byte[] data = TextUtils.join("\t", fields).getBytes(StandardCharsets.UTF_8);
        try {
            s.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(),
                    Integer.getInteger("ucs.standin.peer", 19361)));
            return true;
        } catch (IOException e) {
            Log.w(TAG, "send " + fields[0], e);
            return false;
        }
    }

    private void connectionFailed(final UcsReason reason) {
        post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionListener l : connectionListeners()) l.onConnectionFailed(reason);
            }
        });
    }

    private synchronized String newId(String prefix) {
        return prefix + System.currentTimeMillis() + "_" + (++seq);
    }

    private static String field(String[] f, int i) {
        return i < f.length ? f[i] : "";
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private List<ConnectionListener> connectionListeners() {
        synchronized (connectionListeners) {
            return new ArrayList<>(connectionListeners);
        }
    }

    private List<CallStateListener> callListeners() {
        synchronized (callListeners) {
            return new ArrayList<>(callListeners);
        }
    }
}
