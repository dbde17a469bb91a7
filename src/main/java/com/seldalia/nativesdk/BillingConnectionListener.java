package com.seldalia.nativesdk;

import android.os.Handler;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.seldalia.nativesdk.interfaces.CommonJsonCompleteListener;
import com.seldalia.nativesdk.utils.Util;

/**
 * BillingClient 连接状态变化监听器
 * <p>
 * 负责监听 BillingClient 与 Google Play Billing 服务的连接状态：
 * - onBillingSetupFinished: 连接建立成功或失败
 * - onBillingServiceDisconnected: 连接断开
 * <p>
 * 实现自动重连机制，连接断开后会按预设的延迟重试
 */
public final class BillingConnectionListener implements BillingClientStateListener {

    /**
     * Holds the shared retry state, so the new listener created on every reconnect keeps counting
     * from the same retryCount.
     */
    public final PayManager payManager;

    /**
     * 构造函数
     *
     * @param payManager PayManager 实例，用于更新状态和读取配置
     */
    public BillingConnectionListener(PayManager payManager) {
        this.payManager = payManager;
    }

    /**
     * 连接建立结果回调
     * <p>
     * 当 BillingClient 与 Google Play Billing 服务连接建立后触发，
     * 根据结果码更新 lastErrorCode，成功时通知并清空待处理的 pendingListeners
     *
     * @param billingResult 连接结果，包含响应码和调试信息
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Util.log("onBillingSetupFinished: " + billingResult.getResponseCode() +
                        " message: " + billingResult.getDebugMessage());
        PayManager.lastErrorCode = PayManager.toErrorCode(billingResult.getResponseCode());
        // Queued listeners stay queued when setup fails; they are completed only after a
        // successful connection.
        if (PayManager.lastErrorCode != 0) return;
        if (payManager.pendingListeners.isEmpty()) return;
        for (CommonJsonCompleteListener listener : payManager.pendingListeners) {
            // lastErrorCode is 0 here and toErrorCode leaves 0 unchanged, so every queued listener
            // receives 0.
            int code = PayManager.toErrorCode(PayManager.lastErrorCode);
            if (listener != null) listener.onComplete(code, null);
        }
        payManager.pendingListeners.clear();
    }

    /**
     * 连接断开回调
     * <p>
     * 当 BillingClient 与 Google Play Billing 服务连接断开后触发，
     * 实现自动重连机制，按预设的延迟重试，
     * 重试次数不超过预设的延迟数组长度
     */
    @Override
    public void onBillingServiceDisconnected() {
        Util.log("onBillingServiceDisconnected");
        // Same code that toErrorCode gives for response -1.
        PayManager.lastErrorCode = 68709;
        // Delays are 3, 6, 15 and 30 s; once retryCount reaches 4 (the array length), no further
        // reconnect is scheduled here.
        if (payManager.retryCount < payManager.retryDelaysSeconds.length) {
            Handler handler = Util.getMainHandler();
            handler.postDelayed(this::reconnect,
                    payManager.retryDelaysSeconds[payManager.retryCount] * 1000L);
        }
    }

    /**
     * 重连 BillingClient
     * <p>
     * 重试次数加 1，如果 billingClient 不为 null，
     * 使用新的 BillingConnectionListener 实例尝试重新连接
     */
    private void reconnect() {
        // Incremented before connecting, so the next disconnect picks the next, longer delay.
        payManager.retryCount++;
        BillingClient billingClient = payManager.billingClient;
        if (billingClient == null) return;
        billingClient.startConnection(new BillingConnectionListener(payManager));
    }
}
