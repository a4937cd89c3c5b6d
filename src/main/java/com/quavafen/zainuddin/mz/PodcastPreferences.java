/*
 * Hosts the podcast settings screen: it puts the preference fragment into its layout, uses the
 * toolbar as an action bar with an up arrow that closes the screen, and tells AdLoader when it
 * stops. A static helper reads the default play mode from the app's default shared preferences.
 */
package com.quavafen.zainuddin.mz;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

  protected android.support.v7.widget.Toolbar toolbar;

  public PodcastPreferences() {
  }

  public static PlayerType getDefaultPlayMode(Context context) {
    // STREAM is the result whenever the key has not been set.
    PlayerType playMode = PlayerType.STREAM;

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

    if (preferences != null) {
      final String key = "DEFAULT_PLAY_MODE";

      // Reads the same "DEFAULT_PLAY_MODE" key the settings fragment's list preference edits;
      // valueOf throws if the stored text names no PlayerType.
      String enumValue = preferences.getString(key, PlayerType.STREAM.name());
      playMode = PlayerType.valueOf(enumValue);
    }

    return playMode;
  }

  /**
   * Called when the activity is first created.
  */
  @SuppressWarnings("WeakerAccess")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.podcast_preferences_layout);

    // Puts a new settings fragment into the content container each time the activity is created.
    getSupportFragmentManager().beginTransaction()
            .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();


    toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowCustomEnabled(false);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setTitle(R.string.options_menu_preferences);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // The up arrow closes this screen instead of navigating elsewhere.
        finish();
        break;
    }

    return super.onOptionsItemSelected(item);    }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Reports each stop of this activity to AdLoader.
    AdLoader.onActivityStop(this);
  }
}
