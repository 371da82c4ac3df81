/*
 * Starts the Website751165 activity through Robolectric and drives its WebView through the
 * WebViewClient the page installed. The tests check the title and start URL, the routing of link
 * schemes to other apps or to the app's own pages, toasts when no app takes a link, the blank page
 * and retry dialog after a failed main load, the refresh item's progress view, back-key handling
 * through WebView history, and handing downloads to another app. startPage gives each test a fresh
 * activity and its client.
 */
package com.mivorio.dev842139.app994095;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The website page as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class WebsitePageTest {
    private Website751165 page;
    private WebViewClient client;

    @Before
    public void startPage() {
        page = Robolectric.buildActivity(Website751165.class).setup().get();
        // Taken from the shadow so tests can call the client's callbacks directly, as the WebView
        // would.
        client = shadowOf(page.webView).getWebViewClient();
    }

    @Test
    public void opensWithTitleAndUrlOrNavigationPage() {
        assertEquals("Website", page.getTitle().toString());
        // With no extra the default site loads; with a NAVIGATION_PAGE extra the page loads that
        // path from its own folder in the app assets instead.
        assertEquals("https://example.com/", shadowOf(page.webView).getLastLoadedUrl());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Website751165.class)
                .putExtra("com.mivorio.dev842139.app994095.NAVIGATION_PAGE", "/about.html");
        Website751165 navigated = Robolectric.buildActivity(Website751165.class, intent).setup().get();
        assertEquals("file:///android_asset/Website751165/about.html", shadowOf(navigated.webView).getLastLoadedUrl());
    }

    @Test
    public void routesLinksToOtherAppsAndPages() {
        String[][] links = {
                {"tel:5551234", Intent.ACTION_DIAL}, {"smsto:5551234", Intent.ACTION_SENDTO},
                {"mailto:a@example.com", Intent.ACTION_VIEW}, {"geo:0,0?q=x", Intent.ACTION_VIEW},
                {"market://details?id=x", Intent.ACTION_VIEW}, {"vnd.youtube:abc", Intent.ACTION_VIEW}};
        // Each link must be consumed and passed on as an intent with the same data; dialing uses
        // ACTION_DIAL, SMS uses ACTION_SENDTO and the rest use ACTION_VIEW.
        for (String[] link : links) {
            assertTrue(link[0], client.shouldOverrideUrlLoading(page.webView, link[0]));
            Intent sent = shadowOf(page).getNextStartedActivity();
            assertEquals(link[1], sent.getAction());
            assertEquals(link[0], sent.getData().toString());
        }

        // The app's own scheme names a page class and a path; the path goes to that activity as
        // the NAVIGATION_PAGE extra.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "mivorio://Facebook68927/help.html"));
        Intent own = shadowOf(page).getNextStartedActivity();
        assertEquals(Facebook68927.class.getName(), own.getComponent().getClassName());
        assertEquals("/help.html", own.getStringExtra("com.mivorio.dev842139.app994095.NAVIGATION_PAGE"));

        // An unknown page name is still consumed, but only a toast results.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "mivorio://NoSuchPage"));
        assertEquals("Unable to open mivorio://NoSuchPage", ShadowToast.getTextOfLatestToast());

        // An ordinary web link returns false, so the WebView loads it itself and no activity
        // starts.
        assertFalse(client.shouldOverrideUrlLoading(page.webView, "https://example.com/next"));
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void showsToastWhenNoAppTakesTheLink() {
        // With checkActivities on, starting an intent no activity resolves throws, and the page
        // answers with a toast chosen by link kind.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "tel:5551234"));
        assertEquals(page.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "geo:0,0"));
        assertEquals(page.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedLoadShowsBlankPageAndRetryDialog() {
        client.onPageStarted(page.webView, "https://example.com/", null);
        // An error for a URL other than the page that started shows no dialog.
        client.onReceivedError(page.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.com/sub.css");
        assertNull(ShadowDialog.getLatestDialog());

        // An error on the started page loads about:blank and shows the dialog; its positive button
        // reloads the failed URL once the looper runs the click.
        client.onReceivedError(page.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.com/");
        assertEquals("about:blank", shadowOf(page.webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.com/", shadowOf(page.webView).getLastLoadedUrl());

        // A second failure gives a new dialog, and its negative button closes it.
        client.onReceivedError(page.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.com/");
        Dialog second = ShadowDialog.getLatestDialog();
        ((AlertDialog) second).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isShowing());
    }

    @Test
    public void refreshReloadsCurrentPageWithProgressAndBackWalksHistory() {
        client.onPageStarted(page.webView, "https://example.com/a", null);
        // The refresh item's action view is expanded while a page loads and collapsed when it
        // finishes.
        assertTrue(page.refreshItem.isActionViewExpanded());
        client.onPageFinished(page.webView, "https://example.com/a");
        assertFalse(page.refreshItem.isActionViewExpanded());

        // Refresh reloads the page the client last reported, not the blank page loaded afterwards.
        page.webView.loadUrl("about:blank");
        assertTrue(shadowOf(page).clickMenuItem(R.id.refresh));
        assertEquals("https://example.com/a", shadowOf(page.webView).getLastLoadedUrl());

        shadowOf(page.webView).pushEntryToHistory("https://example.com/a");
        shadowOf(page.webView).pushEntryToHistory("https://example.com/b");
        // With history to go back to, the back key calls goBack once and the activity stays open.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        assertFalse(page.isFinishing());

        page.webView.clearHistory();
        // With history cleared, the back key falls to default handling: goBack is not called again
        // and the activity finishes.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        assertTrue(page.isFinishing());
    }

    @Test
    public void handsDownloadToAnotherApp() {
        // The download listener turns the URL and MIME type into an ACTION_VIEW intent carrying
        // both.
        shadowOf(page.webView).getDownloadListener().onDownloadStart("https://example.com/song.mp3", "agent", "", "audio/mpeg", 10);
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Uri.parse("https://example.com/song.mp3"), sent.getData());
        assertEquals("audio/mpeg", sent.getType());
    }
}
