package com.elvalio.itelmobiledialer.util;

/**
 * State of the engine's call. READY means no call.
 */
public enum CallState {
    READY,
    CALLING,
    RINGING,
    CONNECTED
}
