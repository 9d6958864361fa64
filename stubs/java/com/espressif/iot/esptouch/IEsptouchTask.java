package com.espressif.iot.esptouch;

import java.util.List;

/**
 * Stand-in for the ESPTouch SDK's task interface (the SDK is not available here).
 */
public interface IEsptouchTask {
    void interrupt();

    void setPackageBroadcast(boolean broadcast);

    void setEsptouchListener(IEsptouchListener listener);

    /**
     * Blocks until expectTaskResultCount devices answered (<= 0: until the time is up), the
     * time is up, or interrupt is called. Never empty: with no device the list holds one result
     * that is not a success (cancelled if interrupted).
     */
    List<IEsptouchResult> executeForResults(int expectTaskResultCount);
}
