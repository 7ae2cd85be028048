/*
 * Stand-in for the customer-service chat SDK (a chat service no registry serves).
 */
package com.qiyukf.unicorn.api;

public interface RequestCallback<T> {
    void onSuccess(T param);

    void onFailed(int code);

    void onException(Throwable exception);
}
