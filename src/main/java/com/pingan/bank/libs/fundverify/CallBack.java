package com.pingan.bank.libs.fundverify;

import android.os.Bundle;

/**
 * Requests from a screen to its host activity; the bundle's TYPE key says what is asked.
 */
public interface CallBack {
    /**
     * The returned bundle is the host's answer to the request.
     */
    Bundle callback(Bundle data);
}
