/*
 * Receives a failure message; PAFundVerify.setResponseListener stores implementations keyed by its
 * time string.
 */
package com.pingan.bank.libs.fundverify;

public interface ResponListener {
    public void responseFailed(String info);
}
