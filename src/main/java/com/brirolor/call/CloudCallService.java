/*
 * Owns the lifetime of the UCS calling SDK inside a started Android service and passes the SDK's
 * connection and call events on to a static list of CloudCallListener objects. startSDK stores the
 * preview flag and starts the service. onCreate then registers a shutdown receiver and this object
 * as SDK listener, applies the preview and log settings and initializes the SDK. stopSDK leads to
 * onDestroy, which undoes those registrations, uninitializes the SDK and clears the listener list.
 * Each forwarding callback loops over the listeners while holding the list's own lock, and wraps
 * SDK reasons in this package's UcsReason type.
 */
package com.brirolor.call;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.yzx.api.UCSCall;
import com.yzx.api.UCSCameraType;
import com.yzx.api.UCSService;
import com.yzx.listenerInterface.CallStateListener;
import com.yzx.listenerInterface.ConnectionListener;

import java.util.ArrayList;

    public class CloudCallService extends Service implements ConnectionListener,
            CallStateListener {
        private static final String TAG = "CloudCallService";
        private static final String ACTION_SYSTEM_SHUTDOWN = Intent.ACTION_SHUTDOWN;

        @Override
        public IBinder onBind(Intent intent) {
            // Returning null means the service can only be started, never bound, so clients reach
            // it through the static methods and listeners instead.
            return null;
        }

        //===============================================================================
        //===================================自定义部分==================================
        //===============================================================================

        private BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Acts only while a call is active, which is when getCurrentCallId is non-empty;
                // the ringtone is stopped before the call is hung up.
                if (ACTION_SYSTEM_SHUTDOWN.equals(intent.getAction())
                        && UCSCall.getCurrentCallId().length() > 0) {
                    // 关闭手机时,主动释放当前通话
                    UCSCall.stopRinging(getApplicationContext());
                    UCSCall.hangUp("");
                }
            }
        };

        /**
         * Static, so it is shared by the static add and remove methods and every service instance;
         * each access in this class synchronizes on the list object itself.
         */
        private static ArrayList<CloudCallListener> mListeners = new ArrayList<>();

        protected static ArrayList<CloudCallListener> getCloudCallListeners() {
            // Returns the live shared list, not a copy.
            return mListeners;
        }

        /**
         * Duplicates are skipped by equals through contains, so registering the same listener
         * twice still delivers each event to it once.
         */
        public static void addCloudCallListener(CloudCallListener listener) {
            synchronized (mListeners) {
                if (!mListeners.contains(listener)) {
                    boolean isAdd = mListeners.add(listener);
                    if (isAdd)
                        Log.v(TAG, "addCloudCallListener Successful, hashCode = " + listener.hashCode());
                    else
                        Log.v(TAG, "addCloudCallListener Failure, hashCode = " + listener.hashCode());
                }
            }
        }

        /**
         * Does nothing for a listener that is not registered.
         */
        public static void removeCloudCallListener(CloudCallListener listener) {
            synchronized (mListeners) {
                if (mListeners.contains(listener)) {
                    boolean isRemove = mListeners.remove(listener);
                    if (isRemove)
                        Log.v(TAG, "removeCloudCallListener Successful, hashCode = " + listener.hashCode());
                    else
                        Log.v(TAG, "removeCloudCallListener Failure, hashCode = " + listener.hashCode());
                }
            }
        }

        /**
         * Passed to UCSService.init in onCreate, so a change only takes effect when the service is
         * next created.
         */
        protected static boolean isOpenLogCat = true;

        public static boolean isOpenLogCat() {
            return isOpenLogCat;
        }

        /**
         * Passed to UCSService.openSdkLog in onCreate, and likewise read only at creation.
         */
        protected static boolean isSaveSDKLog = true;

        public static boolean isSaveSDKLog() {
            return isSaveSDKLog;
        }

        protected static Account mAccount;

        /**
         * Replaces any earlier account; the JSON fields map onto Account by Gson's default
         * field-name rules.
         */
        public static void initConfig(String data) {
            mAccount = new Gson().fromJson(data, Account.class);
            Log.d(TAG, "initConfig: " + mAccount);
        }

        public static void startSDK(Context context, boolean isOpenPreview) {
            // Stored before startService so that onCreate reads the new value; if the service is
            // already running, onCreate does not run again and the value waits for the next start.
            CloudCallService.isOpenPreview = isOpenPreview;
            context.startService(new Intent(context, CloudCallService.class));
        }

        public static void stopSDK(Context context) {
            // Stopping the service runs onDestroy, which also clears every registered listener, so
            // listeners must register again after the next start.
            context.stopService(new Intent(context, CloudCallService.class));
        }

        protected static boolean isOpenPreview = true;

        //===============================================================================
        //=========================以下为Service的生命周期和云之讯回调====================
        //===============================================================================

        @Override
        public void onCreate() {
            // Settings are applied before UCSService.init, and init is the last step here;
            // onDestroy releases in roughly the reverse order.
            super.onCreate();
            // 注册广播事件(监听关机用)
            IntentFilter filter = new IntentFilter(ACTION_SYSTEM_SHUTDOWN);
            registerReceiver(mReceiver, filter);
            // 注册连接状态和通话状态监听
            UCSService.addConnectionListener(this);
            UCSCall.addCallStateListener(this);
            // 设置是否需要主动打开摄像头预览
            UCSCall.setCameraPreViewStatu(this, isOpenPreview);
            // 启用云之讯SDK日志
            UCSService.openSdkLog(this, isSaveSDKLog);
            // 这里放到此处,统一管理SDK初始化和释放(成对)
            UCSService.init(this, isOpenLogCat);
        }

        @Override
        public void onDestroy() {
            // 取消监听关机广播
            unregisterReceiver(mReceiver);
            // 删除sdk监听并释放sdk
            UCSService.removeConnectionListener(this);
            UCSCall.removeCallStateListener(this);
            try {
                // Guarded so that a failure in uninit cannot skip clearing the listeners or
                // super.onDestroy.
                UCSService.uninit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            synchronized (mListeners) {
                mListeners.clear();
            }
            super.onDestroy();
        }

        @Override
        public void onConnectionSuccessful() {
            // The size check outside the lock only skips empty work; the loop runs under the lock
            // so that add and remove calls from other threads cannot change the list
            // mid-iteration.
            if (mListeners != null && mListeners.size() > 0) {
                synchronized (mListeners) {
                    for (CloudCallListener listener : mListeners) {
                        Log.v(TAG, "onConnectionSuccessful, hashCode = " + listener.hashCode());
                        listener.connectionSuccess();
                    }
                }
            }
        }

        /**
         * Connecting progress is not forwarded to listeners.
         */
        @Override
        public void onConnecting(String msg) {
        }

        @Override
        public void onConnectionFailed(com.yzxtcp.data.UcsReason reason) {
            // Listeners are told first; the current call is then hung up even when no listener is
            // registered.
            if (mListeners != null && mListeners.size() > 0) {
                synchronized (mListeners) {
                    for (CloudCallListener listener : mListeners) {
                        // The SDK reason is wrapped in com.brirolor.call.UcsReason, so listeners
                        // receive this package's type rather than the SDK's.
                        listener.connectionFialure(new com.brirolor.call.UcsReason(reason));
                    }
                }
            }
            UCSCall.hangUp("");
        }

        @Override
        public void onDialFailed(String callId, com.yzxtcp.data.UcsReason reason) {
            if (mListeners != null && mListeners.size() > 0) {
                synchronized (mListeners) {
                    for (CloudCallListener listener : mListeners) {
                        Log.v(TAG, "onDialFailed " + listener.hashCode());
                        listener.onDialFailed(callId, new com.brirolor.call.UcsReason(reason));
                    }
                }
            }
        }

        @Override
        public void onIncomingCall(String callId, String caller, String called,
                                   String caller_nickName, String called_nickName) {
            if (mListeners != null && mListeners.size() > 0) {
                synchronized (mListeners) {
                    for (CloudCallListener listener : mListeners) {
                        listener.onIncomingCall(callId, caller, called, caller_nickName, called_nickName);
                    }
                }
            }
        }

        @Override
        public void onHangUp(String callId, com.yzxtcp.data.UcsReason reason) {
            if (mListeners != null && mListeners.size() > 0) {
                synchronized (mListeners) {
                    for (CloudCallListener listener : mListeners) {
                        Log.v(TAG, "onHangUp " + listener.hashCode());
                        listener.onHangUp(callId, new com.brirolor.call.UcsReason(reason));
                    }
                }
            }
        }

        @Override
        public void onAlerting(String callId) {
            if (mListeners != null && mListeners.size() > 0) {
                synchronized (mListeners) {
                    for (CloudCallListener listener : mListeners) {
                        Log.v(TAG, "onAlerting " + listener.hashCode());
                        listener.onAlerting(callId);
                    }
                }
            }
        }

        @Override
        public void onAnswer(String callId) {
            if (mListeners != null && mListeners.size() > 0) {
                synchronized (mListeners) {
                    for (CloudCallListener listener : mListeners) {
                        Log.v(TAG, "onAnswer " + listener.hashCode());
                        listener.onAnswer(callId);
                    }
                }
            }
        }

        /**
         * Single-pass notifications are ignored.
         */
        @Override
        public void singlePass(int isSinglePass) {
        }

        @Override
        public void onNetWorkState(int quality, String loss) {
            if (mListeners != null && mListeners.size() > 0) {
                synchronized (mListeners) {
                    for (CloudCallListener listener : mListeners) {
                        // Only the quality value is forwarded; the loss string is dropped.
                        listener.onNetWorkState(quality);
                    }
                }
            }
        }

        @Override
        public void onDTMF(int dtmf) {
            if (mListeners != null && mListeners.size() > 0) {
                synchronized (mListeners) {
                    for (CloudCallListener listener : mListeners) {
                        listener.onDTMF(dtmf);
                    }
                }
            }
        }

        @Override
        public void onCameraCapture(String path) {
            if (mListeners != null && mListeners.size() > 0) {
                synchronized (mListeners) {
                    for (CloudCallListener listener : mListeners) {
                        listener.onCameraCapture(path);
                    }
                }
            }
        }

        /**
         * Preview image frames are not forwarded.
         */
        @Override
        public void onTransPreviewImg(String sourceId, byte[] bytes, int i) {
        }

        @Override
        public void onRemoteCameraMode(UCSCameraType type) {
            if (mListeners != null && mListeners.size() > 0) {
                synchronized (mListeners) {
                    for (CloudCallListener listener : mListeners) {
                        // Unlike the reasons, the camera type is passed through as the SDK's own
                        // UCSCameraType.
                        listener.onRemoteCameraMode(type);
                    }
                }
            }
        }

        /**
         * The audio playout and recording hooks are left empty; the two data hooks just return 0.
         */
        @Override
        public void initPlayout(int i, int i1, int i2) {

        }

        @Override
        public void initRecording(int i, int i1, int i2) {

        }

        @Override
        public int writePlayoutData(byte[] bytes, int i) {
            return 0;
        }

        @Override
        public int readRecordingData(byte[] bytes, int i) {
            return 0;
        }

        /**
         * The stream encryption and decryption hooks leave the buffers untouched.
         */
        @Override
        public void onEncryptStream(byte[] bytes, byte[] bytes1, int i, int[] ints) {

        }

        @Override
        public void onDecryptStream(byte[] bytes, byte[] bytes1, int i, int[] ints) {

        }
    }
