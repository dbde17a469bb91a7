/*
 * Wraps a toast's context so that window calls made through its application context pass through a
 * WindowManager proxy. Each proxied call goes to the real service; a BadTokenException from it is
 * logged, reported to toastCallback if one is set, and turned into a null return.
 */
package com.seldalia.nativesdk;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.WindowManager;
import android.widget.Toast;

import com.seldalia.nativesdk.utils.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Context set under a toast's view on API 25, where adding the toast window throws
 * BadTokenException once its token has expired. The toast takes its window manager from this
 * context's application context; that window manager catches the exception and reports the
 * toast through toastCallback instead of crashing.
 */
public final class ToastContextWrapper extends ContextWrapper {
    public final Toast toast;
    /**
     * Not final and may be null; it is read only when a call fails, so it can be set after
     * construction.
     */
    public ToastCallback toastCallback;

    public ToastContextWrapper(Context base, Toast toast) {
        super(base);
        this.toast = toast;
    }

    @Override
    public Context getApplicationContext() {
        // A new wrapper is made on each call, so every lookup of the window service gets a fresh
        // proxy.
        return new ContextWrapper(getBaseContext().getApplicationContext()) {
            @Override
            public Object getSystemService(String name) {
                Object service = super.getSystemService(name);
                // Other services, and a missing window service, pass through unchanged.
                if (!Context.WINDOW_SERVICE.equals(name) || service == null) {
                    return service;
                }
                return Proxy.newProxyInstance(WindowManager.class.getClassLoader(), new Class[]{WindowManager.class},
                        (proxy, method, args) -> invokeGuarded(service, method, args));
            }
        };
    }

    private Object invokeGuarded(Object windowManager, Method method, Object[] args) throws Throwable {
        try {
            // Reflection wraps anything the real method throws in InvocationTargetException, so
            // its cause is what gets checked.
            return method.invoke(windowManager, args);
        } catch (InvocationTargetException e) {
            if (!(e.getCause() instanceof WindowManager.BadTokenException)) {
                // Rethrowing the cause rather than the wrapper lets callers see the original
                // exception type.
                throw e.getCause();
            }
            Util.exception(e.getCause());
            if (toastCallback != null) {
                toastCallback.onToastShown(toast);
            }
            // For addView, which returns void, the caller sees a normal return.
            return null;
        }
    }
}
