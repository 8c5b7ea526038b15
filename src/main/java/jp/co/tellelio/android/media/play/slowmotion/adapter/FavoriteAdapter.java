/*
 * Feeds a RecyclerView with rows of saved favorite videos, held in an in-memory list of Favorite
 * records, and keeps that list in step with the Realm store. Binding fills each row's title, play
 * count and tag, and queues a thumbnail load on a single-thread executor; that work is posted back
 * through a shared Handler. Row taps and menu-button taps go to an ItemActionListener, which also
 * gets checkEmpty calls during binds and after edits. Removing a row and editing its tag or title
 * write through RealmRepository and then notify the view. Search and the two sorts replace the
 * whole list with a fresh query result.
 */
package jp.co.tellelio.android.media.play.slowmotion.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.wang.avi.AVLoadingIndicatorView;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.co.tellelio.android.util.AppLog;
import jp.co.tellelio.android.util.ImageUtil;
import jp.co.tellelio.android.media.play.slowmotion.R;
import jp.co.tellelio.android.media.play.slowmotion.realm.RealmRepository;
import jp.co.tellelio.android.media.play.slowmotion.realm.model.Favorite;

public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.FavoriteViewHolder> {

    private LayoutInflater inflater = null;
    /**
     * Backing list for getItemCount and for every position lookup below. search and the sorts swap
     * in a new list, so the list passed to the constructor is used only until one of them runs.
     */
    private ArrayList<Favorite> favorites = null;
    private Context context = null;
    /**
     * One worker thread, so thumbnail tasks submitted by binds run one after another in the order
     * they were submitted.
     */
    private ExecutorService executor = null;
    /**
     * Bound to the thread that builds the adapter; posting through it moves each thumbnail update
     * back onto that thread's looper.
     */
    private Handler handler = new Handler();
    private ItemActionListener listener = null;

    public FavoriteAdapter(Context context, ArrayList<Favorite> favorites, ItemActionListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.executor = Executors.newSingleThreadExecutor();
        this.favorites = favorites;
        this.listener = listener;
    }

    @Override
    public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FavoriteViewHolder(inflater.inflate(R.layout.list_item_favorite, parent, false));
    }

    @Override
    public void onBindViewHolder(final FavoriteViewHolder holder, final int i) {

        // Asks the listener to check for emptiness whenever i is a valid index. For example, with
        // 3 items, binding any of positions 0 to 2 triggers the check.
        if ((favorites.size() - 1) >= i) {
            listener.checkEmpty();
        }

        // Skips filling the row when the position is past the end of the list or the entry is
        // null. The click listeners below are attached in either case.
        if (favorites == null || !(favorites.size() > i) || favorites.get(i) == null) {

            // 存在しない場合は以降の処理をスキップ
        } else {
            final Favorite item = favorites.get(i);
            holder.loadingIndicator.setVisibility(View.GONE);

            // A null title from the repository means no title is stored, so the row shows a gray
            // italic placeholder string. The menu handler later maps that placeholder text back to
            // an empty title.
            final String titleString = RealmRepository.getFavoriteTitle(context, Uri.parse(item.getUri()));
            if (titleString == null) {
                holder.nameView.setTextColor(Color.GRAY);
                holder.nameView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                holder.nameView.setText(R.string.massage_no_title);
            } else {
                holder.nameView.setTextColor(Color.WHITE);
                holder.nameView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                holder.nameView.setText(titleString);
            }

            // 再生回数
            holder.playCountView.setText(String.valueOf(item.getPlayCount()));

            // タグ
            holder.tagView.setText(item.getTag());

            // サムネイル
            holder.thumbnailView.setImageBitmap(null);
            // A loader is created only when the holder has none. Because a loader clears itself
            // after posting, a holder that is rebound before its earlier loader has run submits no
            // second loader.
            if (holder.thumbnailLoader == null) {
                holder.thumbnailLoader = new Runnable() {
                    @Override
                    public void run() {
                        // The executor thread only posts to the Handler, so
                        // ImageUtil.loadThumbnail and the view updates both run on the Handler's
                        // thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Bitmap bitmap = ImageUtil.loadThumbnail(
                                        context, item.getThumbnailPath());
                                    holder.thumbnail = null;
                                    // A null bitmap or an IOException falls back to the noimage
                                    // drawable.
                                    if (bitmap != null) {
                                        holder.thumbnailView.setImageBitmap(bitmap);
                                    } else {
                                        // ダミー画像
                                        holder.thumbnailView.setImageResource(R.drawable.noimage);
                                    }

                                } catch (IOException e) {
                                    e.printStackTrace();
                                    holder.thumbnailView.setImageResource(R.drawable.noimage);
                                }
                            }
                        });
                        // Cleared after posting so that the next bind of this holder can queue a
                        // new loader.
                        holder.thumbnailLoader = null;
                    }
                };
                // The Future of the submitted loader is kept on the holder.
                holder.thumbnailTask = executor.submit(holder.thumbnailLoader);
            }
        }

        // アイテムクリック時のイベント処理
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLog.debug("i=" + holder.getAdapterPosition());
                // Reads the position when the click happens, so the URI matches the row even after
                // removals or re-sorts that came after binding.
                listener.onItemClicked(view, favorites.get(holder.getAdapterPosition()).getUri());
            }
        });

        // メニューボタン押下時のイベント処理
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLog.debug("i=" + holder.getAdapterPosition());

                // Title and tag are read back from the row's text views, not from the Favorite
                // record.
                String title = holder.getTitle();
                if (title.equals(context.getString(R.string.massage_no_title))) {
                    title = "";
                }
                // Until the thumbnail is shown, the noimage picture stands in for it.
                Bitmap bitmap = holder.thumbnailView.getDrawable() instanceof BitmapDrawable
                    ? ((BitmapDrawable) holder.thumbnailView.getDrawable()).getBitmap() : null;
                // Covers both a drawable that is not a BitmapDrawable and an empty image, such as
                // the null bitmap set at bind time, by decoding the noimage resource.
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.noimage);
                }
                // Rate, start and end come from the Favorite at the click-time adapter position,
                // next to the text read from the views.
                listener.onItemMenuRequested(
                    view, holder.getAdapterPosition(),
                    title,
                    holder.getTagText(),
                    favorites.get(holder.getAdapterPosition()).getRate(),
                    favorites.get(holder.getAdapterPosition()).getStart(),
                    favorites.get(holder.getAdapterPosition()).getEnd(),
                    bitmap);
            }
        });
    }

    @Override
    public int getItemCount() {
        return favorites.size();
    }

    // 削除処理
    public void removeItem(int position) {

        // Realmからレコードを削除
        RealmRepository.removeFavorite(this.context, Uri.parse(favorites.get(position).getUri()));
        // The Realm record is deleted first, then the list entry, so the listener's checkEmpty
        // sees the shortened count before the removal is notified.
        favorites.remove(position);

        // 0件の場合は空のメッセージを表示
        listener.checkEmpty();

        notifyItemRemoved(position);
    }

    // タグの更新
    public void updateTag(int position, String tag) {
        // Only the stored tag is written here. notifyItemChanged then rebinds the row, and the
        // rebind reads the tag from the list's Favorite.
        RealmRepository.setFavoriteTag(
            this.context, Uri.parse(favorites.get(position).getUri()), tag);

        // 0件の場合は空のメッセージを表示
        listener.checkEmpty();

        notifyItemChanged(position);
    }

    // エントリー名の更新
    public void updateTitle(int position, String name) {
        RealmRepository.setFavoriteTitle(
            this.context, Uri.parse(favorites.get(position).getUri()), name);

        // 0件の場合は空のメッセージを表示
        listener.checkEmpty();

        notifyItemChanged(position);
    }

    // 検索処理
    public void search(String word)
    {
        // Both query clauses are case-insensitive, so upper-casing does not change which rows
        // match. A null word throws here.
        word = word.toUpperCase();
        RealmResults<Favorite> realmResults;
        if (word.equals("")) {
            // An empty word returns every Favorite with no sort applied.
            realmResults = RealmRepository.getRealm(context).where(Favorite.class).findAll();
        } else {
            // Matches rows whose tag or title contains the word anywhere. For example, the word
            // "run" matches a tag "Running".
            realmResults = RealmRepository.getRealm(context).where(Favorite.class)
                .contains("tag", word, Case.INSENSITIVE)
                .or()
                .contains("title", word, Case.INSENSITIVE)
                .findAll();
        }

        // Results are copied into a plain ArrayList, which removeItem can later shorten.
        ArrayList<Favorite> list = new ArrayList<>();
        for (Favorite result : realmResults) {
            list.add(result);
        }

        // The list is replaced as a whole, so the whole data set is notified rather than single
        // items.
        this.favorites = list;
        notifyDataSetChanged();
    }

    // 日付でソート
    public void sortByDate(Sort sort) {
        // Queries all Favorites ordered by createTime in the given direction, so any search filter
        // in force is dropped.
        RealmResults<Favorite> realmResults = Realm.getDefaultInstance().where(Favorite.class).
            findAllSorted("createTime", sort);

        ArrayList<Favorite> list = new ArrayList<>();
        for (Favorite result : realmResults) {
            list.add(result);
        }

        this.favorites = list;
        notifyDataSetChanged();
    }

    // 再生回数でソート
    public void sortByPlayCount(Sort sort) {
        // Works like sortByDate, but orders by playCount.
        RealmResults<Favorite> realmResults = Realm.getDefaultInstance().where(Favorite.class).
            findAllSorted("playCount", sort);

        ArrayList<Favorite> list = new ArrayList<>();
        for (Favorite result : realmResults) {
            list.add(result);
        }

        this.favorites = list;
        notifyDataSetChanged();
    }

    /**
     * Holds the row's views, looked up once per inflated row, and the holder's thumbnail loader
     * state. The loader fields persist across rebinds of the same holder.
     */
    public class FavoriteViewHolder extends RecyclerView.ViewHolder {

        TextView playCountView = null;
        TextView nameView = null;
        TextView tagView = null;
        ImageView thumbnailView = null;
        ImageButton menuButton = null;
        AVLoadingIndicatorView loadingIndicator = null;

        // Thumbnail loader.
        Runnable thumbnailLoader;
        Future thumbnailTask;
        Bitmap thumbnail;

        public FavoriteViewHolder(final View itemView) {
            super(itemView);
            this.playCountView = (TextView) itemView.findViewById(R.id.item_play_count);
            this.nameView = (TextView) itemView.findViewById(R.id.item_name);
            this.tagView = (TextView) itemView.findViewById(R.id.item_tag);
            this.thumbnailView = (ImageView) itemView.findViewById(R.id.imageView);
            this.menuButton = (ImageButton)itemView.findViewById(R.id.item_menu);
            this.loadingIndicator = (AVLoadingIndicatorView)itemView.findViewById(R.id.avloadingIndicatorView);
        }

        public String getTitle() {
            return nameView.getText().toString();
        }

        public String getTagText() {
            return tagView.getText().toString();
        }
    }

    /**
     * Callbacks from the adapter to its host. checkEmpty is called during binds and after each
     * removal or edit.
     */
    public interface ItemActionListener {
        void onItemClicked(View view, String uri);
        void onItemMenuRequested(
            View view,
            int position,
            String title,
            String tag,
            float rateValue,
            int start,
            int end,
            Bitmap thumbnailBitmap);
        void checkEmpty();
    }
}
