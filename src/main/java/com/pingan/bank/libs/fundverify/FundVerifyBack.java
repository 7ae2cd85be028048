package com.pingan.bank.libs.fundverify;

/**
 * Progress of PAFundVerify.start; failedCheck carries the reason a request was refused.
 */
public interface FundVerifyBack {
    void startCheck();

    void processCheck();

    void finishCheck();

    /**
     * Only this callback carries data. The others are bare signals.
     */
    void failedCheck(String info);
}
