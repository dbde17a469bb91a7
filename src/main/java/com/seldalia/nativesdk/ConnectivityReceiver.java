/*
 * BroadcastReceiver that forwards the CONNECTIVITY_ACTION broadcast to a replaceable listener.
 * Broadcasts with other actions are ignored, and a null listener makes each broadcast do nothing.
 */
package com.seldalia.nativesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.Objects;

public final class ConnectivityReceiver extends BroadcastReceiver {
    public ConnectivityListener listener;

    public ConnectivityReceiver(ConnectivityListener listener) {
        setListener(listener);
    }

    /**
     * The listener can be swapped or cleared after registration, because onReceive reads the field
     * on every broadcast.
     */
    public final void setListener(ConnectivityListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (Objects.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
            if (listener != null) {
                listener.onNetworkChanged();
            }
        }
    }

    public interface ConnectivityListener {
        // 由 SystemInformation 的回调实现, 网络变化时刷新其信息
        void onNetworkChanged();
    }
}
