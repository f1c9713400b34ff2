package team.uplink.app.ui.controller.activities.group;

import team.uplink.app.ui.controller.activities.BaseActivity;

public class PeerGroupsActivity extends BaseActivity {
}
