package uni.dcloud.io.uniplugin_richalert.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.manyi.tms.owner.R;
import com.pingan.bank.libs.fundverify.Common;
import com.pingan.bank.libs.fundverify.FundVerifyBack;
import com.pingan.bank.libs.fundverify.PAFundVerify;

import org.json.JSONObject;

import java.util.HashMap;

import uni.dcloud.io.uniplugin_richalert.RichAlertWXModule;

/**
 * Runs the bank's pay-password screens for the module's extras and leaves the outcome in
 * RichAlertWXModule.message: empty on success, the reason otherwise.
 */
public class PayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        HashMap<String, String> map = new HashMap<>();
        String[][] keys = {{"orderid", "orderId"}, {"P2PCode", "p2pCode"}, {"thirdCustId", "thirdCustId"},
                {"custAccId", "custAccId"}, {"mobile", "mobile"}, {"orig", "orig"}};
        for (String[] key : keys) {
            if (extras.getString(key[1]) != null) {
                map.put(key[0], extras.getString(key[1]));
            }
        }
        int type = PAFundVerify.TYPE_DEFAULT;
        if ("PINGANPAY_TYPE_SET_PASSWORD".equals(extras.getString("type"))) {
            type = PAFundVerify.TYPE_SET_PASSWORD;
        } else if ("PINGANPAY_TYPE_MODIFY_PASSWORD".equals(extras.getString("type"))) {
            type = PAFundVerify.TYPE_MODIFY_PASSWORD;
        } else if ("PINGANPAY_TYPE_FORGET_PASSWORD".equals(extras.getString("type"))) {
            type = PAFundVerify.TYPE_FORGET_PASSWORD;
        }
        try {
            PAFundVerify fundVerify = new PAFundVerify(this, "test".equalsIgnoreCase(extras.getString("enviroment")));
            fundVerify.setDebugBaseUrl(getString(R.string.pa_debug_base_url));
            fundVerify.start(this, new FundVerifyBack() {
                @Override
                public void startCheck() {
                }

                @Override
                public void processCheck() {
                }

                @Override
                public void finishCheck() {
                }

                @Override
                public void failedCheck(String info) {
                    finishWith(info);
                }
            }, map, type);
        } catch (RuntimeException e) {
            finishWith(String.valueOf(e.getMessage()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != Common.CODE_Verify) {
            return;
        }
        if (resultCode == Common.Result_OK) {
            finishWith("");
        } else if (resultCode == Common.Result_Cancel) {
            finishWith("用户取消");
        } else {
            String remark = "支付失败";
            try {
                remark = new JSONObject(data.getStringExtra(Common.PAY_RESULT_BACK)).getString("remark");
            } catch (Exception e) {
                // no answer from the bank: the plain reason stays
            }
            finishWith(remark);
        }
    }

    private void finishWith(String message) {
        RichAlertWXModule.message = message;
        finish();
    }
}
