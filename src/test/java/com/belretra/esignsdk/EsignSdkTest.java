/*
 * Robolectric tests of EsignSdk: its online licence check and the H5Activity it starts for a web
 * page. Every test gets a fresh host activity. openPage has the SDK start the page for a result,
 * checks the request code and builds H5Activity from the recorded intent. pageOf then reaches the
 * BridgeWebView through the layout so that the WebViewClient and WebChromeClient installed on it
 * can be called directly. The tests cover the loaded URL, finishing with RESULT_OK, tel: links and
 * the call permission, page titles, SSL errors, and the file chooser's result path.
 */
package com.belretra.esignsdk;

import static com.android.manyi.tms.owner.Support.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belretra.esignsdk.h5.H5Activity;
import com.belretra.esignsdk.h5.base.BaseWebViewClient;
import com.belretra.esignsdk.h5.jsbridge.BridgeWebView;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EsignSdkTest {
    private Activity host;
    /**
     * Collects what the callback reports. check clears it first, so each check sees only its own
     * call.
     */
    private final List<String> outcomes = new ArrayList<>();
    private final EsignSdk.ResultCallback callback = new EsignSdk.ResultCallback() {
        public void onSuccess() {
            outcomes.add("success");
        }

        public void onFail() {
            outcomes.add("fail");
        }
    };

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Passes only if, after the looper idles, the callback reported fail and never success, so a
     * call that reports neither also fails the test.
     */
    private void check(String key, String secret) {
        outcomes.clear();
        EsignSdk.getInstance().init(key, secret);
        EsignSdk.getInstance().checkOnline(host, callback);
        idle();
        assertTrue(outcomes.toString(), outcomes.contains("fail") && !outcomes.contains("success"));
    }

    @Test
    public void licenceCheckFailsWithAnyKeyWithOrWithoutSavedLicence() throws Exception {
        // Covers a plain key and secret and each one null, then writes a saved licence file and
        // expects the same failure with that record present.
        check("feature", "secret");
        check(null, "secret");
        check("feature", null);
        // The record goes under the name pituLicense in the app's external files directory.
        try (FileWriter saved = new FileWriter(new File(host.getExternalFilesDir(null), "pituLicense"))) {
            saved.write("{\"status\":1,\"expiredTime\":99999999999999}");
        }
        check("feature", "secret");
    }

    private H5Activity openPage(String url) {
        EsignSdk.getInstance().startH5Activity(host, url);
        // The page must be started for a result with EsignSdk.REQUEST_CODE_H5, and its recorded
        // intent builds the H5Activity.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(EsignSdk.REQUEST_CODE_H5, started.requestCode);
        return Robolectric.buildActivity(H5Activity.class, started.intent).setup().get();
    }

    /**
     * Depends on the layout's shape: the content view's first child is a ViewGroup whose second
     * child is the BridgeWebView. A different layout breaks the cast or the index.
     */
    private static BridgeWebView pageOf(H5Activity page) {
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        return (BridgeWebView) root.getChildAt(1);
    }

    @Test
    public void signingPageShowsTheUrlAndClosesOnFinish() {
        H5Activity page = openPage("https://sign.example.org/contract/7");
        assertEquals("https://sign.example.org/contract/7", shadowOf(pageOf(page)).getLastLoadedUrl());

        // The SDK singleton reaches the page it opened. After idling, the page is finishing with
        // RESULT_OK.
        EsignSdk.getInstance().finishH5Activity();
        idle();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void telLinksDialWithThePermissionAndAskForItWithout() {
        H5Activity page = openPage("https://sign.example.org/");
        BridgeWebView web = pageOf(page);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Without CALL_PHONE the client still consumes the tel: URL and asks for the permission.
        // Robolectric records that request as a started REQUEST_PERMISSIONS intent carrying
        // CALL_PHONE only.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:95511"));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(page).getNextStartedActivity().getAction());
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(page).getLastRequestedPermission().requestedPermissions);

        // Once the permission is granted, the same URL starts ACTION_DIAL with the tel: URI
        // unchanged.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:95511"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:95511"), dial.getData());
    }

    @Test
    public void pageTitleBecomesTheActivityTitleAndSslErrorsCancel() {
        H5Activity page = openPage("https://sign.example.org/");
        page.setTitle("old");
        BaseWebViewClient client = (BaseWebViewClient) shadowOf(pageOf(page)).getWebViewClient();
        List<String> finished = new ArrayList<>();
        client.setFragmentPageFinishListener(() -> finished.add("done"));
        // An empty page title leaves "old" in place and a non-empty one replaces it. The finish
        // listener runs on both calls, hence a count of 2.
        client.onPageFinished(titled(page, ""), "https://sign.example.org/");
        assertEquals("old", page.getTitle().toString());
        client.onPageFinished(titled(page, "签署合同"), "https://sign.example.org/");
        assertEquals("签署合同", page.getTitle().toString());
        assertEquals(2, finished.size());

        List<String> ssl = new ArrayList<>();
        // The handler records which of its methods the client calls. Exactly one cancel is
        // expected, with a null SslError.
        client.onReceivedSslError(pageOf(page), new SslErrorHandler() {
            @Override
            public void cancel() {
                ssl.add("cancel");
            }

            @Override
            public void proceed() {
                ssl.add("proceed");
            }
        }, null);
        assertEquals(List.of("cancel"), ssl);
    }

    /**
     * onPageFinished reads the title from the WebView it is given, so this subclass fixes what
     * getTitle returns.
     */
    private static WebView titled(Activity page, String title) {
        return new WebView(page) {
            @Override
            public String getTitle() {
                return title;
            }
        };
    }

    @Test
    public void fileChooserResultReachesThePage() {
        H5Activity page = openPage("https://sign.example.org/");
        List<Uri[]> nothing = new ArrayList<>();
        WebChromeClient client = shadowOf(pageOf(page)).getWebChromeClient();
        // With nothing able to handle the chooser, the client answers the callback at once with
        // null and still returns true.
        assertTrue(client.onShowFileChooser(pageOf(page), nothing::add, null));
        assertEquals(1, nothing.size());
        assertNull(nothing.get(0));
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        ResolveInfo files = new ResolveInfo();
        files.activityInfo = new android.content.pm.ActivityInfo();
        files.activityInfo.packageName = "files.app";
        files.activityInfo.name = "Picker";
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(chooser, files);
        List<Uri[]> chosen = new ArrayList<>();
        assertTrue(client.onShowFileChooser(pageOf(page), chosen::add, null));
        Intent started = shadowOf(page).getNextStartedActivityForResult().intent;

        Uri picked = Uri.parse("content://files.app/photo.jpg");
        // A RESULT_OK result whose data is the picked URI reaches the callback once, as an array
        // holding just that URI.
        shadowOf(page).receiveResult(started, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, chosen.size());
        assertArrayEquals(new Uri[]{picked}, chosen.get(0));
    }
}
