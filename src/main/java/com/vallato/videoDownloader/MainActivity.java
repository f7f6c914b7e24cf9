/*
 * Runs a one-screen browser that opens the mbasic mobile site in a WebView and offers to save
 * video links through the system DownloadManager. Two paths lead to startDownloading: the
 * WebView's download listener, and onPageFinished when the loaded address contains "fbcdn.net".
 * startDownloading checks the storage permission and asks the user to confirm before it queues the
 * file. A toolbar SearchView rewrites submitted links to the mbasic host before loading them, and
 * the menu opens the downloads list, reloads the page or shares a store link.
 * NetworkChangeReceiver reports connectivity through onConnectionChange, which hides the page and
 * shows a notice while offline.
 */
package com.vallato.videoDownloader;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Objects;

import static android.widget.Toast.LENGTH_LONG;

public class MainActivity extends AppCompatActivity implements NetworkChangeReceiver.ConnectionChangeCallback {
    ProgressBar progressBar;
    WebView webView;
    TextView textView;
    DownloadManager dm;
    /**
     * dialog is shared by the download prompt and the exit prompt; each use sets its own title,
     * message and buttons before showing, which overwrites what the other use left on the builder.
     */
    AlertDialog.Builder dialog , disconnectedDialog;
    private MyBroadcastReceiver broadcastReceiver;
    private NetworkChangeReceiver networkChangeReceiver;
    Toolbar toolbar;
    SearchView searchView;
    ImageButton search_button;
    DownloadManager.Request request;
    /**
     * Holds the id returned by the latest DownloadManager enqueue; because it is static, every
     * instance of the activity shares it, and each new download replaces it.
     */
    static Long id;
    private AdView banner;
    private InterstitialAd interstitial;
    AdRequest req_banner , req_interstitial;
    /**
     * Set to false while NetworkChangeReceiver reports no connection; the offline notice's OK
     * button reads it when pressed.
     */
    boolean connect = true;
    /**
     * Start page, and also the last address produced by the search box; onQueryTextSubmit loads it
     * after each submit.
     */
    String user_url ="https://mbasic.facebook.com";




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Starts the Mobile Ads SDK; the completion callback is empty, so the ad loads below are
        // issued without waiting for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        // banner Ad Setup
        banner = findViewById(R.id.adView);
        req_banner = new AdRequest.Builder().build();
        banner.loadAd(req_banner);
        banner.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // On failure a new request is built and loaded at once, so a banner that keeps
                // failing keeps retrying.
                banner.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // When the user comes back from a clicked banner, the saved request is loaded
                // again so a fresh ad appears.
                banner.loadAd(req_banner);
            }
        });

   // interstitial ad setup
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        req_interstitial = new AdRequest.Builder().build();
        interstitial.loadAd(req_interstitial);
        interstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // Loading again as soon as an ad opens lets the next interstitial be ready before
                // showInterstitial is next called.
                interstitial.loadAd(req_interstitial);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                interstitial.loadAd(req_interstitial);
            }
        });

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        search_button = findViewById(R.id.search_button);
        webView = findViewById(R.id.webview);
        textView = findViewById(R.id.text);
        progressBar = findViewById(R.id.progressBar);
        dialog = new AlertDialog.Builder(this);
        disconnectedDialog = new AlertDialog.Builder(this);
        WebSettings ws = webView.getSettings();
        // JavaScript is turned on for the loaded site; webChromeclient drives the progress bar,
        // and MyWebViewClient decides which links stay inside the WebView.
        ws.setJavaScriptEnabled(true);
        ws.supportZoom();
        webView.setWebChromeClient(new webChromeclient());
        webView.setWebViewClient(new MyWebViewClient());
        webView.loadUrl(user_url);


        if (!connect){
            disconnected();
        }

        broadcastReceiver = new MyBroadcastReceiver();

        // From API 23 the storage permission is granted at runtime, so it is requested up front;
        // startDownloading uses the same request code 1.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {

            int ck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (ck == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }

        }


        // Connectivity broadcasts reach onConnectionChange through the callback set on
        // NetworkChangeReceiver; this registration lasts until onDestroy.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkChangeReceiver = new NetworkChangeReceiver();
        registerReceiver(networkChangeReceiver, intentFilter);
        networkChangeReceiver.setConnectionChangeCallback(this);


        // Responses the WebView cannot display are passed to startDownloading with only their URL;
        // the user agent, disposition, mimetype and length are ignored.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, final String contentDisposition, String mimetype, long contentLength) {

                        startDownloading(url);

            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        // The notification-click receiver is registered only while the activity is resumed and is
        // unregistered in onPause, so each register call has a matching unregister.
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        registerReceiver(broadcastReceiver, filter);
        // Requests a new banner on resume when the ad view is not on screen.
        if (!banner.isShown()){
            banner.loadAd(req_banner);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(networkChangeReceiver);
    }



    @Override
    public void onConnectionChange(boolean isConnected) {
        // On reconnect the banner and the current page are reloaded and the page is shown again,
        // undoing what disconnected() hid.
        if (isConnected){
            banner.loadAd(req_banner);
            webView.loadUrl(webView.getUrl());
            connect = true;
            webView.setVisibility(View.VISIBLE);
        }
        else {
            connect = false;
            disconnected();
        }

    }

    /**
     * Hides the page and shows the offline notice; pressing OK shows a toast only if connect is
     * still false at that moment.
     */
    private void disconnected(){
        webView.setVisibility(View.INVISIBLE);
        disconnectedDialog.setTitle(R.string.disconnected).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (!connect){
                    Toast.makeText(MainActivity.this, R.string.disconnected, LENGTH_LONG).show();
                }
            }
        });

        disconnectedDialog.show();
        disconnectedDialog.setCancelable(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        MenuItem item = menu.findItem(R.id.Search);
        // The search item's action view is the SearchView; the unlimited max width lets it fill
        // the toolbar when expanded.
        searchView = (SearchView)item.getActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                String netUrl = searchView.getQuery().toString();


                        // Only queries containing "facebook" are accepted; any other query gets an
                        // error toast.
                        if (!netUrl.contains("facebook")){
                            Toast.makeText(MainActivity.this, R.string.link_error, LENGTH_LONG).show();
                        }
                        else{
                        if (!netUrl.contains("http://") && !netUrl.contains("https://"))
                        {

                            searchView.setQuery("https://"+searchView.getQuery().toString(),true);
                        } else {



                                if (netUrl.contains("www.facebook.com")) {

                                    user_url = netUrl.replaceFirst("www", "mbasic");
                                }
                                 else if (netUrl.contains("m.facebook.com")){
                                    user_url = netUrl.replaceFirst("m\\.", "mbasic.");
                                }
                                else if (netUrl.contains("https://facebook.com")){

                                    user_url = netUrl.replaceFirst("facebook","mbasic.facebook");
                                }

                                else {
                                user_url = netUrl.trim();
                            }

                        }
                    }
                        // Runs on every path, so a rejected query reloads the previous user_url.
                        // For a query without a scheme, the nested submit has already set
                        // user_url, so this loads that same rewritten address.
                        webView.loadUrl(user_url);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {

                return false;
            }
        });


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.Downloads:
                // ACTION_VIEW_DOWNLOADS opens the system downloads list; if no activity handles
                // it, the exception message is shown as a toast.
                try {
                    Intent downloads = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                    startActivity(downloads);

                }
                catch (Exception e){
                    Toast.makeText(this, e.getMessage(), LENGTH_LONG).show();
                }
                break;
            case R.id.Refresh:
                // Resets the bar so the reload shows progress from zero.
                progressBar.setProgress(0);
                try {
                    webView.loadUrl(webView.getUrl());
                } catch (Exception e) {
                    Toast.makeText(this, e.getMessage(), LENGTH_LONG).show();
                }
                break;

            case R.id.share:

                String sub = getResources().getString(R.string.share_info);
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setType("text/plain");
                // Shares the localized share text followed by the app's store link, as plain text.
                share.putExtra(Intent.EXTRA_TEXT, sub + " https://play.google.com/store/apps/details?id=com.vallato.videoDownloader");
                startActivity(share);
                break;


        }
        // Handled items still fall through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }


    private class webChromeclient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Each progress update shows the bar; onPageFinished hides it and resets it to zero.
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(newProgress);

        }
    }




    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Addresses on the allowed hosts load inside the WebView, because returning false lets
            // it proceed. Any other address is sent to an external app through ACTION_VIEW and
            // kept out of the WebView by returning true.
            if (compare(url)) {
                return false;

            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, e.getMessage(), LENGTH_LONG).show();
                }
                return true;
            }

        }

        @Override
        public void onPageFinished(WebView view, String url) {

            progressBar.setVisibility(View.INVISIBLE);
            progressBar.setProgress(0);
            // When the finished page is a fbcdn.net address, such as a media file opened directly,
            // the download prompt is raised for it.
            if (view.getUrl().contains("fbcdn.net")){

                    startDownloading(view.getUrl());


            }
        }

    }
    private void startDownloading(final String url){
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){

            int ck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (ck == PackageManager.PERMISSION_GRANTED){
                // The prompt is built in the overridden start() after super.start(), so it runs on
                // the thread that calls start(), which is the caller of startDownloading. The new
                // thread's own run() does nothing.
                Thread thread = new Thread(){

                    @Override
                    public synchronized void start() {
                        super.start();



                        dialog.setTitle(R.string.Download_video).setMessage(R.string.Do_you_wanna_downlaod).setPositiveButton(R.string.Download, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {


                                        request = new DownloadManager.Request(Uri.parse(url));
                                        // The notification stays visible while the file downloads
                                        // and after it completes.
                                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                        request.allowScanningByMediaScanner();
                                        // The file is saved as MP4 whatever type the server sends.
                                        request.setMimeType("video/mp4");
                                        // Each file is named from the current milliseconds in the
                                        // public Downloads folder; at 12345 ms the name would be
                                        // "Video12345.mp4".
                                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Video" + System.currentTimeMillis() + ".mp4");
                                        dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                                        // enqueue returns at once with the download's id, and the
                                        // transfer continues in the system service.
                                        id = dm.enqueue(request);
                                        Toast.makeText(MainActivity.this, R.string.Downloading, LENGTH_LONG).show();
                                        // Both buttons end with showInterstitial, which shows an
                                        // ad only if one has finished loading.
                                        showInterstitial();

                            }
                        }).setNegativeButton(R.string.quite, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                dialogInterface.cancel();
                                showInterstitial();

                            }
                        });
                        dialog.show();
                        dialog.setCancelable(false);


                    }
                };
                thread.start();

            }
            else {
                // Without the permission no prompt is shown; the permission is requested and this
                // link is not queued.
                ActivityCompat.requestPermissions(MainActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
            }
        }
        else {
            // Same prompt as above, with no runtime permission check on these API levels.
            Thread thread = new Thread() {

                @Override
                public synchronized void start() {
                    super.start();


                    dialog.setTitle(R.string.Download_video).setMessage(R.string.Do_you_wanna_downlaod).setPositiveButton(R.string.Download, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            request = new DownloadManager.Request(Uri.parse(url));
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            request.allowScanningByMediaScanner();
                            request.setMimeType("video/mp4");
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Video" + System.currentTimeMillis() + ".mp4");
                            dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                            id = dm.enqueue(request);

                            Toast.makeText(MainActivity.this, R.string.Downloading, LENGTH_LONG).show();
                            showInterstitial();
                        }

                    }).setNegativeButton(R.string.quite, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            dialogInterface.cancel();
                            showInterstitial();

                        }
                    });

                    dialog.show();
                    dialog.setCancelable(false);

                }
            };
            thread.start();


        }

    }


    private boolean compare(String url) {
        // Host must contain "facebook.com" or "fbcdn.net"; an address with no host never matches.
        return (Objects.toString(Uri.parse(url).getHost(), "").contains("facebook.com") || Objects.toString(Uri.parse(url).getHost(), "").contains("fbcdn.net"));
    }
    /**
     * Does nothing when no interstitial is loaded, so callers need not check first.
     */
    private void showInterstitial(){
        if (interstitial.isLoaded()){
        interstitial.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first; the exit prompt appears only when there is
        // no page to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        if ((keyCode == KeyEvent.KEYCODE_BACK) && !webView.canGoBack()) {

            // setMessage(null) clears any message the download prompt left on the shared builder.
            dialog.setTitle(R.string.exit).setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                    // After finish(), the whole process is ended as well.
                    System.exit(0);

                }
            }).setNegativeButton(R.string.quite, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                   showInterstitial();

                }
            }).setMessage(null);

            dialog.setCancelable(false);
            dialog.show();
            // Returning true consumes the back press, so the default handler does not close the
            // activity.
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

}
