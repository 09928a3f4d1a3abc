/*
 * Asks the server for the latest app version on a background thread and reports whether it is
 * newer than Common.myAppVersion. doInBackground sends an empty POST to Common.versionChkUrl and
 * reads the whole reply as text. It returns "Y" for a newer version and an empty string otherwise,
 * including on any error.
 */
package org.teltevik.mymemo;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class VersionCheck extends AsyncTask<String,Void,String> {
    public String Pwd = "";
    public String PostUrl = "";

    @Override
    protected String doInBackground(String... data) {
        String line = "";
        String result = "";

        HttpClient client = new DefaultHttpClient();

        try {
            HttpParams params = client.getParams();
            // Five-second limits on connecting and on waiting for data, so an unreachable server
            // ends in an exception instead of hanging.
            HttpConnectionParams.setConnectionTimeout(params, 5000);
            HttpConnectionParams.setSoTimeout(params, 5000);

            HttpPost post = new HttpPost(Common.versionChkUrl);

            HttpResponse response = client.execute(post);
            HttpEntity entity = response.getEntity();
            InputStream instream = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "utf-8"),8);
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null) sb.append(line);

            instream.close();
            // readLine drops line breaks, so a multi-line body is joined into one string before
            // trimming.
            result = sb.toString();
            result = result.trim();

            Log.v("App Version", result);

            if(result != null){
                // A non-numeric body throws NumberFormatException, which the catch below turns
                // into "". For example, "202602091" is greater than 202602090 and gives "Y"; an
                // equal value gives "".
                int apkVer = Integer.parseInt(result);
                if(apkVer > Common.myAppVersion) result = "Y";
                else result = "";
            }


        } catch (IOException e) {
            e.printStackTrace();
            result = "";
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        } finally {
            // Runs after success and failure alike, releasing the client's connections.
            client.getConnectionManager().shutdown();
        }

        return result;

    }

}
