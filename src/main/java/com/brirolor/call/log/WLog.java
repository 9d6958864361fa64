package com.brirolor.call.log;

/**
 * 日志工具 of the call module: the app's WLog (its static methods are inherited).
 */
public class WLog extends com.elralio.smarthome.support.log.WLog {
}
