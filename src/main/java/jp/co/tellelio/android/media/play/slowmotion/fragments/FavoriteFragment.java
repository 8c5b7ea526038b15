/*
 * Hosts the favorites list screen: it loads Favorite records from RealmRepository, hands them to a
 * FavoriteAdapter and acts as that adapter's ItemActionListener. Row taps go to the hosting
 * activity, which must implement ItemClickListener. Row menus open a popup that offers title
 * editing, tag editing or removal, and each of these runs through a dialog that calls back into
 * the adapter. The options menu adds a SearchView whose submitted word filters the adapter, plus
 * two sort entries whose direction alternates on each pick, stored as booleans in the default
 * SharedPreferences. When no favorites exist, the list is hidden and an animated empty layer is
 * shown instead.
 */
package jp.co.tellelio.android.media.play.slowmotion.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

import jp.co.tellelio.android.util.AnalyticsTracker;
import jp.co.tellelio.android.util.AppLog;
import jp.co.tellelio.android.util.ImageUtil;
import jp.co.tellelio.android.media.play.slowmotion.R;
import jp.co.tellelio.android.media.play.slowmotion.adapter.FavoriteAdapter;
import jp.co.tellelio.android.media.play.slowmotion.realm.RealmRepository;
import jp.co.tellelio.android.media.play.slowmotion.realm.model.Favorite;

