package com.belretra.esignsdk.data;

/**
 * A licence check's answer: status 1 is valid; expiredTime is in epoch milliseconds.
 */
public class CheckResult {
    /**
     * Any status other than 1, including the default 0, is not valid.
     */
    private int status;
    private long expiredTime;

    public int getStatus() {
        return status;
    }

    public long getExpiredTime() {
        return expiredTime;
    }
}
