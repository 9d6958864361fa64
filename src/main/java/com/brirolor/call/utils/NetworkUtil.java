package com.brirolor.call.utils;

/**
 * 网络状态 of the call module: the app's NetworkUtil (its static methods are inherited).
 */
public class NetworkUtil extends com.elralio.smarthome.support.util.NetworkUtil {
}
