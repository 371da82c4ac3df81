/*
 * Opens the social page activity and checks how its web view client routes links, what happens
 * after the renderer dies, and that its saved state includes the view hierarchy. Robolectric's
 * shadow web view records the loaded URL and the installed client, so the client's callbacks are
 * called directly.
 */
package com.mivorio.dev842139.app994095;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The social page, whose link and crash handling are its own copies of the website page's. */
@RunWith(RobolectricTestRunner.class)
public class FacebookPageTest {

    @Test
    public void opensAndRoutesLinks() {
        Facebook68927 page = Robolectric.buildActivity(Facebook68927.class).setup().get();
        assertEquals("Facebook", page.getTitle().toString());
        assertEquals("https://m.facebook.com/", shadowOf(page.webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // A tel: link is handled by the page, which starts a dial activity. A link with the app's
        // own scheme starts the activity named by its host, and a plain web link returns false so
        // the web view loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "tel:5551234"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(page).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "mivorio://Website751165"));
        assertEquals(Website751165.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertFalse(client.shouldOverrideUrlLoading(page.webView, "https://m.facebook.com/next"));
    }

    @Test
    public void backAfterRendererCrashLeavesThePage() {
        Facebook68927 page = Robolectric.buildActivity(Facebook68927.class).setup().get();
        // After a renderer crash the client reports the crash as handled and the page drops its
        // web view, so back can no longer step through web history.
        assertTrue(shadowOf(page.webView).getWebViewClient().onRenderProcessGone(page.webView, null));
        assertNull(page.webView);
        // Both key-down and key-up are sent because an activity acts on back only at key-up.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
    }

    @Test
    public void savedStateKeepsTheViewHierarchy() {
        Bundle saved = new Bundle();
        Robolectric.buildActivity(Facebook68927.class).setup().saveInstanceState(saved);
        assertTrue(saved.containsKey("android:viewHierarchyState"));
    }
}
