/*
 * Launches the app through AppHost and checks that the launcher's section list matches its
 * string-array resource. It then taps the second row to open the Html42423 page and sends the Up
 * (home) item, expecting Activity000 back on top.
 */
package com.quavafen.zainuddin.mz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsSectionsOpensOneAndUpReturns() {
        AppHost host = AppHost.launch();
        ListView list = host.top().findViewById(R.id.sections);
        assertEquals(host.top().getResources().getStringArray(R.array.activity_000_sections).length, list.getCount());
        // Row 1, not row 0, holds the page this test opens, so the click below uses the same
        // position.
        assertEquals("Page 42423", list.getItemAtPosition(1));

        shadowOf(list).performItemClick(1);
        AppHost.settle();
        Html42423 page = host.top(Html42423.class);
        assertEquals("Page 42423", page.getSupportActionBar().getTitle());

        page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        AppHost.settle();
        assertTrue(host.top() instanceof Activity000);
    }
}
