/*
 * Drives MainActivity's favorites screen under Robolectric, from launch intents through search,
 * sorting, row menus, removal and playback. start creates the activity and seeds favorites through
 * RealmRepository before start and resume, so the data is in place when the activity starts. It
 * then taps the start button to leave the splash. idle drains the main looper after each step, so
 * posted work and fragment changes finish before asserting. list lays out the RecyclerView at a
 * fixed size so its rows exist. rowMenu and ok act on the latest popup menu and dialog, so each
 * must follow the action that showed it.
 */
package jp.co.tellelio.android.media.play.slowmotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import jp.co.tellelio.android.media.play.slowmotion.realm.RealmRepository;
import jp.co.tellelio.android.media.play.slowmotion.realm.model.Favorite;

@RunWith(RobolectricTestRunner.class)
public class FavoriteScreenTest {

    /**
     * Two fixed content URIs serve as favorite keys; tests compare them with intent data and
     * repository lookups.
     */
    private static final Uri RUN = Uri.parse("content://media/video/1");
    private static final Uri JUMP = Uri.parse("content://media/video/2");

    private MainActivity activity;

    /** Starts the app with these favorites stored (title, tag, play count) and goes past the splash. */
    private void start(Intent intent, Object[]... favorites) {
        // Only create() runs here, so favorites are written with a live context but before the
        // activity starts.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        activity = controller.get();
        // Timestamps start at 1000 and rise by one per favorite, so the first favorite passed is
        // the oldest; the date-sort test relies on that. Plays are recorded with the next
        // timestamp.
        long time = 1000;
        for (Object[] f : favorites) {
            Uri uri = (Uri) f[0];
            RealmRepository.addFavorite(activity, uri, time++);
            RealmRepository.setFavoriteTitle(activity, uri, (String) f[1]);
            RealmRepository.setFavoriteTag(activity, uri, (String) f[2]);
            // f[3] is the play count; each call adds one play, so a value of 3 stores 3 plays.
            for (int i = 0; i < (Integer) f[3]; i++) {
                RealmRepository.incrementPlayCount(activity, uri, time);
            }
        }
        controller.start().resume().visible();
        // Tapping start leaves the splash, and idle lets the posted fragment change run.
        activity.findViewById(R.id.button_start).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.favorite_view);
        // Without a measure and layout pass (here 1080x1920) the RecyclerView has no child rows,
        // so names and firstRow would see an empty list.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        RecyclerView list = list();
        // Only attached child views are read, so names lists the rows laid out in the visible
        // area, in display order.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.item_name)).getText().toString());
        }
        return names;
    }

    private MenuItem menuItem(int id) {
        // Idles first so the toolbar menu is inflated or rebuilt before the lookup, for example
        // after a sort pick has changed an item's title.
        idle();
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(id);
    }

    private void pick(int id) {
        // Dispatches straight into the activity's options-panel handler instead of tapping the
        // toolbar.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(id));
        idle();
    }

    /** The first row, once its thumbnail has loaded: binding leaves a drawable without a bitmap. */
    private View firstRow() throws InterruptedException {
        View row = list().getChildAt(0);
        ImageView thumbnail = row.findViewById(R.id.imageView);
        // Waits up to 1000 rounds of 10 ms, about ten seconds, for the loader to set a bitmap,
        // running the looper each round. The cast assumes the row's drawable is a BitmapDrawable.
        // The row is returned even if the wait runs out.
        for (int i = 0; i < 1000 && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        return row;
    }

    /** Opens the row menu of the first row and picks an item. */
    private void rowMenu(int id) throws InterruptedException {
        firstRow().findViewById(R.id.item_menu).performClick();
        // The item click is delivered by calling the popup's own listener with the item found in
        // that popup's menu.
        ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        popup.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(id));
    }

    /**
     * Presses the positive button of the latest dialog, which must be an appcompat AlertDialog,
     * then idles so the changes it posts are applied.
     */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aVideoOpenedWithTheAppIsListedOnce() throws InterruptedException {
        // Opening a video with ACTION_VIEW adds it as a favorite. It shows first with the
        // placeholder image and an untitled name in grey italics.
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(RUN, "video/mp4");
        start(open);
        assertEquals("Favorites", activity.getSupportActionBar().getTitle());
        assertEquals(1, RealmRepository.getFavorites(activity).size());
        View row = firstRow();
        assertEquals(R.drawable.noimage, shadowOf(((ImageView) row.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
        TextView name = row.findViewById(R.id.item_name);
        assertEquals("No title", name.getText().toString());
        assertEquals(Color.GRAY, name.getCurrentTextColor());
        assertEquals(Typeface.ITALIC, name.getTypeface().getStyle());
        assertEquals(View.GONE, activity.findViewById(R.id.emptyFavoriteLayer).getVisibility());

        // Sharing the same URI with ACTION_SEND builds a fresh activity, and the count stays at
        // one, so a known URI is not added twice.
        Intent shared = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, RUN);
        start(shared);
        assertEquals(1, RealmRepository.getFavorites(activity).size());
    }

    @Test
    public void withoutFavoritesTheEmptyViewShows() {
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyFavoriteLayer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.favorite_view).getVisibility());
    }

    @Test
    public void searchMatchesTagOrTitleInAnyCaseAndClosingShowsAll() {
        start(new Intent(Intent.ACTION_MAIN), new Object[] {RUN, "Morning run", "sport", 0},
                new Object[] {JUMP, "Long jump", "Athletics", 0});
        // menuItem idles before the lookup, so the search view is the one in the inflated toolbar
        // menu.
        SearchView search = (SearchView) menuItem(R.id.action_search).getActionView();

        // "athletics" matches the tag "Athletics" regardless of case, and the query becomes the
        // action bar title.
        search.setQuery("athletics", true);
        idle();
        assertEquals(List.of("Long jump"), names());
        assertEquals("athletics", activity.getSupportActionBar().getTitle());

        // "RUN" matches the title "Morning run", so titles are searched as well as tags.
        search.setQuery("RUN", true);
        idle();
        assertEquals(List.of("Morning run"), names());

        // Expanding and then collapsing the search view clears the filter: both rows return and
        // the title goes back to "Favorites".
        search.setIconified(false);
        search.setIconified(true);
        idle();
        assertEquals(2, names().size());
        assertEquals("Favorites", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void eachSortPickFlipsTheOrderAndTheMenuTitle() {
        start(new Intent(Intent.ACTION_MAIN), new Object[] {RUN, "run", "", 3},
                new Object[] {JUMP, "jump", "", 5});
        // run is stored at time 1000 with 3 plays and jump at 1001 with 5, so newest-first and
        // most-played-first both put jump above run.
        assertEquals("By date (ascending)", menuItem(R.id.action_sort_by_date).getTitle().toString());

        // After a pick, the item's title names the order now in effect. The first date pick gives
        // newest first and "descending"; the second reverses both.
        pick(R.id.action_sort_by_date);
        assertEquals(List.of("jump", "run"), names());
        assertEquals("By date (descending)", menuItem(R.id.action_sort_by_date).getTitle().toString());
        pick(R.id.action_sort_by_date);
        assertEquals(List.of("run", "jump"), names());

        // The first count pick sorts by most plays (jump 5 before run 3), and a second pick flips
        // it to ascending.
        pick(R.id.action_sort_by_count);
        assertEquals(List.of("jump", "run"), names());
        pick(R.id.action_sort_by_count);
        assertEquals(List.of("run", "jump"), names());
        assertEquals("By play count (ascending)", menuItem(R.id.action_sort_by_count).getTitle().toString());
    }

    @Test
    public void theRowMenuEditsTitleAndTag() throws InterruptedException {
        // The title is null here, so the title editor opens with an empty field.
        start(new Intent(Intent.ACTION_MAIN), new Object[] {RUN, null, "old", 0});

        // the menu opened before the thumbnail is shown: the row's image is still cleared
        ((ImageView) firstRow().findViewById(R.id.imageView)).setImageBitmap(null);
        // Item 01 opens the title editor. Confirming stores the text in the repository, and the
        // row shows it.
        rowMenu(R.id.gird_item_menu_01);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("", ((EditText) dialog.findViewById(R.id.title)).getText().toString());
        ((EditText) dialog.findViewById(R.id.title)).setText("Finish line");
        ok();
        assertEquals("Finish line", RealmRepository.getFavoriteTitle(activity, RUN));
        assertEquals(List.of("Finish line"), names());

        // Item 02 edits the tag; its field is filled in with the stored "old".
        rowMenu(R.id.gird_item_menu_02);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("old", ((EditText) dialog.findViewById(R.id.tag)).getText().toString());
        ((EditText) dialog.findViewById(R.id.tag)).setText("race,100m、final");
        ok();
        // The tag is shown exactly as it was entered.
        TextView tag = list().getChildAt(0).findViewById(R.id.item_tag);
        assertEquals("race,100m、final", tag.getText().toString());
    }

    @Test
    public void removingAfterConfirmationDropsRowRecordAndThumbnail() throws Exception {
        start(new Intent(Intent.ACTION_MAIN), new Object[] {RUN, "run", "", 0});
        // The thumbnail is a file in the app's private files directory, and the record stores only
        // its file name.
        File thumbnail = activity.getFileStreamPath("thumb_run.png");
        try (FileOutputStream out = new FileOutputStream(thumbnail)) {
            out.write(new byte[] {1, 2, 3});
        }
        RealmRepository.setFavoriteThumbnailPath(activity, RUN, "thumb_run.png");

        // Item 03 asks for confirmation. After ok, the file, the record and the only row are all
        // gone, so the empty layer shows.
        rowMenu(R.id.gird_item_menu_03);
        ok();
        assertFalse(thumbnail.exists());
        assertFalse(RealmRepository.isFavorite(activity, RUN));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyFavoriteLayer).getVisibility());
    }

    @Test
    public void aRowTapCountsAPlayAndOpensTheVideo() {
        start(new Intent(Intent.ACTION_MAIN), new Object[] {RUN, "run", "", 4});
        // Tapping a row raises the play count by one (4 to 5) and starts an ACTION_VIEW intent for
        // the video's URI.
        list().getChildAt(0).performClick();

        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(RUN, play.getData());
        Favorite favorite = RealmRepository.getFavorites(activity).first();
        assertEquals(5, favorite.getPlayCount());
    }
}
