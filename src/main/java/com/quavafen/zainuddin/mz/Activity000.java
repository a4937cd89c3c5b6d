/*
 * Lists one row per entry of activity_000_sections, labelled by SessionCounter.getSessionLabel for
 * that position, and starts the activity whose class name is the tapped entry. Up is offered only
 * when some class in activity_000_classes exists and is not this class; the shared parentChecker
 * works this out once per class.
 */
package com.quavafen.zainuddin.mz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The parent screen "000": lists the sections by their titles and opens the one tapped.
 */
public class Activity000 extends AndromoActivity {

    /**
     * Static, so its cached answers outlive each instance of this screen; they are keyed by class
     * name and navigation style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        final String[] sections = getResources().getStringArray(R.array.activity_000_sections);
        String[] titles = new String[sections.length];
        // titles has the same length and order as sections, so row i of the list opens
        // sections[i].
        for (int i = 0; i < sections.length; i++) {
            titles[i] = SessionCounter.getSessionLabel(this, i);
        }
        ListView list = (ListView) findViewById(R.id.sections);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // sections is final so the listener can read it, and position indexes it directly
                // because the adapter holds the titles in the same order.
                startActivity(new Intent().setClassName(Activity000.this, sections[position]));
            }
        });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // "material" is the only style for which ParentChecker can answer true.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
