/*
 * Downloads a file from a URL given in the launching Intent into a given directory, then finishes.
 * It shows a horizontal progress dialog that the Back key cannot dismiss and that has a Cancel
 * button. onCreate reads the extras, creates the directory, registers a connectivity receiver and
 * starts AccumulateTask. The task's background loop streams the response to disk and reports
 * percent progress to the dialog. The fields stopFlag, downVal and safeDownloadComplete are shared
 * between the task, the receiver and onPostExecute. The caller gets RESULT_OK only when the whole
 * body was written.
 */
package org.teltevik.mymemo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApkDownload extends Activity {
    private String TAG="ApkDownload";

    private String app_title="";
    private String dialogMsg;
    private String fileName;
    private String UrlPath;
    private String downloadDir;
    private String tmpfilePath;
    public static Toast mToast;

    private ProgressDialog downProg;
    private URL url = null;
    private HttpURLConnection urlConn;
    int downVal;
    boolean stopFlag=false;
    boolean safeDownloadComplete=false;
    private boolean isConnected;

    /**
     * Fires on each connectivity change. When no active network is both available and connected,
     * it sets stopFlag so the background loop ends, closes the dialog and finishes the activity.
     * If the ConnectivityManager is null, isConnected keeps its previous value, which starts as
     * false.
     */
    private BroadcastReceiver connReceiver=new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
            if (cm!=null){
                NetworkInfo nwi=cm.getActiveNetworkInfo();
                isConnected=(nwi!=null && nwi.isAvailable() && nwi.isConnected());
            }
            if(!isConnected){
                stopFlag=true;
                // downProg is non-null here because onPreExecute runs synchronously inside
                // task.execute in onCreate, and this callback runs later on the main thread.
                downProg.dismiss();
                finish();
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Keeps the screen from sleeping while the download runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mToast=Toast.makeText(this, "", Toast.LENGTH_LONG);
        Intent mintent=getIntent();
        app_title=mintent.getStringExtra("app_title");
        fileName=mintent.getStringExtra("fileName");
        UrlPath=mintent.getStringExtra("urlPath");
        downloadDir=mintent.getStringExtra("downloadDir");

        File dirFile=new File(downloadDir);
        if(!dirFile.exists()){
            dirFile.mkdirs();
        }

        // For example, downloadDir "/sdcard/dl" and fileName "app.apk" give "/sdcard/dl/app.apk".
        // The file is truncated and rewritten on every attempt.
        tmpfilePath = downloadDir+"/"+fileName;

        IntentFilter filter=new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered before the task starts; unregistered in onDestroy.
        registerReceiver(connReceiver, filter);

        AccumulateTask task = new AccumulateTask(UrlPath, tmpfilePath);
        task.execute(100);
    }

    /** progress bar asynchronous task */
    class AccumulateTask extends AsyncTask<Integer, Integer, Integer> {
        private File f;
        private String fileUrl;

        public AccumulateTask(String url, String path) {
            f = new File(path);
            fileUrl=url;
        }

        @Override
        protected void onPreExecute() {
            downVal = 0;
            downProg = new ProgressDialog(ApkDownload.this, ProgressDialog.THEME_HOLO_DARK);
            downProg.setTitle("Updating "+app_title);
            downProg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downProg.setMessage(dialogMsg);
            downProg.setCancelable(false);
            downProg.setProgress(0);

            // Cancel calls cancel(true), which interrupts the worker and makes isCancelled true.
            // AsyncTask then calls onCancelled instead of onPostExecute.
            downProg.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.bt_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel(true);
                }
            });
            downProg.show();
        }

        @Override
        protected Integer doInBackground(Integer... progress) {
            // Each pass opens a fresh GET and rewrites the file from the start. The loop ends when
            // a pass completes, an IOException occurs, the receiver sets stopFlag, progress
            // reaches 100 or the task is cancelled. A pass that ends short without an error is
            // retried.
            while (!stopFlag && downVal<100 && !isCancelled()) {
                try {
                    url = new URL(fileUrl);
                    urlConn = (HttpURLConnection) url.openConnection();
                    urlConn.setRequestMethod("GET");
                    urlConn.connect();

                    FileOutputStream fos = new FileOutputStream(f);
                    InputStream is = urlConn.getInputStream();

                    // -1 when the server sends no length.
                    int totalBytes = urlConn.getContentLength();

                    byte[] buff = new byte[2048];
                    int totalBytesRead=0;
                    int bytesRead;
                    while ((bytesRead = is.read(buff)) !=-1) {
                        // Stops reading once cancellation is requested or the announced length has
                        // already been written.
                        if (isCancelled() || totalBytesRead==totalBytes) break;
                        totalBytesRead+=bytesRead;
                        fos.write(buff, 0, bytesRead);
                        // Percent of the announced length; for example, 1,000,000 of 4,000,000
                        // bytes gives 25.
                        downVal = (int)(((float)totalBytesRead/totalBytes)*100);
                        downProg.setMax(100);

                        publishProgress(downVal);
                    }
                    fos.flush();
                    fos.close();
                    is.close();
                    // A body of unknown length counts as complete as soon as its stream ends.
                    if(totalBytesRead==totalBytes || totalBytes<0){
                        safeDownloadComplete=true;
                        stopFlag=true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    stopFlag=true;
                }
                publishProgress(downVal);
            }
            return downVal;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            downProg.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Only a full body sets RESULT_OK, which hands the launching Intent and its extras
            // back. Otherwise the caller sees the default RESULT_CANCELED.
            downProg.dismiss();
            if (safeDownloadComplete) {
                setResult(Activity.RESULT_OK, getIntent());
            }
            finish();
        }

        @Override
        protected void onCancelled() {
            downProg.dismiss();
            finish();
        }
    }

    /**
     * Needs mToast created in onCreate, so it works only after an ApkDownload has been created.
     * Each call reuses and recenters the same Toast.
     */
    public static void makeToast(String msg, int time){
        mToast.setText(msg);
        mToast.setDuration(time);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(event.getAction() == KeyEvent.ACTION_DOWN){
            switch(keyCode){
                case KeyEvent.KEYCODE_BACK:
                    // Back finishes the activity, and super still processes the key afterwards.
                    finish();
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.v(TAG,"RESUME");
    }

    @Override
    public void onStop(){
        super.onStop();
        Log.v(TAG,"STOP");
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.v(TAG,"DESTORY");
        // Pairs with registerReceiver in onCreate. Dismissing the dialog keeps it from outliving
        // the activity's window.
        unregisterReceiver(connReceiver);

        if(downProg!=null) downProg.dismiss();
    }

}
