package team.uplink.app.ui.controller.activities.misc;

import android.os.Bundle;
import android.widget.ListView;

import java.util.List;

import team.uplink.app.R;
import team.uplink.app.model.manager.ChatMessageManager;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.MainActivity;

/**
 * Lists the chats, as the main screen does; tapping one forwards the stored message ("id") to it
 * and closes the screen. A message that is not stored closes it at once.
 */
public class ForwardMessageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = getIntent().getStringExtra("id");
        CommMessage message = id == null ? null : DbManager.getInstance().getMessage(id);
        if (message == null) {
            finish();
            return;
        }
        setTitle(R.string.forward_to);
        ListView list = new ListView(this);
        setContentView(list);
        List<Object> rows = MainActivity.showGroups(list);
        list.setOnItemClickListener((parent, view, position, rowId) -> {
            ChatMessageManager.forwardMessage(message.getTopic(), ((Group) rows.get(position)).getTopic(), id);
            finish();
        });
    }
}
