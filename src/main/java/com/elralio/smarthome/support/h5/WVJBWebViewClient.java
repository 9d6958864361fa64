package com.elralio.smarthome.support.h5;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elralio.smarthome.support.log.WLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * WebViewClient carrying a WebViewJavascriptBridge between the page and native code.
 * <p>
 * Protocol: messages are JSON objects. A call is {handlerName, data, callbackId?}; the answer to a
 * call is {responseId (= the call's callbackId), responseData}.
 * <ul>
 * <li>native to page: {@code WebViewJavascriptBridge._handleMessageFromObjC("<message JSON>")}</li>
 * <li>page to native: the page queues its messages and loads {@code wvjbscheme://__WVJB_QUEUE_MESSAGE__}
 * (or {@code https://__wvjb_queue_message__}) in a hidden iframe; native then takes the queue with
 * {@code WebViewJavascriptBridge._fetchQueue()} (a JSON array, or a string holding one).</li>
 * </ul>
 * The page side ({@code window.WebViewJavascriptBridge}: registerHandler, callHandler) is injected when
 * a page finishes loading, unless the page brings its own; a page may also ask for it by loading
 * {@code wvjbscheme://__BRIDGE_LOADED__} or {@code https://__bridge_loaded__}. Pages waiting for it may
 * push functions onto {@code window.WVJBCallbacks} or listen for the document event
 * {@code WebViewJavascriptBridgeReady}. Messages sent from native while a page loads are held until
 * the bridge is in place. Handlers and response callbacks run on the main thread.
 */
public class WVJBWebViewClient extends WebViewClient {

    private static final String TAG = "WVJBWebViewClient";

    private static final String SCHEME = "wvjbscheme://";
    private static final String QUEUE_HAS_MESSAGE = "__wvjb_queue_message__";
    private static final String BRIDGE_LOADED = "__bridge_loaded__";
    private static final String HTTPS_SCHEME = "https://";

    /**
     * The page side of the bridge.
     */
    private static final String BRIDGE_JS = ";(function() {\n"
            + "    if (window.WebViewJavascriptBridge) { return; }\n"
            + "    var QUEUE_URL = 'wvjbscheme://__WVJB_QUEUE_MESSAGE__';\n"
            + "    var messagingIframe;\n"
            + "    var sendMessageQueue = [];\n"
            + "    var messageHandlers = {};\n"
            + "    var responseCallbacks = {};\n"
            + "    var uniqueId = 1;\n"
            + "    function registerHandler(handlerName, handler) {\n"
            + "        messageHandlers[handlerName] = handler;\n"
            + "    }\n"
            + "    function callHandler(handlerName, data, responseCallback) {\n"
            + "        if (arguments.length == 2 && typeof data == 'function') {\n"
            + "            responseCallback = data;\n"
            + "            data = null;\n"
            + "        }\n"
            + "        doSend({ handlerName: handlerName, data: data }, responseCallback);\n"
            + "    }\n"
            + "    function doSend(message, responseCallback) {\n"
            + "        if (responseCallback) {\n"
            + "            var callbackId = 'cb_' + (uniqueId++) + '_' + new Date().getTime();\n"
            + "            responseCallbacks[callbackId] = responseCallback;\n"
            + "            message.callbackId = callbackId;\n"
            + "        }\n"
            + "        sendMessageQueue.push(message);\n"
            + "        messagingIframe.src = QUEUE_URL;\n"
            + "    }\n"
            + "    function fetchQueue() {\n"
            + "        var queue = JSON.stringify(sendMessageQueue);\n"
            + "        sendMessageQueue = [];\n"
            + "        return queue;\n"
            + "    }\n"
            + "    function dispatchMessageFromNative(messageJSON) {\n"
            + "        var message = JSON.parse(messageJSON);\n"
            + "        if (message.responseId) {\n"
            + "            var responseCallback = responseCallbacks[message.responseId];\n"
            + "            if (!responseCallback) { return; }\n"
            + "            delete responseCallbacks[message.responseId];\n"
            + "            responseCallback(message.responseData);\n"
            + "            return;\n"
            + "        }\n"
            + "        var callback = function() {};\n"
            + "        if (message.callbackId) {\n"
            + "            var callbackResponseId = message.callbackId;\n"
            + "            callback = function(responseData) {\n"
            + "                doSend({ responseId: callbackResponseId, responseData: responseData });\n"
            + "            };\n"
            + "        }\n"
            + "        var handler = messageHandlers[message.handlerName];\n"
            + "        if (!handler) {\n"
            + "            console.log('WebViewJavascriptBridge: no handler for ' + message.handlerName);\n"
            + "            return;\n"
            + "        }\n"
            + "        handler(message.data, callback);\n"
            + "    }\n"
            + "    function handleMessageFromNative(messageJSON) {\n"
            + "        setTimeout(function() { dispatchMessageFromNative(messageJSON); }, 0);\n"
            + "    }\n"
            + "    window.WebViewJavascriptBridge = {\n"
            + "        registerHandler: registerHandler,\n"
            + "        callHandler: callHandler,\n"
            + "        _fetchQueue: fetchQueue,\n"
            + "        _handleMessageFromObjC: handleMessageFromNative\n"
            + "    };\n"
            + "    messagingIframe = document.createElement('iframe');\n"
            + "    messagingIframe.style.display = 'none';\n"
            + "    document.documentElement.appendChild(messagingIframe);\n"
            + "    var callbacks = window.WVJBCallbacks;\n"
            + "    delete window.WVJBCallbacks;\n"
            + "    if (callbacks) {\n"
            + "        for (var i = 0; i < callbacks.length; i++) { callbacks[i](window.WebViewJavascriptBridge); }\n"
            + "    }\n"
            + "    var readyEvent = document.createEvent('Events');\n"
            + "    readyEvent.initEvent('WebViewJavascriptBridgeReady');\n"
            + "    readyEvent.bridge = window.WebViewJavascriptBridge;\n"
            + "    document.dispatchEvent(readyEvent);\n"
            + "})();";

    protected WebView webView;

    private final Map<String, WVJBHandler> messageHandlers = new HashMap<>();
    private final Map<String, WVJBResponseCallback> responseCallbacks = new HashMap<>();
    /**
     * Messages waiting for the page's bridge; null once the bridge of the current page is in place.
     */
    private List<JSONObject> startupMessageQueue = new ArrayList<>();
    private long uniqueId = 0;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @SuppressLint("SetJavaScriptEnabled")
    public WVJBWebViewClient(WebView webView) {
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
    }

    /**
     * A native handler the page can call by name.
     */
    public interface WVJBHandler {
        /**
         * @param data     the call's data: null, a String, Number, Boolean, org.json.JSONObject or JSONArray
         * @param callback answers the call (does nothing when the page wants no answer)
         */
        void request(Object data, WVJBResponseCallback callback);
    }

    /**
     * Answers a call; the data may be null, a String, Number, Boolean, JSONObject, JSONArray, Map or
     * Collection.
     */
    public interface WVJBResponseCallback {
        void callback(Object data);
    }

    public void registerHandler(String handlerName, WVJBHandler handler) {
        if (handlerName == null || handler == null) {
            return;
        }
        messageHandlers.put(handlerName, handler);
    }

    /**
     * Calls the page's handler handlerName without data and without waiting for an answer.
     */
    public void callHandler(String handlerName) {
        callHandler(handlerName, null, null);
    }

    public void callHandler(String handlerName, Object data) {
        callHandler(handlerName, data, null);
    }

    /**
     * Calls the page's handler handlerName; responseCallback (may be null) gets the page's answer.
     */
    public void callHandler(String handlerName, Object data, WVJBResponseCallback responseCallback) {
        JSONObject message = new JSONObject();
        try {
            if (data != null) {
                message.put("data", JSONObject.wrap(data));
            }
            if (responseCallback != null) {
                String callbackId;
                synchronized (responseCallbacks) {
                    callbackId = "java_cb_" + (++uniqueId);
                    responseCallbacks.put(callbackId, responseCallback);
                }
                message.put("callbackId", callbackId);
            }
            message.put("handlerName", handlerName);
        } catch (JSONException e) {
            WLog.e(TAG, "callHandler " + handlerName, e);
            return;
        }
        queueMessage(message);
    }

    private void queueMessage(final JSONObject message) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (startupMessageQueue != null) {
                    startupMessageQueue.add(message);
                } else {
                    dispatchMessage(message);
                }
            }
        });
    }

    private void dispatchMessage(JSONObject message) {
        String messageJSON = JSONObject.quote(message.toString())
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
        executeJavascript("WebViewJavascriptBridge._handleMessageFromObjC(" + messageJSON + ");", null);
    }

    private void flushMessageQueue() {
        executeJavascript("WebViewJavascriptBridge._fetchQueue();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                processQueue(value);
            }
        });
    }

    /**
     * value is what evaluateJavascript gives for _fetchQueue(): the JSON of its result, which is the
     * queue as a string of JSON (then a JSON string literal) or the queue array itself.
     */
    private void processQueue(String value) {
        if (value == null || value.isEmpty() || "null".equals(value)) {
            return;
        }
        JSONArray messages;
        try {
            Object result = new JSONTokener(value).nextValue();
            if (result instanceof String) {
                result = new JSONTokener((String) result).nextValue();
            }
            if (!(result instanceof JSONArray)) {
                return;
            }
            messages = (JSONArray) result;
        } catch (JSONException e) {
            WLog.e(TAG, "bad message queue: " + value, e);
            return;
        }
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message != null) {
                handleMessage(message);
            }
        }
    }

    private void handleMessage(JSONObject message) {
        String responseId = message.optString("responseId", null);
        if (responseId != null) {
            WVJBResponseCallback responseCallback;
            synchronized (responseCallbacks) {
                responseCallback = responseCallbacks.remove(responseId);
            }
            if (responseCallback != null) {
                responseCallback.callback(toJavaValue(message.opt("responseData")));
            }
            return;
        }
        WVJBResponseCallback callback;
        final String callbackId = message.optString("callbackId", null);
        if (callbackId != null) {
            callback = new WVJBResponseCallback() {
                @Override
                public void callback(Object data) {
                    JSONObject response = new JSONObject();
                    try {
                        response.put("responseId", callbackId);
                        response.put("responseData", data == null ? JSONObject.NULL : JSONObject.wrap(data));
                    } catch (JSONException e) {
                        WLog.e(TAG, "response " + callbackId, e);
                        return;
                    }
                    queueMessage(response);
                }
            };
        } else {
            callback = new WVJBResponseCallback() {
                @Override
                public void callback(Object data) {
                    // the page asked for no answer
                }
            };
        }
        String handlerName = message.optString("handlerName", null);
        WVJBHandler handler = handlerName == null ? null : messageHandlers.get(handlerName);
        if (handler == null) {
            WLog.w(TAG, "no handler for message from page: " + message);
            return;
        }
        handler.request(toJavaValue(message.opt("data")), callback);
    }

    private static Object toJavaValue(Object value) {
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Puts the page side of the bridge in place and sends the messages held for it.
     */
    private void injectJavascriptBridge() {
        executeJavascript(BRIDGE_JS, null);
        List<JSONObject> queue = startupMessageQueue;
        startupMessageQueue = null;
        if (queue != null) {
            for (JSONObject message : queue) {
                dispatchMessage(message);
            }
        }
    }

    private void executeJavascript(final String script, final ValueCallback<String> callback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, callback);
            }
        });
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // a new page has no bridge yet: hold messages until it has loaded
        if (startupMessageQueue == null) {
            startupMessageQueue = new ArrayList<>();
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        injectJavascriptBridge();
        super.onPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null) {
            String lower = url.toLowerCase(Locale.ROOT);
            if (lower.startsWith(SCHEME) || lower.startsWith(HTTPS_SCHEME + "__")) {
                if (lower.contains(QUEUE_HAS_MESSAGE)) {
                    flushMessageQueue();
                    return true;
                }
                if (lower.contains(BRIDGE_LOADED)) {
                    injectJavascriptBridge();
                    return true;
                }
                if (lower.startsWith(SCHEME)) {
                    WLog.w(TAG, "unknown bridge message: " + url);
                    return true;
                }
            }
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
