/*
 * Robolectric tests drive the main screen through InitActivity, as the launcher would. They check
 * which URL the WebView loads first, how links are split between the site and outside hosts, and
 * the toast shown without a network. Before each test, versionChkUrl points at a loopback port
 * with no server behind it, so the version check that onCreate starts reaches nothing.
 */
package org.teltevik.mymemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainWebviewActivityTest {

    @Before
    public void noVersionServed() {
        Common.versionChkUrl = "http://127.0.0.1:1/mymemo_appversion.jsp";
    }

    /** Starts the app at its launcher, as the system does, and opens the screen that the launcher starts. */
    static MainWebviewActivity launch(String redirect) {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), InitActivity.class);
        if (redirect != null) start.putExtra("redirect", redirect);
        InitActivity init = Robolectric.buildActivity(InitActivity.class, start).setup().get();
        // InitActivity is expected to finish itself once it has forwarded the start.
        assertTrue(init.isFinishing());
        Intent next = shadowOf(init).getNextStartedActivity();
        shadowOf(init).getNextStartedActivityForResult(); // the same start, kept in a second list
        assertEquals(MainWebviewActivity.class.getName(), next.getComponent().getClassName());
        // A null redirect must arrive as null, meaning InitActivity adds no extra of its own.
        assertEquals(redirect, next.getStringExtra("redirect"));
        // Building from the forwarded intent gives the main screen the same extras, and setup runs
        // it through onCreate to onResume.
        return Robolectric.buildActivity(MainWebviewActivity.class, next).setup().get();
    }

    static WebView webView(MainWebviewActivity activity) {
        // setContentView makes the WebView the only child of android.R.id.content, so child 0 is
        // the WebView.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void loadsRedirectOrSiteUrl() {
        String redirect = "https://mm.memo-site.example/memo/7";
        // Two separate launches check both branches of the loadUrl choice: an explicit redirect,
        // and the siteUrl fallback.
        assertEquals(redirect, shadowOf(webView(launch(redirect))).getLastLoadedUrl());
        assertEquals(Common.siteUrl, shadowOf(webView(launch(null))).getLastLoadedUrl());
    }

    @Test
    public void keepsSitePagesAndOpensOtherHostsOutside() {
        MainWebviewActivity activity = launch(null);
        WebView webView = webView(activity);

        // A subdomain of the site gives false, so the WebView keeps the page and no activity is
        // started.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://mm.memo-site.example/list"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        String outside = "https://elsewhere.example/page";
        // A foreign host gives true, and an ACTION_VIEW intent carrying the same URL is started.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, outside));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(outside, view.getDataString());
    }

    @Test
    public void noNetworkShowsToast() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network sends onCreate down the toast branch instead of the version
        // check.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainWebviewActivity activity = launch(null);
        assertEquals(activity.getString(R.string.msg_no_network), ShadowToast.getTextOfLatestToast());
    }
}
