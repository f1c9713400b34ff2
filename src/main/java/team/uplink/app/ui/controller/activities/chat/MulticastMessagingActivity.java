package team.uplink.app.ui.controller.activities.chat;

import team.uplink.app.ui.controller.activities.BaseActivity;

public class MulticastMessagingActivity extends BaseActivity {
}
