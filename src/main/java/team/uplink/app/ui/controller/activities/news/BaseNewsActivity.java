package team.uplink.app.ui.controller.activities.news;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.GsonBuilder;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

import team.uplink.app.R;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.NewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.skittles.BottomSkittlesItem;
import team.uplink.app.ui.objects.views.skittles.BottomSkittlesView;

/**
 * Base of the news detail screens: the shown item and its bottom skittles, a like toggle and the
 * way to the item's comment board, as NewsFragment has them.
 */
public abstract class BaseNewsActivity extends BaseActivity {

    private static final int SKITTLE_LIKE_INDEX = 0;
    private static final int SKITTLE_CHAT_INDEX = 1;

    /**
     * The shown item's topic, kept with the screen's saved state.
     */
    protected String mTopic;
    protected News mNews;
    /**
     * False for an item handed over as JSON instead of read from the database.
     */
    protected boolean mIsNormalNews = true;

    private BottomSkittlesView mSkittlesView;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A stored item is looked up again by its topic; one handed over as JSON keeps its JSON.
        outState.putString("topic", mTopic);
        if (!mIsNormalNews) {
            outState.putString("json", new GsonBuilder().create().toJson(mNews));
        }
    }

    /**
     * Needs a layout with R.id.news_item_skittles_view and mNews set.
     */
    protected void initSkittles() {
        mSkittlesView = findViewById(R.id.news_item_skittles_view);
        mSkittlesView.setSkittlesOnStartVisible(true);
        mSkittlesView.addOnClickListener(view -> {
            if ((int) view.getTag() == SKITTLE_LIKE_INDEX) {
                mNews.setLike(!mNews.isLike());
                DbManager.getInstance().insertNews(mNews);
                NewsManager.sendNewsLike(null, mNews.getTopic(), mNews.isLike());
                mSkittlesView.setCustomColors(R.color.white, mNews.isLike() ? R.color.accent : R.color.grey, SKITTLE_LIKE_INDEX);
            } else if (mNews.isBoardActive()) {
                Intent intent = new Intent(this, BoardMessagingActivity.class);
                intent.putExtra("topic", mNews.getTopic());
                startActivity(intent);
            } else {
                Toaster.showToastShort(findViewById(android.R.id.content), R.string.news_board_inactive);
            }
        });
        mSkittlesView.addSkittleView(new BottomSkittlesItem(this, CommunityMaterial.Icon2.cmd_thumb_up, R.color.white,
                mNews.isLike() ? R.color.accent : R.color.grey, SKITTLE_LIKE_INDEX));
        mSkittlesView.addSkittleView(new BottomSkittlesItem(this, FontAwesome.Icon.faw_comments, R.color.white, R.color.accent, SKITTLE_CHAT_INDEX));
    }
}
