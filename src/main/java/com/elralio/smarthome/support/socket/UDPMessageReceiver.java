/*
 * Receives UDP datagrams on a local port on a background thread and passes each to a callback as
 * trimmed text. It stops once the callback has accepted receiveCount messages, when the socket
 * times out or fails, or when stop() has cleared the running flag before the next loop turn. The
 * socket, worker thread and flag are fields, so stop() acts on the thread started by the most
 * recent receive(). After the loop the socket is closed and onFinish runs on the worker thread. No
 * multicast group is joined here.
 */
package com.elralio.smarthome.support.socket;

import androidx.annotation.NonNull;

import com.elralio.smarthome.support.log.WLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.MulticastSocket;

public class UDPMessageReceiver {

    private static final String TAG = "UDPMessageReceiver";
    private DatagramSocket datagramSocket;
    private int socketTimeout = 10000;//默认10秒
    private int port = 8080;
    private int mReceiveCount = 1;
    private Thread receiveThread;
    /**
     * volatile, so a write from stop() on another thread becomes visible to the worker loop.
     */
    private volatile boolean isRunning = true;

    public UDPMessageReceiver(int port) {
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
        // Same count rule as the group receiver: the do-while reads at least one packet even when
        // the count is 0.
        this.mReceiveCount = receiveCount;
        //为了不阻塞主线程，需要另起线程接收
        receiveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The MulticastSocket constructor enables SO_REUSEADDR, so other sockets may
                    // also bind this port.
                    datagramSocket = new MulticastSocket(port);
                    datagramSocket.setSoTimeout(socketTimeout);
                    byte[] buff = new byte[1024];
                    do {
                        // The flag is checked only here, before each receive. A stop() that
                        // arrives during a blocking receive takes effect after that receive
                        // returns or times out.
                        if (!isRunning){
                            break;
                        }
                        DatagramPacket datagramPacket = new DatagramPacket(buff, buff.length);
                        //由于setSoTimeout,receive可能会抛出SocketTimeoutException
                        datagramSocket.receive(datagramPacket);
                        // Copies just the received length out of the reused 1024-byte buffer.
                        byte[] data = new byte[datagramPacket.getLength()];
                        System.arraycopy(buff, 0, data, 0, datagramPacket.getLength());
                        String message = new String(data).trim();
                        WLog.i(TAG, datagramPacket.getAddress().toString() + ":" + message);
                        //收到消息，进行回调，如果返回true,则mReceiveCount-1
                        if (callback.received(message)) {
                            mReceiveCount -= 1;
                        }
                        //除非接收次数为0，或线程停止，否则执行循环
                    } while (mReceiveCount > 0);
                    //有可能前面报错，导致接收结束了。
                } catch (IOException ex) {
                    // Timeouts and socket errors land here, ending the loop without further
                    // messages.
                    ex.printStackTrace();
                } finally {
                    if (datagramSocket != null && !datagramSocket.isClosed()) {
                        // datagramSocket is still null if socket creation threw.
                        datagramSocket.close();
                    }
                    //无论接收是否结束，都回调onFinish方法
                    WLog.i(TAG, "结束监听");
                    // Called exactly once per receive(), on the worker thread, whether the loop
                    // ended by count, by flag, or by an error.
                    callback.onFinish();
                }
            }
        });
        receiveThread.start();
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

    /**
     * Clears the running flag, then interrupts the worker if it is still alive.
     */
    public void stop() {
        isRunning = false;
        if (receiveThread != null && receiveThread.isAlive()) {
            try {
                receiveThread.interrupt();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
