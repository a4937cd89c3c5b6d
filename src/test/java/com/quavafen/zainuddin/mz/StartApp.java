/*
 * Drives the app inside one Robolectric test. run() launches it and registers a media provider,
 * then takes each |-separated step: it performs the step's &-joined parts through perform(), lets
 * AppHost settle, and prints the result with describe(). perform() dispatches on the text before
 * the first colon; it finds views by resource name through id() and the screen's list by a
 * depth-first search in findList(). describe() and texts() read the top activity, any showing
 * dialog, the audio player, the default sounds, the latest toast and the intents handed to other
 * apps, clearing the toast and the intents once printed. The host field must be set by run()
 * before any other method is called.
 */
package com.quavafen.zainuddin.mz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (start.sh): starts the app from its launcher in Robolectric, performs the
 * actions named in the system property app.actions (separated by |), prints what the screen
 * shows after each, and saves a screenshot of the last screen to target/screenshot.png.
 * Actions:
 * open:TITLE (launcher row), screen:CLASS (an activity by name), tap:ROW (list row),
 * click:ID (a view), menu:ID (options menu item), context:ROW:GROUP (the context-menu item of a
 * list row with that group id), downloading:ROW (starts the download of a podcast row's episode
 * and holds it under way until the next action), seek:MS (drags the seek bar), link:URL (a link in the web view),
 * pref:KEY=VALUE (a list preference), allow (grants the permission the screen last asked for),
 * episode:ROW (the episode screen of section 36564, which has
 * no podcast screen, on its feed's episode ROW), hold:ID:ITEM (the context-menu item of a view),
 * up, back. Actions joined by & run one after the other before the app settles.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * The launched app; perform, describe and screenshot each take the current top activity from
     * it at the moment they run.
     */
    private AppHost host;
    /** The system's media store, where the ringtone service adds the sounds it sets. */
    private Audio55562Test.MediaStoreStandIn media;

    @Test
    public void run() throws IOException {
        host = AppHost.launch();
        // Registered under the "media" authority; describe looks up default-sound URIs in its
        // rows.
        media = Robolectric.setupContentProvider(Audio55562Test.MediaStoreStandIn.class, "media");
        describe("start");
        // With the property unset the loop sees one empty entry, so only the "start" state is
        // printed before the screenshot.
        String actions = System.getProperty("app.actions", "");
        // split takes a regular expression, so the bar is escaped; a bare | would split between
        // every character.
        for (String action : actions.split("\\|")) {
            if (action.trim().length() > 0) {
                // All &-joined parts act one after another before the single release, settle and
                // describe below, so only the state after the last part is printed.
                for (String part : action.split("&")) {
                    perform(part.trim());
                }
                // Release is skipped after a downloading step so the download it holds stays under
                // way while the next step runs.
                if (!action.trim().startsWith("downloading:")) {
                    AppHost.release();
                }
                AppHost.settle();
                describe(action.trim());
            }
        }
        // Only the last screen is captured, after every step has been described.
        screenshot("target/screenshot.png");
    }

    /**
     * Acts on whatever activity is on top when called. Unknown names, missing sections or context
     * items, and unknown resource names throw IllegalArgumentException, which fails the run.
     */
    private void perform(String action) {
        Activity top = host.top();
        // Everything before the first colon is the name and everything after it is the argument,
        // e.g. "context:3:12" gives name "context" and argument "3:12"; with no colon, as in
        // "back", the argument is empty.
        String name = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
        String arg = action.contains(":") ? action.substring(action.indexOf(':') + 1) : "";
        switch (name) {
            case "open":
                ListView sections = top.findViewById(R.id.sections);
                for (int i = 0; i < sections.getCount(); i++) {
                    // The launcher row is matched by equality of its adapter item with the title,
                    // and the first match is clicked.
                    if (arg.equals(sections.getItemAtPosition(i))) {
                        shadowOf(sections).performItemClick(i);
                        return;
                    }
                }
                throw new IllegalArgumentException("No section " + arg);
            case "screen":
                // The class name is taken relative to the package name, e.g.
                // "screen:PodcastPreferences" starts packageName + ".PodcastPreferences".
                top.startActivity(new Intent().setClassName(top, top.getPackageName() + "." + arg));
                return;
            case "tap":
                tapRow(top, Integer.parseInt(arg));
                return;
            case "click":
                top.findViewById(id(top, arg)).performClick();
                return;
            case "menu":
                shadowOf(top).clickMenuItem(id(top, arg));
                return;
            case "context":
                // The argument's two fields are the row index and the group id; a false result
                // means the row's menu had no item in that group.
                if (!AppHost.chooseContextItem(AppHost.row(top, Integer.parseInt(arg.split(":")[0])), Integer.parseInt(arg.split(":")[1]))) {
                    throw new IllegalArgumentException("No context-menu item " + arg);
                }
                return;
            case "downloading":
                // FileDownloader is held before the row's context item with group 12 is chosen.
                // The episode at the same adapter position then has its URL marked DOWNLOADING in
                // AudioCacheService.
                AppHost.hold(FileDownloader.class);
                AppHost.chooseContextItem(AppHost.row(top, Integer.parseInt(arg)), 12);
                AudioItem episode = (AudioItem) ((PlaylistAdapter) ((RecyclerView) top.findViewById(R.id.recycler))
                        .getAdapter()).getItem(Integer.parseInt(arg));
                AppHost.service(AudioCacheService.class).setStatus(episode.url, CacheItem.CacheState.DOWNLOADING);
                return;
            case "seek":
                SeekBar seekBar = top.findViewById(R.id.seekbar);
                // The listener is called directly with fromUser set to true, so the screen reacts
                // as if dragged; this call does not move the bar's own progress.
                shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, Integer.parseInt(arg), true);
                return;
            case "link":
                AppHost.followLink((WebView) top.findViewById(R.id.webView1), arg);
                return;
            case "pref":
                // Assumes the top screen is an AppCompatActivity hosting the preference fragment
                // in podcast_pref_content, as the settings screen does.
                PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((AppCompatActivity) top)
                        .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
                ListPreference preference = (ListPreference) fragment.findPreference(arg.split("=")[0]);
                preference.setValue(arg.split("=")[1]);
                return;
            case "allow": // Allow in the system's dialog for the permission the screen asked for
                // Grants the first permission of the screen's most recent permission request.
                AppHost.grantPermission(top, shadowOf(top).getLastRequestedPermission().requestedPermissions[0]);
                return;
            case "episode":
                // The playlist is handed over before the episode screen is started directly, and
                // the row index goes in as its TRACK_INDEX extra.
                Podcast36564EpisodeTest.handOverPlaylist(top);
                top.startActivity(new Intent(top, Podcast36564_Episode.class).putExtra("TRACK_INDEX", Integer.parseInt(arg)));
                return;
            case "hold":
                // The first field is a view's resource name and the second an item id in that
                // view's context menu.
                if (!AppHost.chooseContextItemById(top.findViewById(id(top, arg.split(":")[0])), Integer.parseInt(arg.split(":")[1]))) {
                    throw new IllegalArgumentException("No context-menu item " + arg);
                }
                return;
            case "up":
                // Clicking android.R.id.home is how the action bar's Up button reaches the
                // activity.
                shadowOf(top).clickMenuItem(android.R.id.home);
                return;
            case "back":
                host.back();
                return;
            default:
                throw new IllegalArgumentException("Unknown action " + action);
        }
    }

    /**
     * getIdentifier returns 0 for a name with no id resource, which is turned into an error here
     * so a typo doesn't become a search for id 0.
     */
    private static int id(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("No view or menu item " + name);
        }
        return id;
    }

    /**
     * A ListView row is clicked through its adapter position, while a RecyclerView row is clicked
     * through the row view AppHost finds, so that row must be laid out.
     */
    private static void tapRow(Activity activity, int row) {
        View list = findList(activity.getWindow().getDecorView());
        if (list instanceof ListView) {
            shadowOf((ListView) list).performItemClick(row);
        } else if (list instanceof RecyclerView) {
            AppHost.row(activity, row).performClick();
        } else {
            throw new IllegalArgumentException("This screen has no list");
        }
    }

    /**
     * Searches depth-first in child order and returns the first ListView or RecyclerView, or null
     * when the tree has none.
     */
    private static View findList(View view) {
        if (view instanceof ListView || view instanceof RecyclerView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Prints one block per step: screen class and title, list rows, visible texts, web page,
     * dialog, player, default sounds, toast and handed-on intents.
     */
    private void describe(String step) {
        Activity top = host.top();
        StringBuilder out = new StringBuilder();
        out.append("== after ").append(step).append('\n');
        out.append("screen: ").append(top.getClass().getSimpleName()).append(" \"").append(top.getTitle()).append("\"\n");
        View content = top.findViewById(android.R.id.content);
        View list = findList(content);
        if (list instanceof ListView) {
            ListView listView = (ListView) list;
            // Rows are printed through their adapter items' toString, so this shows the data and
            // not the row views.
            for (int i = 0; i < listView.getCount(); i++) {
                out.append("  row ").append(i).append(": ").append(listView.getItemAtPosition(i)).append('\n');
            }
        }
        // The ListView is skipped here because its rows were just printed; a RecyclerView is left
        // in, and texts prints its rows instead.
        texts(content, list instanceof ListView ? list : null, out);
        WebView web = top.findViewById(R.id.webView1);
        if (web != null) {
            out.append("page: ").append(shadowOf(web).getLastLoadedUrl()).append('\n');
        }
        // Only the latest dialog is looked at, and only while it shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:");
            texts(dialog.getWindow().getDecorView(), null, out);
            if (dialog instanceof AlertDialog) {
                // Only the positive and negative buttons are listed, and only when they exist and
                // are visible.
                for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                    if (((AlertDialog) dialog).getButton(button) != null
                            && ((AlertDialog) dialog).getButton(button).getVisibility() == View.VISIBLE) {
                        out.append("  [").append(((AlertDialog) dialog).getButton(button).getText()).append("]\n");
                    }
                }
            }
        }
        // The player line is printed only when AppHost finds an AudioService.
        AudioService player = AppHost.service(AudioService.class);
        if (player != null) {
            out.append("player: ").append(player.getPlaybackState()).append(' ').append(player.getNowPlayingText())
                    .append(" at ").append(TimeFormatter.format(player.getPosition())).append('\n');
        }
        // kinds and types are parallel arrays: kinds[i] labels the default of types[i].
        String[] kinds = {"ringtone", "notification sound", "alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(top, types[i]);
            if (sound != null) {
                // The URI's last segment is a 1-based row number, so segment 3 reads rows.get(2)
                // and prints that row's title.
                out.append(kinds[i]).append(": ").append(media.rows.get(Integer.parseInt(sound.getLastPathSegment()) - 1)
                        .getAsString(MediaStore.MediaColumns.TITLE)).append('\n');
            }
        }
        // The toast is reset once printed so the next step doesn't report it again.
        if (ShadowToast.getLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
            ShadowToast.reset();
        }
        // Each handed-on intent prints its action and either its data URI or, when there is none,
        // its EXTRA_TEXT; the list is cleared afterwards so each intent is printed once.
        for (Intent intent : AppHost.handedOn) {
            out.append("handed to another app: ").append(intent.getAction()).append(' ')
                    .append(intent.getData() != null ? intent.getData() : intent.getStringExtra(Intent.EXTRA_TEXT)).append('\n');
        }
        AppHost.handedOn.clear();
        System.out.print(out);
    }

    /** Appends the visible texts under view, leaving out the rows of the list already printed. */
    private static void texts(View view, View skip, StringBuilder out) {
        // Reaching skip stops the walk into the already printed ListView; an INVISIBLE or GONE
        // view hides its whole subtree.
        if (view == null || view == skip || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append("  text: ").append(text).append('\n');
            }
        }
        // Each attached RecyclerView child becomes one line: its texts "  text: A\n  text: B\n"
        // turn into "  row 0:  text: A | B ". The method returns here so the children aren't
        // walked a second time.
        if (view instanceof RecyclerView) {
            RecyclerView recycler = (RecyclerView) view;
            for (int i = 0; i < recycler.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(recycler.getChildAt(i), null, row);
                out.append("  row ").append(i).append(":").append(row.toString().replace("\n  text:", " |").replace('\n', ' ')).append('\n');
            }
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), skip, out);
            }
        }
    }

    /**
     * The decor view is drawn first and any showing dialog is painted over it, since the dialog
     * has its own window.
     */
    private void screenshot(String path) throws IOException {
        View root = host.top().getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so an unmeasured root still gets a 1×1
        // image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            Canvas canvas = new Canvas(bitmap);
            // Centres the dialog on the screen, e.g. a 1080-wide root and an 880-wide dialog shift
            // it 100 pixels right.
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // The stream closes even if compress fails; quality 100 is ignored by PNG, which is
        // lossless.
        try (FileOutputStream file = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("screenshot: " + path);
    }
}
