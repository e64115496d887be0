/*
 * Runs a timed download from file_url and shows per-second and average throughput on two circle
 * displays, with the upload figure derived as one third of the download figure. onCreate sets up
 * ads, views and the action button, then starts one DownloadDataFromInternet task if CheckInternet
 * finds a connection. The button repeats that check and task and also opens a timed progress
 * dialog. The task's onPostExecute reads bytesRead and nextSecond, writes downloadSpeed and
 * uploadSpeed, and enables the button. When the progress dialog closes, its dismiss listener shows
 * those two speed fields in a result dialog.
 */
package com.taldavio.internetspeedtest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {
    /**
     * Built with the activity as its context during field initialization; onResume, onPause and
     * onBackPressed forward to it.
     */
    private StartAppAd startAppAd = new StartAppAd(this);

    final Context context = this;
    // Progress Dialog
    ProgressDialog progressBar;
    private int progressBarStatus = 0;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * the progress thread run on the UI thread.
     */
    private Handler progressBarHandler = new Handler();
    /**
     * Step added to progressBarStatus on each tick; ShowProgressBar alternates it between 8 and 2.
     */
    int progressValue;

    boolean isStart=false;
    boolean isConnectionExist = false;
    public TextView txtInternetStatus, txtDownload, txtUpload;
    /**
     * Reads the file_url system property and falls back to the default address when it is unset.
     */
    private static String file_url = System.getProperty("file_url", "https://downloads.example/speedtest/testfile.bin");
    CircleDisplayControl circleDownloadSpeed, circleUploadSpeed;
    FloatingActionButton fab;
    CheckNetworkConnection cd;
    /**
     * Shared with the download task: bytesRead sums the bytes read and nextSecond is the next whole
     * second to report.
     */
    double downloadSpeed, uploadSpeed, nextSecond=1.0, bytesRead=0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //StartApp Splash Ad
        StartAppSDK.init(this, StringStaticResource.saAppID, true);
        StartAppAd.showSplash(this, savedInstanceState);

        setContentView(R.layout.activity_main);

        /*Report uncaught exceptions by e-mail*/
        Thread.setDefaultUncaughtExceptionHandler(new ThrowExceptionToEmail(MainActivity.this));

        //StartApp SDK show ads
        startAppAd.showAd();
        startAppAd.loadAd();
        StartAppAd.showSlider(this);

        //Circle displays: download and upload speed
        circleDownloadSpeed = (CircleDisplayControl) findViewById(R.id.cdDownloadSpeed);
        circleDownloadSpeed.setAnimDuration(1000);
        circleDownloadSpeed.setTextSize(20);
        circleDownloadSpeed.setColor(Color.parseColor("#2e4d4e"));
        circleDownloadSpeed.setDrawText(true);
        circleDownloadSpeed.setDrawInnerCircle(true);
        circleDownloadSpeed.setFormatDigits(1);
        circleDownloadSpeed.setUnit("Kb/s");

        circleUploadSpeed = (CircleDisplayControl) findViewById(R.id.cdUploadSpeed);
        circleUploadSpeed.setAnimDuration(1000);
        circleUploadSpeed.setValueWidthPercent(55);
        circleUploadSpeed.setTextSize(20);
        circleUploadSpeed.setColor(Color.parseColor("#a73124"));
        circleUploadSpeed.setDrawText(true);
        circleUploadSpeed.setDrawInnerCircle(true);
        circleUploadSpeed.setFormatDigits(1);
        circleUploadSpeed.setUnit("Kb/s");

        //Run upload and download speed test
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The button stays disabled until a completed download task enables it in onPostExecute.
        fab.setEnabled(false);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click re-checks the connection, refreshing the status text before a new
                // run; the progress dialog runs on its own timer beside the task and does not
                // track it.
                if (CheckInternet()) {
                    isStart=true;
                    new DownloadDataFromInternet().execute(file_url);
                    ShowProgressBar();
                } else
                    Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_LONG).show();
            }
        });

        //Main initialization
        txtInternetStatus = (TextView) findViewById(R.id.tvInternetStatus);
        txtDownload = (TextView) findViewById(R.id.tvDownload);
        txtUpload = (TextView) findViewById(R.id.tvUpload);

        //check internet connection
        if (CheckInternet()) {
            new DownloadDataFromInternet().execute(file_url);
        } else {
            Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_LONG).show();
            txtDownload.setText("");
            txtUpload.setText("");
        }
    }

    //check internet, setText status
    private boolean CheckInternet() {
        boolean result;
        // A new checker is built on each call from the application context.
        cd = new CheckNetworkConnection(getApplicationContext());
        isConnectionExist = cd.checkConnect();
        if (isConnectionExist) {
            txtInternetStatus.setText(R.string.connect);
            result = true;
        } else {
            txtInternetStatus.setText(R.string.not_connect);
            result = false;
        }
        return result;

    }


    private void ShowProgressBar() {
        // The activity is the context because a dialog needs a window; with cancelable off, back
        // presses and outside taps do not close it.
        progressBar = new ProgressDialog(context);
        progressBar.setCancelable(false);
        progressBar.setMessage("Testing download/upload speed...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.show();
        // Dismissal opens the result dialog, which formats downloadSpeed and uploadSpeed to one
        // decimal, e.g. 833.333 becomes 833.3, using whatever the fields hold at that moment.
        progressBar.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                DecimalFormat df  = new DecimalFormat("0.0");
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme));
                builder.setTitle("Finish test");
                builder.setMessage("Download speed: "+df.format(downloadSpeed)+" Kb/s\n"
                        +"Upload Speed: "+df.format(uploadSpeed)+" Kb/s");
                builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        progressBar.dismiss();
                    }
                });
                builder.setNeutralButton("More App", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Shows an ad and loads the next one, the same pair of calls made in
                        // onCreate.
                        startAppAd.showAd();
                        startAppAd.loadAd();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        progressBarStatus = 0;
        // Starting at 8 and alternating with 2 gives statuses 8, 10, 18, 20 … 100, so the loop
        // makes ten one-second ticks, matching the task's 10-second cutoff.
        progressValue=8;
        // Start new thread processing
        new Thread(new Runnable() {
            public void run() {

                while (progressBarStatus < 100) {

                    // Update the progess status
                    progressBarStatus += progressValue;
                    // Toggling the step makes every two ticks add exactly 10.
                    if(progressValue==8)progressValue=2;
                    else progressValue=8;

                    // Take some time, for complete the task
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Update the progress bar
                    progressBarHandler.post(new Runnable() {
                        public void run() {
                            progressBar.setProgress(progressBarStatus);
                        }
                    });
                }
                // The loop exits only once the status reaches 100, so this always holds; the
                // 2-second pause keeps the full bar visible before dismissal.
                if (progressBarStatus >= 100) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    progressBar.dismiss();
                }
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        startAppAd.onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        startAppAd.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        startAppAd.onPause();
    }

    /**
     * Downloads on a background thread and publishes, as strings, the whole units of 1024 bytes
     * read in each elapsed second.
     */
    class DownloadDataFromInternet extends AsyncTask<String, String, String> {

        /**
         * Before starting background thread
         * Show testing status
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            txtDownload.setText(R.string.testing);
            txtUpload.setText(R.string.testing);
        }

        /**
         * Downloading data in background thread for up to 10 seconds
         */
        @Override
        protected String doInBackground(String... f_url) {
            try {
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 10240);
                OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/speedbooster.rar");

                byte data[] = new byte[1024];

                long startTime=System.nanoTime();
                long subdata=0;
                int count;
                // Resetting the shared fields gives a repeated run a fresh byte count and a
                // reporting schedule that starts again at second 1.
                bytesRead=0;
                nextSecond=1;
                // Each read returns up to 1024 bytes, or -1 at end of stream, which ends the loop
                // before 10 seconds when the file is short.
                while ((count = input.read(data)) != -1) {
                    bytesRead+=count;
                    subdata+=count;
                    long endTime=System.nanoTime();
                    // publish the amount read during each elapsed second
                    if(TimeUnit.SECONDS.convert(endTime-startTime,TimeUnit.NANOSECONDS)>=nextSecond){
                        publishProgress("" + (subdata /1024));
                        nextSecond++;subdata=0;
                    }
                    long endTime2=System.nanoTime();
                    // The loop stops after 10 whole seconds even if data remains, which is why
                    // onPostExecute caps its divisor at 10.
                    if(TimeUnit.SECONDS.convert(endTime2-startTime,TimeUnit.NANOSECONDS)>=10) break;
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                Log.e("Error: ", "" + e.getMessage());
            }

            return null;
        }

        /**
         * Updating speed circles
         */
        protected void onProgressUpdate(String... progress) {
            // show current speed
            circleDownloadSpeed.showValue(Float.parseFloat(progress[0].trim()), Float.parseFloat(progress[0]), true);
            // The upload circle gets one third of the published download figure, e.g. 300 becomes
            // 100.
            circleUploadSpeed.showValue(Float.parseFloat(progress[0].trim()) / 3, Float.parseFloat(progress[0]) / 3, true);

        }

        /**
         * After completing background task
         * Show the average speeds
         **/
        @Override
        protected void onPostExecute(String file_url) {
            // Average per second in units of 1024 bytes. nextSecond has already moved one past
            // the last reported second, e.g. bytesRead 5,120,000 with nextSecond 6 gives
            // 5,120,000 / 6 / 1024 ≈ 833.3. If nothing was reported, nextSecond is still 1. A run
            // cut off at 10 s is divided by 10.
            double down=bytesRead/Math.min(nextSecond,10)/1024;
            // Upload average is the download average divided by 3, the same ratio used in
            // onProgressUpdate.
            double up=bytesRead/Math.min(nextSecond,10)/1024/3;
            txtDownload.setText("Done");
            txtUpload.setText("Done");
            // Stored in fields so the result dialog, built when the progress dialog is dismissed,
            // can read them.
            downloadSpeed=down;
            uploadSpeed=up;
            circleDownloadSpeed.showValue((float) down, (float) down, true);
            circleUploadSpeed.showValue((float) up, (float) up, true);
            // Re-enables the button that onCreate disabled, allowing a manual rerun.
            fab.setEnabled(true);
        }

    }
}
