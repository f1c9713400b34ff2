package team.uplink.app.ui.controller.activities.chat;

import android.view.Menu;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.gson.Gson;

import java.util.ArrayList;

import team.uplink.app.R;
import team.uplink.app.model.manager.MyMessageManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.Suggestion;
import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * The thread of one of my suggestions ("json", the Suggestion). Its messages come from and go to
 * the suggestions service and are stored with the suggestion's id as their topic. Only texts.
 */
public class SuggestionMessagingActivity extends TagGroupMessagingActivity {

    @Override
    Group loadGroup() {
        Suggestion suggestion = new Gson().fromJson(getIntent().getStringExtra("json"), Suggestion.class);
        if (suggestion == null) {
            return null;
        }
        mTopic = suggestion.getId();
        return chatGroup(mTopic, suggestion.getSubject(), new ArrayList<>());
    }

    @Override
    void initDrawers() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.findItem(R.id.messenger_menu_item_attachment).setVisible(false);
        return true;
    }

    @Override
    void sendMessage() {
        String text = mInputEt.getText().toString();
        mInputEt.setText("");
        if (text.length() > 0) {
            MyMessageManager.getInstance().sendSuggestionMessage(mTopic, text);
        }
    }

    @Override
    void getOlderMessages() {
        mLoadingMessages = true;
        MyMessageManager.getInstance().allocateSuggestionMessages(mTopic, mAdapter.getOldestTimestamp());
    }

    /**
     * A sent message is stored once the service lists it: the newest page is fetched again.
     */
    @Override
    public void handleMinionResponse(MessageType type) {
        if (type == MessageType.SUGGESTION_MESSAGE) {
            MyMessageManager.getInstance().allocateSuggestionMessages(mTopic, Long.MAX_VALUE);
        } else {
            super.handleMinionResponse(type);
        }
    }
}
