/*
 * Passes the optional "redirect" extra from the launching Intent on to MainWebviewActivity and
 * finishes at once, so it never stays in the back stack.
 */
package org.teltevik.mymemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class InitActivity extends Activity {
    private static final String TAG = "MainActivity";
    private static final String APP_PACKAGE_URL = "org.teltevik.mobileAdmin";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startApp();
    }

    public void startApp(){
        // May be null; it is forwarded unchanged.
        String redirectUrl=getIntent().getStringExtra("redirect");

        Intent intent=new Intent(this, MainWebviewActivity.class);
        intent.putExtra("redirect",redirectUrl);
        startActivity(intent);
        finish();
    }

}
