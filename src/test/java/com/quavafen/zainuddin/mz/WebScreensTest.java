package com.quavafen.zainuddin.mz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    /**
     * Settles after the click so the section's screen is on top before its web view is looked up.
     */
    private static WebView open(AppHost host, int row) {
        ListView list = host.top().findViewById(R.id.sections);
        shadowOf(list).performItemClick(row);
        AppHost.settle();
        return host.top().findViewById(R.id.webView1);
    }

    private static void showsPagesAndDials(int row, String section) {
        AppHost host = AppHost.launch();
        WebView start = open(host, row);
        assertEquals("file:///android_asset/" + section + "/index.html", shadowOf(start).getLastLoadedUrl());

        // The second page is an in-app link: its screen opens again on that page.
        assertTrue(AppHost.followLink(start, "andromo://" + section + "/more.html"));
        // The view is fetched again from the new top screen, because the in-app link opened a
        // fresh one.
        WebView second = host.top().findViewById(R.id.webView1);
        assertEquals("file:///android_asset/" + section + "/more.html", shadowOf(second).getLastLoadedUrl());

        // http stays in the view.
        assertFalse(AppHost.followLink(second, "http://www.example.com/"));
        assertEquals("http://www.example.com/", shadowOf(second).getLastLoadedUrl());

        // followLink returns true when the app takes the link itself and false when the view loads
        // it, as the http case above shows.
        assertTrue(AppHost.followLink(second, "tel:+1-555-0100"));
        Intent dial = AppHost.handedOn.get(AppHost.handedOn.size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dashes are gone: tel:+1-555-0100 arrives as +15550100.
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());

        // With its renderer gone, Back is still handled.
        Activity page = host.top();
        // onRenderProcessGone must return true, meaning the client handled the crash, for the
        // screen to stay up.
        assertTrue(shadowOf(second).getWebViewClient().onRenderProcessGone(second, null));
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void html30648() {
        // Launcher row 0 is the Html30648 section and row 1 is Html42423.
        showsPagesAndDials(0, "Html30648");
    }

    @Test
    public void html42423() {
        showsPagesAndDials(1, "Html42423");
    }
}
