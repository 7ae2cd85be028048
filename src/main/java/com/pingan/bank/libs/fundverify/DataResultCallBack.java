package com.pingan.bank.libs.fundverify;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * Results handed to a screen, by case code, in the three forms a result can take.
 */
public interface DataResultCallBack {
    /**
     * One case code may arrive in any of the three forms.
     */
    Bundle callback(int caseCode, Bundle values);

    Bundle callback(int caseCode, String values);

    Bundle callback(int caseCode, JSONObject values);
}
