package uni.dcloud.io.weight;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.manyi.tms.owner.R;

/**
 * The update dialog: the release notes, then the download's progress. Its views are static so the
 * module can drive the one dialog that is open.
 */
public class CustomDialogUpdate extends Dialog {
    public static TextView txt_ship;
    public static View nomustlayout;
    public static View mustlayout;
    public static Button btn_cancle;
    public static Button btn_ok;
    public static Button mustUpdate;
    public static ProgressBar progressbar;
    public static ScrollView scroll_content;
    private final TextView txt_title;

    public CustomDialogUpdate(Context context, String content) {
        super(context);
        setContentView(R.layout.dialog_update);
        setCanceledOnTouchOutside(false);
        txt_title = findViewById(R.id.txt_title);
        ((TextView) findViewById(R.id.txt_content)).setText(content);
        txt_ship = findViewById(R.id.txt_ship);
        nomustlayout = findViewById(R.id.nomustlayout);
        mustlayout = findViewById(R.id.mustlayout);
        btn_cancle = findViewById(R.id.btn_cancle);
        btn_ok = findViewById(R.id.btn_ok);
        mustUpdate = findViewById(R.id.mustUpdate);
        progressbar = findViewById(R.id.progressbar);
        scroll_content = findViewById(R.id.scroll_content);
    }

    public void setTitleText(String title) {
        txt_title.setText(title);
    }
}
