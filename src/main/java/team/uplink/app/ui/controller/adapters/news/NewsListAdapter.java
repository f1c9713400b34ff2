/*
 * Keeps all news in one list sorted by timestamp, newest first. updateList re-sorts it after every
 * merge, and onBindViewHolder reads it by position. The constructor seeds the list with the given
 * news and, if asked, a stored page fetched with the same upper bound that getOldestTimestamp
 * returns for an empty list. Row and comment taps read their listener fields at tap time. The
 * video sign instead receives mVideoClickedListener as it is at bind time.
 */
package team.uplink.app.ui.controller.adapters.news;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.listeners.BaseNewsClickedListener;
import team.uplink.app.model.listeners.NewsCommentClickedListener;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.util.MediaUtils;

/**
 * The news feed, newest first: image or video sign, title, date and author, and the comment count
 * when there is a comment listener. A row tap goes to the news listener, a comment tap to the
 * comment listener, and a tap on a video sign to the video listener with the topic as the view's
 * tag. It starts with the given news and, if asked, the first page of the stored news.
 */
public class NewsListAdapter extends RecyclerView.Adapter<NewsListAdapter.NewsViewHolder> {

    /**
     * Duplicates are kept out only by the remove-before-add in updateList, which depends on
     * News.equals.
     */
    private final List<News> mNews = new ArrayList<>();
    private BaseNewsClickedListener mNewsClickedListener;
    private NewsCommentClickedListener mCommentClickedListener;
    private View.OnClickListener mVideoClickedListener;

    public NewsListAdapter(List<News> news, boolean withStoredNews, BaseNewsClickedListener newsClickedListener,
                           NewsCommentClickedListener commentClickedListener, View.OnClickListener videoClickedListener) {
        if (news != null) {
            mNews.addAll(news);
        }
        if (withStoredNews) {
            // Goes through updateList, so stored news equal to given news replace them and the
            // merged list is sorted. No observer is attached yet, so the notify inside does
            // nothing here.
            updateList(DbManager.getInstance().getNews(4102358400000000L, 0));
        }
        mNewsClickedListener = newsClickedListener;
        mCommentClickedListener = commentClickedListener;
        mVideoClickedListener = videoClickedListener;
    }

    /**
     * Merges a page into the list: known topics are replaced, new ones added, newest first.
     */
    public void updateList(List<News> news) {
        // Removing and then adding swaps an equal item for the new instance, for example one with
        // a newer comment count, instead of keeping both.
        for (News item : news) {
            mNews.remove(item);
            mNews.add(item);
        }
        // Sorts by timestamp, largest first: timestamps 5, 9, 7 become 9, 7, 5. Collections.sort
        // is stable, so items with equal timestamps keep their merge order.
        Collections.sort(mNews, (first, second) -> Long.compare(second.getTimestamp(), first.getTimestamp()));
        notifyDataSetChanged();
    }

    public void addNews(News news) {
        updateList(Collections.singletonList(news));
    }

    /**
     * The timestamp below which the next page starts; with no news, the start of every page.
     */
    public long getOldestTimestamp() {
        // Unlike the chat adapter, 1 is not subtracted. If the store's bound is inclusive, the
        // next page returns this item again, and updateList replaces it instead of listing it
        // twice.
        return mNews.isEmpty() ? 4102358400000000L : mNews.get(mNews.size() - 1).getTimestamp();
    }

    public void removeListener() {
        mNewsClickedListener = null;
        mCommentClickedListener = null;
        mVideoClickedListener = null;
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NewsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.news_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(NewsViewHolder holder, int position) {
        News news = mNews.get(position);
        holder.mTitleTv.setText(news.getTitle());
        holder.mInfoTv.setText(DateHelper.getDateFormattedFromMicros(news.getTimestamp()) + "  " + news.getCreatorName());
        // The field is read at tap time, so removeListener also silences rows that are already
        // bound.
        holder.itemView.setOnClickListener(v -> {
            if (mNewsClickedListener != null) {
                mNewsClickedListener.onClickedOnNews(news.getTopic(), news.getType());
            }
        });

        // Only visibility depends on the comment listener. The count text and click handler are
        // set in either case.
        holder.mCommentsTv.setVisibility(mCommentClickedListener != null ? View.VISIBLE : View.GONE);
        holder.mCommentsTv.setText(MyApplication.getContext().getString(R.string.news_comments, news.getCommentsCount()));
        holder.mCommentsTv.setOnClickListener(v -> {
            if (mCommentClickedListener != null) {
                mCommentClickedListener.onClickedOnNewsComment(news.getTopic(), news.getType());
            }
        });

        // Holders are recycled, so the tag and click handler are reset on every bind. Without
        // this, a holder that last showed a video would keep its click handler when rebound to an
        // image row.
        holder.mMediaIv.setTag(news.getTopic());
        holder.mMediaIv.setOnClickListener(null);
        // A missing media, a missing source or FILE media hides the sign. VIDEO shows a play icon
        // whose clicks find the topic in the tag set above.
        if (news.getMedia() == null || news.getMedia().getSrc() == null || news.getMedia().getType() == MediaType.FILE) {
            holder.mMediaIv.setVisibility(View.GONE);
        } else if (news.getMedia().getType() == MediaType.VIDEO) {
            holder.mMediaIv.setVisibility(View.VISIBLE);
            holder.mMediaIv.setImageResource(R.drawable.ic_play_arrow);
            // This is the listener as it stands now. After removeListener, this row drops it only
            // at its next bind.
            holder.mMediaIv.setOnClickListener(mVideoClickedListener);
        } else {
            holder.mMediaIv.setVisibility(View.VISIBLE);
            // Every other media type loads its thumbnail through Glide into the recycled view,
            // with the group placeholder shown while loading and on error.
            GlideApp.with(MyApplication.getContext())
                    .load(MediaUtils.getNewsMediaGlideUrl(news.getMedia().getSrc(), news.getTopic()))
                    .placeholder(R.drawable.group_image_placeholder)
                    .error(R.drawable.group_image_placeholder)
                    .into(holder.mMediaIv);
        }
    }

    @Override
    public int getItemCount() {
        return mNews.size();
    }

    static class NewsViewHolder extends RecyclerView.ViewHolder {
        final ImageView mMediaIv;
        final TextView mTitleTv;
        final TextView mInfoTv;
        final TextView mCommentsTv;

        NewsViewHolder(View itemView) {
            super(itemView);
            mMediaIv = itemView.findViewById(R.id.news_list_item_iv);
            mTitleTv = itemView.findViewById(R.id.news_list_item_title_tv);
            mInfoTv = itemView.findViewById(R.id.news_list_item_info_tv);
            mCommentsTv = itemView.findViewById(R.id.news_list_item_comments_tv);
        }
    }
}
