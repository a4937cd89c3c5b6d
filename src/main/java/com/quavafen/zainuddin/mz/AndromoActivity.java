package com.quavafen.zainuddin.mz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every screen: sets the screen's layout through setContentView(), sets up the toolbar and
 * its title, and offers Up to the parent screen named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No artwork swatch is taken: the toolbar keeps the theme's colours.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * Called after onCreate with the toolbar's background colour and its title colour; -1 means
     * the theme's own colour.
     */
    protected void onToolbarSwatchReady(int color, int titleColor) {
    }

    /**
     * Called when ads that could not load with the screen may load now.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detailMenu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdLoader.onActivityStop(this);
    }

    /**
     * Tells whether a screen has a parent it can go Up to: one of its parent classes exists and is
     * not the screen itself. Answers are kept per screen class.
     */
    public static class ParentChecker {
        private final Map<String, Boolean> answers = new HashMap<>();

        public ParentChecker() {
        }

        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            String key = activity.getClass().getName() + "/" + navigationStyle;
            Boolean answer = answers.get(key);
            if (answer == null) {
                answer = false;
                if ("material".equals(navigationStyle)) {
                    for (String className : activity.getParentClassNamesArray()) {
                        if (!className.equals(activity.getClass().getName()) && exists(className)) {
                            answer = true;
                        }
                    }
                }
                answers.put(key, answer);
            }
            return answer;
        }

        private static boolean exists(String className) {
            try {
                Class.forName(className);
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }
}
