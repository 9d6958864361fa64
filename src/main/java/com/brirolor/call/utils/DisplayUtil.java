package com.brirolor.call.utils;

/**
 * 尺寸换算 of the call module: the app's DisplayUtil (its static methods are inherited).
 */
public class DisplayUtil extends com.elralio.smarthome.support.util.DisplayUtil {
}
