/*
 * Robolectric tests that drive MainActivity through its real setup and check what it does from the
 * outside: the start page, how typed links are rewritten, which links stay in the WebView, the
 * download dialog and DownloadManager request, permission prompts, menu actions, loss of
 * connectivity and the back key. Every test builds a fresh activity with start, which can grant
 * storage permission first and then drains the main looper. Assertions then read recorded shadow
 * state such as the last loaded URL, the latest dialog or toast, started intents and queued
 * downloads.
 */
package com.vallato.videoDownloader;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Permissions granted on this application before setup decide whether the activity asks for
     * storage at startup, as the first test and the denial test show.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Permission has to be granted before buildActivity, because setup already checks it. Idling
     * the main looper afterwards runs work that setup posted, before any assertion.
     */
    private MainActivity start(boolean storageGranted) {
        if (storageGranted) {
            shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The shadow WebView fetches nothing and only records the URL the activity last asked it to
     * load.
     */
    private String loaded(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /**
     * This is the newest dialog in the process, or null if none was shown, since Robolectric
     * resets this state between tests. The cast lets tests click its buttons.
     */
    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Fires the toolbar menu item with this id directly, without opening any menu on screen.
     */
    private void select(MainActivity activity, int itemId) {
        activity.toolbar.getMenu().performIdentifierAction(itemId, 0);
    }

    @Test
    public void startOpensMobileFacebookAndRegistersReceivers() {
        // Storage is left ungranted so that the permission request at startup can be checked.
        // Setting a title through the support action bar and reading it from toolbar shows that
        // the toolbar was installed as the action bar.
        MainActivity activity = start(false);

        activity.getSupportActionBar().setTitle("title");
        assertEquals("title", activity.toolbar.getTitle());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        assertEquals("https://mbasic.facebook.com", loaded(activity));
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Looking receivers up by intent action shows that both receivers were registered with the
        // application for these actions.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).get(0) instanceof NetworkChangeReceiver);
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)).get(0) instanceof MyBroadcastReceiver);
    }

    @Test
    public void typedFacebookLinksLoadOnMbasic() {
        MainActivity activity = start(true);
        // Each pair holds the typed text and the URL expected to load. The www, m and bare
        // facebook.com hosts all map to mbasic, a missing scheme gains https, and a trailing space
        // is trimmed.
        String[][] typedAndLoaded = {
                {"https://www.facebook.com/x", "https://mbasic.facebook.com/x"},
                {"https://m.facebook.com/x", "https://mbasic.facebook.com/x"},
                {"https://facebook.com/x", "https://mbasic.facebook.com/x"},
                {"facebook.com/y", "https://mbasic.facebook.com/y"},
                {"https://mbasic.facebook.com/z ", "https://mbasic.facebook.com/z"},
        };
        for (String[] link : typedAndLoaded) {
            // Passing true submits the query, as pressing search would, so the activity's submit
            // handling runs.
            activity.searchView.setQuery(link[0], true);
            // The typed text is the assertion message, so a failure names the input.
            assertEquals(link[0], link[1], loaded(activity));
        }
    }

    @Test
    public void typedTextWithoutFacebookShowsLinkError() {
        MainActivity activity = start(true);
        activity.searchView.setQuery("https://example.com/x", true);

        assertEquals(app.getString(R.string.link_error), ShadowToast.getTextOfLatestToast());
        // Rejected text only raises the toast, so the start page is still the last load.
        assertEquals("https://mbasic.facebook.com", loaded(activity));
    }

    @Test
    public void facebookLinksStayAndOthersOpenInAnotherApp() {
        MainActivity activity = start(true);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();

        // A result of false means the WebView keeps the load. Both the facebook and the fbcdn
        // hosts stay, and no intent is started for them.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://mbasic.facebook.com/a"));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://video.fbcdn.net/v.mp4"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A result of true means the activity handed the URL to another app with a plain
        // ACTION_VIEW intent that carries the same URL.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://example.com/"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/", view.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "mailto:a@example.com"));
        assertEquals("mailto:a@example.com", shadowOf(activity).getNextStartedActivity().getDataString());
        // With checkActivities(true), startActivity throws when no activity matches an intent. The
        // intent: URL must still return true under that check.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "intent:#Intent;end"));
    }

    @Test
    public void offeredDownloadIsAskedForAndEnqueued() {
        MainActivity activity = start(true);
        shadowOf(activity.webView).pushEntryToHistory("https://mbasic.facebook.com/x");
        // This simulates the WebView offering a file. The dialog can only appear because storage
        // was granted in start(true).
        shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart("https://video.fbcdn.net/v.mp4", "agent", "", "video/mp4", 100);

        AlertDialog dialog = latestDialog();
        assertEquals("Download video", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click handler may post work, so the looper is drained before the download queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // MainActivity.id is used as the DownloadManager id of the request the click enqueued.
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(MainActivity.id));
        assertEquals("https://video.fbcdn.net/v.mp4", request.getUri().toString());
        assertEquals("video/mp4", request.getMimeType());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        // The file goes to Download as Video, then digits, then .mp4. The actual path is the
        // failure message.
        assertTrue(request.getDestination().getPath(), request.getDestination().getPath().matches(".*/Download/Video\\d+\\.mp4"));
        assertEquals(app.getString(R.string.Downloading), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void finishedFbcdnPageAsksAndNegativeButtonEnqueuesNothing() {
        MainActivity activity = start(true);
        activity.webView.loadUrl("https://video.fbcdn.net/p.mp4");
        // onPageFinished is called by hand because the shadow WebView loads nothing. A finished
        // fbcdn page is enough to raise the same download dialog.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "https://video.fbcdn.net/p.mp4");

        AlertDialog dialog = latestDialog();
        assertEquals("Download video", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void downloadWithoutStoragePermissionAsksForIt() {
        MainActivity activity = start(true);
        // Denied only after start, so no startup request was made (checked as null next). Any
        // request seen later can therefore come only from the download.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart("https://video.fbcdn.net/v.mp4", "agent", "", "video/mp4", 100);

        // Without permission the activity requests it instead of showing the download dialog.
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void menuOpensDownloadsRefreshesAndShares() {
        MainActivity activity = start(true);

        select(activity, R.id.Downloads);
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());

        // Progress is set first so that the refresh can be seen resetting it to 0.
        activity.progressBar.setProgress(50);
        shadowOf(activity.webView).pushEntryToHistory("https://mbasic.facebook.com/p");
        select(activity, R.id.Refresh);
        assertEquals(0, activity.progressBar.getProgress());
        assertEquals("https://mbasic.facebook.com/p", loaded(activity));

        select(activity, R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The expected text is the share_info string, a space, then the store link.
        assertEquals(app.getString(R.string.share_info) + " https://play.google.com/store/apps/details?id=com.vallato.videoDownloader",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void lostConnectionHidesPageAndBackReloadsIt() {
        MainActivity activity = start(true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that connectivity can be restored later in the test.
        NetworkInfo online = cm.getActiveNetworkInfo();

        // A null active network is what NetworkChangeReceiver reports as disconnected. The
        // broadcast reaches it through the real registration.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.disconnected), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.disconnected), ShadowToast.getTextOfLatestToast());

        // Coming back online reloads the current history entry and makes the WebView visible
        // again.
        shadowOf(activity.webView).pushEntryToHistory("https://mbasic.facebook.com/p");
        shadowOf(cm).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://mbasic.facebook.com/p", loaded(activity));
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
    }

    @Test
    public void backGoesBackInHistoryElseAsksToExit() {
        MainActivity activity = start(true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(activity.webView).pushEntryToHistory("https://mbasic.facebook.com/p");
        shadowOf(activity.webView).pushEntryToHistory("https://mbasic.facebook.com/q");

        // While there is history, the back key calls goBack once and shows no dialog.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // setCanGoBack(false) forces the exit path. Both key down and key up are dispatched, and
        // the activity must still be running with the exit dialog shown.
        shadowOf(activity.webView).setCanGoBack(false);
        activity.dispatchKeyEvent(back);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.exit), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button leaves the activity open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void downloadNotificationClickOpensDownloads() {
        MainActivity activity = start(true);
        Intent clicked = new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED);

        // The receiver is called with the activity as its context, so the intent it starts is
        // recorded on the activity's shadow.
        shadowOf(app).getReceiversForIntent(clicked).get(0).onReceive(activity, clicked);

        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void progressBarFollowsLoadAndHidesWhenPageFinishes() {
        MainActivity activity = start(true);

        // Progress updates from the chrome client show the bar and copy the percentage.
        // onPageFinished then hides the bar and resets it to 0.
        shadowOf(activity.webView).getWebChromeClient().onProgressChanged(activity.webView, 40);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals(40, activity.progressBar.getProgress());

        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "https://mbasic.facebook.com");
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
        assertEquals(0, activity.progressBar.getProgress());
    }
}
