/*
 * Shows the site in a full-screen WebView, keeping links to the site's domain inside it and
 * handing other hosts to an outside viewer. If the network is up, a background version check runs
 * after the first page starts loading. A "Y" result starts ApkDownload for a result. On RESULT_OK,
 * an install intent is started that points at ApkProvider's Uri for the saved file.
 */
package org.teltevik.mymemo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainWebviewActivity extends Activity {
    private static final String TAG = "MainWebviewActivity";
    private static final int REQUEST_APK_DOWNLOAD = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                // A host stays inside when it equals siteDomain or is one of its subdomains; with
                // a siteDomain of "site.example", "m.site.example" stays, but "mysite.example"
                // fails because of the leading dot. A Uri without a host, such as "mailto:x", goes
                // outside.
                if (host != null && (host.equals(Common.siteDomain) || host.endsWith("." + Common.siteDomain))) {
                    // Returning false lets the WebView load the page itself.
                    return false;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }
        });
        setContentView(webView);

        // The "redirect" extra chooses the first page. Without it, siteUrl loads.
        String redirectUrl = getIntent().getStringExtra("redirect");
        webView.loadUrl(redirectUrl != null ? redirectUrl : Common.siteUrl);

        if (Common.isNetworkConnected(this)) {
            checkVersion();
        } else {
            Common.makeToast(this, getString(R.string.msg_no_network));
        }
    }

    private void checkVersion() {
        new VersionCheck() {
            @Override
            protected void onPostExecute(String result) {
                // Any other result, including the "" that VersionCheck returns when it finds no
                // newer version, does nothing.
                if ("Y".equals(result)) startApkDownload();
            }
        }.execute();
    }

    private void startApkDownload() {
        Intent intent = new Intent(this, ApkDownload.class);
        intent.putExtra("app_title", getString(R.string.app_name));
        // The name is the last path segment of apkUrl; for example, ".../MyMemo.apk" gives
        // "MyMemo.apk", the name the file is saved under in downloadDir.
        intent.putExtra("fileName", Uri.parse(Common.apkUrl).getLastPathSegment());
        intent.putExtra("urlPath", Common.apkUrl);
        intent.putExtra("downloadDir", ApkProvider.downloadDir(this).getPath());
        startActivityForResult(intent, REQUEST_APK_DOWNLOAD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A download that ends with any other code starts no installer.
        if (requestCode == REQUEST_APK_DOWNLOAD && resultCode == RESULT_OK) {
            Intent install = new Intent(Intent.ACTION_VIEW);
            // The result intent must carry "fileName". FLAG_GRANT_READ_URI_PERMISSION lets the
            // installer read the provider's Uri without holding its own permission.
            install.setDataAndType(ApkProvider.uriFor(data.getStringExtra("fileName")), ApkProvider.APK_TYPE);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(install);
        }
    }
}
