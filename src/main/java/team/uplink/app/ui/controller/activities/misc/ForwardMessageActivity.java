package team.uplink.app.ui.controller.activities.misc;

import team.uplink.app.ui.controller.activities.BaseActivity;

public class ForwardMessageActivity extends BaseActivity {
}
