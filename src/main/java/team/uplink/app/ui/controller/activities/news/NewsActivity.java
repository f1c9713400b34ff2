package team.uplink.app.ui.controller.activities.news;

import team.uplink.app.ui.controller.activities.BaseActivity;

public class NewsActivity extends BaseActivity {
}
