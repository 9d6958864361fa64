package com.eques.icvss.api;

import com.eques.icvss.core.iface.ICVSSRoleType;

/**
 * Stand-in for the doorbell SDK's factory (the SDK is not available here).
 */
public class ICVSSInstanceCreator {

    public static ICVSSUserInstance createUserInstance(ICVSSRoleType role, ICVSSListener listener) {
        return new IcvssStandIn(listener);
    }
}
