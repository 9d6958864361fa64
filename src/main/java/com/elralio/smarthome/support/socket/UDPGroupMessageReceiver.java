/*
 * Listens on a background thread for UDP datagrams sent to a multicast group and hands each one to
 * a callback as trimmed text. receive() joins the group on the configured port, then loops until
 * the callback has returned true receiveCount times. A receive timeout or any other IOException
 * ends the loop early. In every case the socket is then closed and onFinish is called on the
 * worker thread. Call setSocketTimeout before receive, because the worker reads the value when it
 * starts.
 */
package com.elralio.smarthome.support.socket;

import androidx.annotation.NonNull;

import com.elralio.smarthome.support.log.WLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class UDPGroupMessageReceiver {

    private static final String TAG = "UDPGroupMessageReceiver";
    private MulticastSocket multicastSocket;
    /**
     * In milliseconds, applied to each blocking receive call; 0 would mean wait forever.
     */
    private int socketTimeout = 10000;//默认10秒
    private String ip = "224.0.0.1";
    private int port = 8080;
    /**
     * Messages still to be accepted. Written by receive() and decremented on the worker thread.
     */
    private int mReceiveCount = 1;

    public UDPGroupMessageReceiver(@NonNull String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    /**
     * 接收UDP消息
     *
     * @param callback 接收回调
     */
    public void receive(@NonNull final Callback callback, int receiveCount) {
        // Because the loop is a do-while, a count of 0 or less still waits for one packet. For
        // example, with a count of 2 and callback results false, true, true, three packets are
        // read.
        this.mReceiveCount = receiveCount;
        //为了不阻塞主线程，需要另起线程接收
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    multicastSocket = new MulticastSocket(port);
                    multicastSocket.setSoTimeout(socketTimeout);
                    InetAddress address = InetAddress.getByName(ip);
                    multicastSocket.joinGroup(address);
                    // A datagram longer than 1024 bytes is cut to the buffer length, and the
                    // excess is discarded.
                    byte[] buff = new byte[1024];
                    do {
                        DatagramPacket datagramPacket = new DatagramPacket(buff, buff.length);
                        //由于setSoTimeout,receive可能会抛出SocketTimeoutException
                        multicastSocket.receive(datagramPacket);
                        // Only getLength() bytes are copied, since the reused buffer may still
                        // hold bytes from a longer earlier packet.
                        byte[] data = new byte[datagramPacket.getLength()];
                        System.arraycopy(buff, 0, data, 0, datagramPacket.getLength());
                        // Decoded with the platform default charset. trim strips leading and
                        // trailing whitespace and control characters.
                        String message = new String(data).trim();
                        WLog.i(TAG, datagramPacket.getAddress().toString() + ":" + message);
                        //收到消息，进行回调，如果返回true,则mReceiveCount-1
                        if (callback.received(message)) {
                            mReceiveCount -= 1;
                        }
                        //除非接收次数为0，否则执行循环
                    } while (mReceiveCount > 0);
                    //有可能前面报错，导致接收结束了。
                } catch (IOException ex) {
                    // SocketTimeoutException is an IOException, so a timeout with no packet lands
                    // here and ends listening.
                    ex.printStackTrace();
                } finally {
                    // multicastSocket is still null if the MulticastSocket constructor threw.
                    if (multicastSocket != null && !multicastSocket.isClosed()) {
                        multicastSocket.close();
                    }
                    //无论接收是否结束，都回调onFinish方法
                    WLog.i(TAG, "结束监听");
                    // onFinish runs on the worker thread, not on the caller's thread, so UI work
                    // there must be posted to the main thread.
                    callback.onFinish();
                }
            }
        }).start();

    }

    /**
     * 接收结果回调
     */
    public interface Callback {
        /**
         * UDP消息接收结果回调
         *
         * @param message 接收到的UDP消息
         *                return true 收到消息
         */
        boolean received(String message);

        void onFinish();
    }
}
