package team.uplink.app.model.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import team.uplink.app.AppHost;
import team.uplink.app.model.objects.News;

@RunWith(RobolectricTestRunner.class)
public class NewsManagerJobsTest {

    @Rule
    public final AppHost mHost = new AppHost();

    @Test
    public void likesReadsAndConfirmationsAreSentAndFetchedAgain() {
        mHost.login("gina", "gina-pw");
        DbManager db = DbManager.getInstance();

        List<Intent> likes = mHost.record("NEWS_LIKE_INTENT");
        NewsManager.sendNewsLike(null, "c/n1", true);
        mHost.await(() -> !likes.isEmpty());
        assertTrue(likes.get(0).getBooleanExtra("NEWS_LIKE_OWN", false));
        assertTrue(db.getNewsWithTopic("c/n1").isLike());
        assertEquals(1, db.getNewsWithTopic("c/n1").getLikesCount());

        List<Intent> reads = mHost.record("NEWS_READ_INTENT");
        NewsManager.sendNewsRead(null, "c/n1");
        mHost.await(() -> !reads.isEmpty());
        assertEquals(1, db.getNewsWithTopic("c/n1").getReadCount());

        List<Intent> confirms = mHost.record("NEWS_CONFIRM_INTENT");
        NewsManager.sendNewsConfirm(null, "c/n1", true);
        mHost.await(() -> !confirms.isEmpty());
        assertTrue(db.getNewsWithTopic("c/n1").isConfirmed());

        // the own likes and confirmations come back from the server
        News news = db.getNewsWithTopic("c/n1");
        news.setLike(false);
        news.setConfirmed(false);
        db.insertNews(news);
        NewsManager.getLikes(null);
        NewsManager.getNewsConfirmed(null, null);
        mHost.await(() -> db.getNewsWithTopic("c/n1").isLike() && db.getNewsWithTopic("c/n1").isConfirmed());
    }
}
