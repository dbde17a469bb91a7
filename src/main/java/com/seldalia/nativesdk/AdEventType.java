package com.seldalia.nativesdk;

/**
 * 广告事件类型枚举 (Ad Event Type)
 */
public enum AdEventType {

    /**
     * Declaration order fixes ordinal(); reordering changes any ordinal-based value.
     */
    ON_LOADED,

    ON_OPENED,

    ON_FAILED,

    ON_REWARD,

    ON_HIDDEN,

    ON_CLOSED
}
