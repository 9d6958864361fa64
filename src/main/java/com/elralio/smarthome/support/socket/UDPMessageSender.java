/*
 * Sends one UDP datagram per send() call to a fixed address and port. Each call runs on a new
 * background thread with its own short-lived socket, which is closed afterwards. Failures,
 * including name resolution, are only printed, and the caller gets no result or callback.
 */
package com.elralio.smarthome.support.socket;

import androidx.annotation.NonNull;

import com.elralio.smarthome.support.log.WLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPMessageSender {

    private static final String TAG = "UDPMessageSender";
    private int socketTimeout = 10000;//默认10秒
    private String ip = "224.0.0.1";
    private int port = 2020;

    public UDPMessageSender(@NonNull String ip, int port) {
        this.ip = ip;
        this.port = port;
    }
    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    /**
     * 发送UDP消息
     * @param data UDP数据
     */
    public void send(@NonNull final byte[] data) {
        //为了不阻塞主线程，需要另起线程发送
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramSocket datagramSocket = null;
                try {
                    // Resolved on every send, so a hostname costs a lookup each time while a
                    // literal IP is only parsed.
                    InetAddress address = InetAddress.getByName(ip);
                    // Not bound to a chosen port, so the system assigns an ephemeral local port.
                    datagramSocket = new DatagramSocket();
                    //设置超时时间
                    datagramSocket.setSoTimeout(socketTimeout);
                    // The packet refers to the caller's array without copying it. Changing the
                    // array before this thread runs changes what is sent.
                    DatagramPacket datagramPacket = new DatagramPacket(data, data.length, address, port);
                    datagramSocket.send(datagramPacket);
                    // The payload is logged as text decoded with the default charset.
                    WLog.i(TAG, datagramPacket.getAddress().toString() + ":" + new String(data));
                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    if(datagramSocket != null && !datagramSocket.isClosed()){
                        datagramSocket.close();
                    }
                }
            }
        }).start();

    }
}
