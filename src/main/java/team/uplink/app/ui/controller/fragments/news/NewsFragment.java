/*
 * Shows one news item, found by the id passed to newInstance, as a scrolling page with title,
 * text, formatted time, creator name, an optional image and two bottom skittle buttons. The like
 * skittle toggles the like flag, saves the item through DbManager, sends the new state through
 * NewsManager and recolours itself. The chat skittle opens the board chat only when the item's
 * board is active. The host must be a NewsPagerActivity, because the page's toolbar becomes its
 * action bar. A read notice is sent on every view creation.
 */
package team.uplink.app.ui.controller.fragments.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.NewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.activities.news.NewsPagerActivity;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.skittles.BottomSkittlesItem;
import team.uplink.app.ui.objects.views.skittles.BottomSkittlesView;

public class NewsFragment extends Fragment {

    private static final String NEWS_ID = "NEWS_ID";
    private News mNews;
    private View mView;
    private BottomSkittlesView mSkittlesView;
    /**
     * These values are given as the last BottomSkittlesItem argument and matched against the
     * clicked view's tag in OnSkittleClickListener, so each pair must stay in step.
     */
    private static final int SKITTLE_LIKE_INDEX = 0;
    private static final int SKITTLE_CHAT_INDEX = 1;


    public static NewsFragment newInstance(String newsId) {

        NewsFragment fragment = new NewsFragment();

        Bundle bundle = new Bundle(1);

        bundle.putString(NEWS_ID, newsId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        String newsId = getArguments().getString(NEWS_ID);

        // When no news is found, only the bare layout is returned, with no skittles, toolbar or
        // scroll listener.
        mNews = DbManager.getInstance().getNewsWithTopic(newsId);

        mView = inflater.inflate(R.layout.fragment_news_item, container,
                false);

        if(mNews != null) {
            TextView itemTitleText = mView.findViewById(R.id.news_item_title_tv);
            TextView itemText = mView.findViewById(R.id.news_item_text_tv);
            TextView itemTime = mView.findViewById(R.id.news_item_time_tv);
            TextView itemSource = mView.findViewById(R.id.news_item_source_tv);
            ImageView imageView = mView.findViewById(R.id.news_item_image_iv);

            itemTitleText.setText(mNews.getTitle());
            itemText.setText(mNews.getText());
            itemTime.setText(DateHelper.getDateFormattedFromMicros(mNews.getTimestamp()));
            itemSource.setText(mNews.getCreatorName());



            // The image loads only when the media and its source exist and the source is
            // non-empty; an empty string "" falls through to the transparent placeholder.
            if(mNews.getMedia() != null && mNews.getMedia().getSrc() != null && mNews.getMedia().getSrc().length() > 0) {

                // The application context ties this request to the application rather than to the
                // fragment, and unlike the media viewers it keeps Glide's memory and automatic
                // disk caching.
                GlideApp.with(MyApplication.getContext())
                        .load(MediaUtils.getNewsMediaGlideUrl(mNews.getMedia().getSrc(), mNews.getTopic()))
                        .error(R.drawable.group_image_placeholder)
                        .placeholder(R.drawable.group_image_placeholder)
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(imageView);
            } else {
                imageView.setImageResource(android.R.color.transparent);
            }

            // Must run before the scroll listener is set, because that listener reads
            // mSkittlesView.
            initSkittles();

            initAppBar();

            NestedScrollView scrollView = mView.findViewById(R.id.scroll);

            // show the skittles when scrolling up, hide them when scrolling down
            scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                    // Equal old and new vertical offsets, as in a horizontal-only change, leave
                    // the skittles as they are.
                    if (scrollY < oldScrollY) {
                        if (!mSkittlesView.areSkittlesVisible()) {
                            mSkittlesView.showSkittles();
                        }
                    } else if (scrollY > oldScrollY) {
                        if (mSkittlesView.areSkittlesVisible()) {
                            mSkittlesView.hideSkittles();
                        }
                    }
                }
            });

        }
        // Sent even when the news lookup returned null, with the argument id and a null first
        // argument.
        NewsManager.sendNewsRead(null, newsId);

        return mView;
    }

    /**
     * The like skittle starts accent-coloured when the item is liked and grey otherwise; the chat
     * skittle is always accent-coloured.
     */
    private void initSkittles() {
        mSkittlesView = mView.findViewById(R.id.news_item_skittles_view);
        mSkittlesView.setSkittlesOnStartVisible(true);
        mSkittlesView.addOnClickListener(new OnSkittleClickListener());

        if(mNews.isLike()) {
            mSkittlesView.addSkittleView(new BottomSkittlesItem(getContext(), CommunityMaterial.Icon2.cmd_thumb_up, R.color.white, R.color.accent, SKITTLE_LIKE_INDEX));
        } else {
            mSkittlesView.addSkittleView(new BottomSkittlesItem(getContext(), CommunityMaterial.Icon2.cmd_thumb_up, R.color.white, R.color.grey, SKITTLE_LIKE_INDEX));
        }
        mSkittlesView.addSkittleView(new BottomSkittlesItem(getContext(), FontAwesome.Icon.faw_comments, R.color.white, R.color.accent, SKITTLE_CHAT_INDEX));
    }

    private void initAppBar() {

        // The host cast throws unless the activity is a NewsPagerActivity.
        Toolbar toolbar = mView.findViewById(R.id.news_item_toolbar);

        ((NewsPagerActivity) getActivity()).setSupportActionBar(toolbar);



    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class OnSkittleClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // The tag is unboxed to int, so a clicked view without a tag would throw; tags other
            // than the two indices do nothing.
            switch ((int) view.getTag()) {
                case SKITTLE_LIKE_INDEX:

                    // Each branch flips the flag, saves the whole item, sends the new like state
                    // with its topic and then sets the matching colour, so the stored value, the
                    // sent value and the button stay in agreement.
                    if(mNews.isLike()) {
                        mNews.setLike(false);
                        DbManager.getInstance().insertNews(mNews);
                        NewsManager.sendNewsLike(null, mNews.getTopic(), false);

                        mSkittlesView.setCustomColors(R.color.white, R.color.grey, SKITTLE_LIKE_INDEX);
                    } else {
                        mNews.setLike(true);
                        DbManager.getInstance().insertNews(mNews);
                        NewsManager.sendNewsLike(null, mNews.getTopic(), true);

                        mSkittlesView.setCustomColors(R.color.white, R.color.accent, SKITTLE_LIKE_INDEX);
                    }
                    break;
                case SKITTLE_CHAT_INDEX:
                    // When the board is inactive, a short toast is shown on the activity's content
                    // view instead of opening the chat.
                    if(mNews.isBoardActive()) {
                        Intent intent = new Intent(MyApplication.getContext(), BoardMessagingActivity.class);
                        // BoardMessagingActivity receives the news topic under the "topic" extra.
                        intent.putExtra("topic", mNews.getTopic());
                        getActivity().startActivity(intent);
                    } else {
                        Toaster.showToastShort(getActivity().findViewById(android.R.id.content), R.string.news_board_inactive);
                    }
                    break;
            }
        }
    }
}
