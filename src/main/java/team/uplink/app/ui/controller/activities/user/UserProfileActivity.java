package team.uplink.app.ui.controller.activities.user;

import team.uplink.app.ui.controller.activities.BaseActivity;

public class UserProfileActivity extends BaseActivity {
}
