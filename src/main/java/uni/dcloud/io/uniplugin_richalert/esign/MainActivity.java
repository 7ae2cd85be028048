package uni.dcloud.io.uniplugin_richalert.esign;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belretra.esignsdk.EsignSdk;

/**
 * Opens the signing page for the "url" extra and closes when the page returns.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EsignSdk.getInstance().startH5Activity(this, getIntent().getStringExtra("url"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EsignSdk.REQUEST_CODE_H5) {
            finish();
        }
    }
}
