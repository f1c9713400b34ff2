package team.uplink.app.ui.controller.activities.chat;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.Opinion;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.service.MqttServiceDelegate;
import team.uplink.app.ui.controller.adapters.chat.BaseMessengerAdapter;
import team.uplink.app.ui.controller.adapters.chat.MessengerBoardAdapter;

/**
 * The comment board of a news item or an opinion ("topic", its topic), titled with it.
 */
public class BoardMessagingActivity extends TagGroupMessagingActivity {

    @Override
    Group loadGroup() {
        News news = mTopic == null ? null : DbManager.getInstance().getNewsWithTopic(mTopic);
        Opinion opinion = mTopic == null || news != null ? null : DbManager.getInstance().getOpinionWithTopic(mTopic);
        String title = news != null ? news.getTitle() : opinion != null ? opinion.getTitle() : null;
        return title == null ? null : chatGroup(mTopic, title, new ArrayList<>());
    }

    @Override
    BaseMessengerAdapter createAdapter(List<CommMessage> messages, int unreadCount) {
        return new MessengerBoardAdapter(messages, this, new MediaClickListener(), this, new OnForwardClickListener());
    }

    /**
     * A board's topic is no stored group that the service subscribes: it is heard while the board is open.
     */
    @Override
    protected void onResume() {
        MqttServiceDelegate.subscribe(this, mTopic);
        super.onResume();
    }

    @Override
    protected void onPause() {
        MqttServiceDelegate.unsubscribe(this, mTopic);
        super.onPause();
    }

    /**
     * A board lists no members: its drawer stays closed.
     */
    @Override
    void initDrawers() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
}
