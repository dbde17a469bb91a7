package com.seldalia.cocossdk;

/**
 * Android - JSB - CallBack
 */

public interface JsbBridge {

    /**
     * Takes no arguments; bridgeCallback calls it only when no evalString bridge is set.
     */
    void onCallback();
}
