/*
 * Reads the "topic" extra, looks the news up in the local store through DbManager, and fills in
 * the title, text, formatted time, author and optional image. It then sets up the skittles and the
 * toolbar and reports the topic as read through NewsManager. Each time the screen comes to the
 * front, it clears the news notification.
 */
package team.uplink.app.ui.controller.activities.news;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.NewsManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.util.MediaUtils;

/**
 * One stored text news item ("topic"), laid out as NewsFragment lays out a page, with the like and
 * comment skittles. A topic that is not stored closes the screen.
 */
public class NewsActivity extends BaseNewsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_news_item);

        // A missing topic extra skips the lookup. If mNews is then still null, finish and return
        // end onCreate before anything below reads mNews.
        String topic = getIntent().getStringExtra("topic");
        if (topic != null) {
            mNews = DbManager.getInstance().getNewsWithTopic(topic);
        }
        if (mNews == null) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.news_item_title_tv)).setText(mNews.getTitle());
        ((TextView) findViewById(R.id.news_item_text_tv)).setText(mNews.getText());
        ((TextView) findViewById(R.id.news_item_time_tv)).setText(DateHelper.getDateFormattedFromMicros(mNews.getTimestamp()));
        ((TextView) findViewById(R.id.news_item_source_tv)).setText(mNews.getCreatorName());
        // The image view is filled only when the media has a non-empty source. Otherwise it keeps
        // whatever the layout gives it.
        if (mNews.getMedia() != null && mNews.getMedia().getSrc() != null && mNews.getMedia().getSrc().length() > 0) {
            GlideApp.with(MyApplication.getContext())
                    .load(MediaUtils.getNewsMediaGlideUrl(mNews.getMedia().getSrc(), mNews.getTopic()))
                    .error(R.drawable.group_image_placeholder)
                    .placeholder(R.drawable.group_image_placeholder)
                    .into((ImageView) findViewById(R.id.news_item_image_iv));
        }

        initSkittles();
        setSupportActionBar(findViewById(R.id.news_item_toolbar));

        // Runs on every creation, so a re-created activity, for example after a rotation, reports
        // the topic as read again.
        NewsManager.sendNewsRead(null, topic);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The notification is cancelled by its fixed index on every resume. A news notification
        // posted while the screen was in the background is gone when the user returns.
        NotificationManagerCompat.from(MyApplication.getContext()).cancel(NotificationsManager.NEWS_INDEX);
    }
}
