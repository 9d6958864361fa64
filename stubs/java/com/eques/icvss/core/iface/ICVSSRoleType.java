package com.eques.icvss.core.iface;

/**
 * Stand-in for the doorbell SDK's role type (the SDK is not available here). The app is a client.
 */
public enum ICVSSRoleType {
    CLIENT
}