public class FavoriteFragment extends Fragment
    implements FavoriteAdapter.ItemActionListener {

    /**
     * Set in onCreate, and used as the context for preferences, the adapter, popups and dialogs.
     */
    private Activity activity = null;
    private ItemClickListener listener = null;

    /**
     * Set in onAttach and used for the layout manager.
     */
    private Context context;
    private SharedPreferences preferences;
    private View rootView;

    /**
     * Preference keys. true means the next pick of that sort runs ascending. For example, starting
     * from the default false, the first pick sorts descending and stores true, and the second
     * sorts ascending and stores false.
     */
    private final String sortDateKey = "sort_order_date";
    private final String sortPlayCountKey = "sort_order_playcount";

    private SearchView searchView;
    /**
     * Last non-empty word that was submitted; it is put back into the SearchView whenever the
     * options menu is rebuilt.
     */
    private String searchWord = "";
    /**
     * Gives the anonymous listener classes a handle on the fragment's methods and resources.
     */
    private final FavoriteFragment self = this;

    private RecyclerView recyclerView = null;
    private FavoriteAdapter adapter = null;
    /**
     * Filled in onActivityCreated and handed to the adapter as its first list.
     */
    private ArrayList<Favorite> favoriteList = new ArrayList<>();

    public interface ItemClickListener {
        void onItemClicked(View view, String uri);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity must be a FragmentActivity for this cast and must implement
        // ItemClickListener; otherwise creation throws, and row taps would have no receiver.
        this.activity = (FragmentActivity) this.getActivity();
        if (this.activity instanceof ItemClickListener) {
            this.listener = (ItemClickListener)activity;
        } else {
            throw new UnsupportedOperationException("Listener is not Implementation.");
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logCaller();

        // Enables onCreateOptionsMenu and onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.activity_favorite, container, false);

        recyclerView = (RecyclerView)rootView.findViewById(R.id.favorite_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Tells the RecyclerView that its own size does not depend on the adapter's contents.
        recyclerView.setHasFixedSize(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.logCaller();

        super.onActivityCreated(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        // Getting entries from DB using Realm.
        favorites = RealmRepository.getFavorites(activity);

        // When the store is empty, no adapter is created and adapter stays null. The null checks
        // in the sort, search and dialog handlers cover that case.
        if (favorites.size() > 0) {
            // Copies the Realm results into favoriteList so the adapter works on a list it can
            // edit.
            for(int i = 0; i < favorites.size(); i++) {
                favoriteList.add(favorites.get(i));
            }
            adapter = new FavoriteAdapter(activity, favoriteList, this);
            recyclerView.setAdapter(adapter);

        } else {
            showEmptyView();
        }
    }

    // Create opciton menu.
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_favorite, menu);

        super.onCreateOptionsMenu(menu, inflater);

        // Getting the SearchView item.
        final MenuItem item = menu.findItem(R.id.action_search);
        searchView = (SearchView) item.getActionView();
        searchView.setIconifiedByDefault(true);
        searchView.setSubmitButtonEnabled(false);

        // A word kept from an earlier submit is put back into the field without submitting it
        // again; otherwise only the hint is shown.
        if (!searchWord.equals("")) {
            searchView.setQuery(searchWord, false);
        } else {
            final String searchHint = self.getResources().getString(R.string.action_search_hint);
            searchView.setQueryHint(searchHint);
        }

        // Both listeners are fields, so every menu rebuild attaches the same instances.
        searchView.setOnQueryTextListener(self.queryListener);
        searchView.setOnCloseListener(closeListener);
    }

    // Preparing option menu.
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem menuSortByDate = menu.findItem(R.id.action_sort_by_date);
        // The flag flips on each pick, and the menu title follows it once the pick has invalidated
        // the menu.
        if (preferences.getBoolean(sortDateKey, false)) {
            menuSortByDate.setTitle(R.string.action_sort_by_date_desc);
        } else {
            menuSortByDate.setTitle(R.string.action_sort_by_date_asc);
        }

        MenuItem menuSortByCount = menu.findItem(R.id.action_sort_by_count);
        if (preferences.getBoolean(sortPlayCountKey, false)) {
            menuSortByCount.setTitle(R.string.action_sort_by_count_desc);
        } else {
            menuSortByCount.setTitle(R.string.action_sort_by_count_asc);
        }
    }

    // On option item selected.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final SharedPreferences.Editor editor = preferences.edit();
        Sort sortOrder;

        // Search needs no work here because the SearchView handles it. The sort cases read the
        // current flag, sort, and then store the flipped flag.
        switch (item.getItemId()) {
            case R.id.action_search:
                break;

            case R.id.action_sort_by_date:
                AnalyticsTracker.trackEvent(getActivity(), "お気に入り一覧", "ソート", "日付");
                if (preferences.getBoolean(sortDateKey, false)) {
                    sortOrder = Sort.ASCENDING;
                } else {
                    sortOrder = Sort.DESCENDING;
                }
                // The flag flips even when there is no adapter to sort.
                if (adapter != null) {
                    adapter.sortByDate(sortOrder);
                }
                editor.putBoolean(sortDateKey, !preferences.getBoolean(sortDateKey, false)).apply();
                getActivity().invalidateOptionsMenu();
                break;

            case R.id.action_sort_by_count:
                AnalyticsTracker.trackEvent(getActivity(), "お気に入り一覧", "ソート", "再生数");
                if (preferences.getBoolean(sortPlayCountKey, false)) {
                    sortOrder = Sort.ASCENDING;
                } else {
                    sortOrder = Sort.DESCENDING;
                }
                if (adapter != null) {
                    adapter.sortByPlayCount(sortOrder);
                }
                editor.putBoolean(sortPlayCountKey, !preferences.getBoolean(sortPlayCountKey, false)).apply();
                getActivity().invalidateOptionsMenu();
                break;

            default:
                // Unknown items go to the default handling; items handled above return true.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onItemClicked(View view, String uri) {
        // Passes the adapter's row tap straight to the hosting activity.
        listener.onItemClicked(view, uri);
    }

    // アイテムメニュー選択時
    @Override
    public void onItemMenuRequested(
        View view, final int position, final String title, final String tag,
        final float ratingValue, final int start, final int end,
        final Bitmap bitmap) {

        // The popup anchors to the tapped menu button. The position, text, rate, range and bitmap
        // captured at tap time are passed unchanged to the chosen action; rate, start and end are
        // not used by any of the actions.
        PopupMenu popupMenu = new PopupMenu(activity, view);
        popupMenu.getMenuInflater().inflate(R.menu.item_menu, popupMenu.getMenu());
        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Menu ids map to title editing, tag editing and removal in that order; each
                // records one analytics event first.
                if (item.getItemId() == R.id.gird_item_menu_01) {
                    AnalyticsTracker.trackEvent(getActivity(), "お気に入り動画", "タイトル編集");
                    showTitleDialog(position, title, bitmap);
                } else if (item.getItemId() == R.id.gird_item_menu_02) {
                    AnalyticsTracker.trackEvent(getActivity(), "お気に入り動画", "タグ編集");
                    showTagDialog(position, tag, bitmap);
                } else if (item.getItemId() == R.id.gird_item_menu_03) {
                    AnalyticsTracker.trackEvent(getActivity(), "お気に入り動画", "お気に入り解除");
                    confirmRemove(position);
                }

                return true;
            }
        });
    }

    // 0件の場合は空のメッセージを表示
    @Override
    public void checkEmpty() {
        // adapter is non-null here, because only the adapter calls this method.
        if (adapter.getItemCount() <= 0) {
            showEmptyView();
        }
    }

    // Showing empty view.
    private void showEmptyView() {
        AppLog.logCaller();

        // Hides the list and shows the empty layer, then starts its animation.
        rootView.findViewById(R.id.favorite_view).setVisibility(View.GONE);
        rootView.findViewById(R.id.emptyFavoriteLayer).setVisibility(View.VISIBLE);

        Animation animation = AnimationUtils.loadAnimation(activity,
            R.anim.anim_favorite_empty);
        rootView.findViewById(R.id.emptyFavoriteLayer).startAnimation(animation);
    }

    /**
     * Closing the search restores the toolbar title and reloads every favorite through an empty
     * search.
     */
    private SearchView.OnCloseListener closeListener = new SearchView.OnCloseListener() {
        @Override
        public boolean onClose() {
            AppLog.logCaller();

            ((AppCompatActivity)activity).getSupportActionBar()
                .setTitle(getString(R.string.toolbar_title_favorite));

            if (adapter != null) {
                adapter.search("");
            }

            // Returning false lets the SearchView run its default close behaviour.
            return false;
        }
    };

    /**
     * Only a submit filters the list. Text changes return false, so typing leaves the list as it
     * is.
     */
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            return self.submitSearch(query);
        }

        @Override
        public boolean onQueryTextChange(String query) {
            return false;
        }
    };

    private boolean submitSearch(String word) {
        AppLog.debug("SearchWord is " + word);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(word);

        // A null or empty word changes neither the filter nor searchWord, but the field is still
        // collapsed below.
        if (word == null || word.equals("")) {

        } else {
            searchWord = word;

            if (adapter != null) {
                adapter.search(word);
            }
        }

        // Every submit collapses the field back to its icon and drops its focus.
        searchView.onActionViewCollapsed();
        searchView.clearFocus();

        // Returning false leaves the SearchView's default submit action to run as well.
        return false;
    }

    /**
     * Asks for confirmation before removing. Only OK removes the row, through the adapter, which
     * also deletes the record from Realm. Cancel does nothing beyond closing the dialog.
     */
    private void confirmRemove(final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(getString(R.string.toolbar_title_favorite));
        builder.setMessage(getString(R.string.dialog_massage_favorite_release));
        builder.setNegativeButton(
            getString(R.string.common_cancel),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        builder.setPositiveButton(
            getString(R.string.common_ok),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (adapter != null) {
                        adapter.removeItem(position);
                    }
                }
            });

        AlertDialog alert = builder.create();
        builder.setCancelable(true);
        alert.show();
    }

    private void showTagDialog(final int position, String tag, final Bitmap bitmap) {

        // Crops the row bitmap to a square of the size given by ImageUtil.getSquareSize for the
        // dialog header. The bitmap is the one the adapter handed over, with noimage standing in
        // for a missing thumbnail.
        final int size = ImageUtil.getSquareSize(bitmap);
        final Bitmap saveBitmap = ThumbnailUtils.extractThumbnail(
            bitmap, size, size);

        LayoutInflater inflater = LayoutInflater.from(this.activity);
        final View content = inflater.inflate(R.layout.dialog_edit_tag, null);

        final ImageView thumbnail = (ImageView) content.findViewById(R.id.thumbnail);
        thumbnail.setImageDrawable(new BitmapDrawable(getResources(), saveBitmap));

        final EditText tagEdit = (EditText) content.findViewById(R.id.tag);
        tagEdit.setText(tag);
        // Puts the cursor after the current tag. tag comes from a TextView's text, so it is not
        // null here.
        tagEdit.setSelection(tag.length());

        final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(getString(R.string.favorite_item_menu_edit_tag));
        // Back presses and outside taps do not close the dialog; only OK or No does.
        builder.setCancelable(false);
        builder.setPositiveButton(
            getString(android.R.string.ok),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (adapter != null) {
                        String tagText = tagEdit.getText().toString();
                        // The whole text is stored as a single tag string, commas included.
                        adapter.updateTag(position, tagText);

                        // Splitting only feeds analytics, with one event per piece, split at an
                        // ASCII comma or an ideographic comma. For example, "run,slow、golf" gives
                        // three events. With limit 0, trailing empty pieces are dropped, so "a,,"
                        // gives one event.
                        String[] tags = tagText.split("[,、]", 0);

                        for (String tag : tags) {
                            AppLog.debug("tag : " + tag);
                            AnalyticsTracker.trackEvent(getActivity(), "お気に入り動画", "タグ編集", tag);
                        }
                    }
                }
            });

        // No just closes the dialog and leaves the stored tag unchanged.
        builder.setNegativeButton(
            getString(android.R.string.no),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

        // Dialog作成
        builder.setView(content).create();

        // Dialog表示
        builder.create().show();
    }

    /**
     * Follows the same flow as showTagDialog, but edits the title. title is an empty string when
     * the row showed the placeholder, so the field starts empty.
     */
    private void showTitleDialog(final int position, String title, final Bitmap bitmap) {
        final int size = ImageUtil.getSquareSize(bitmap);
        final Bitmap saveBitmap = ThumbnailUtils.extractThumbnail(
            bitmap, size, size);

        LayoutInflater inflater = LayoutInflater.from(this.activity);
        final View content = inflater.inflate(R.layout.dialog_edit_title, null);

        final ImageView thumbnail = (ImageView) content.findViewById(R.id.thumbnail);
        thumbnail.setImageDrawable(new BitmapDrawable(getResources(), saveBitmap));

        final EditText titleEdit = (EditText) content.findViewById(R.id.title);
        titleEdit.setText(title);
        titleEdit.setSelection(title.length());

        final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(getString(R.string.favorite_item_menu_edit_title));
        builder.setCancelable(false);
        builder.setPositiveButton(
            getString(android.R.string.ok),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (adapter != null) {
                        String titleText = titleEdit.getText().toString();
                        // Stores the edited text through the adapter, which rebinds the row. An
                        // empty text is stored as it is, and the row then shows the placeholder
                        // again.
                        adapter.updateTitle(position, titleText);

                        // Records one analytics event carrying the new title.
                        AnalyticsTracker.trackEvent(
                            getActivity(), "お気に入り動画", "タイトル編集", titleText);
                    }
                }
            });
        builder.setNegativeButton(
            getString(android.R.string.no),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // No just closes the dialog and leaves the stored title unchanged.
                    dialog.dismiss();
                }
            });

        // Dialog作成
        builder.setView(content).create();

        // Dialog表示
        builder.create().show();
    }

    // フィールド変数定義
    private RealmResults<Favorite> favorites;
}
