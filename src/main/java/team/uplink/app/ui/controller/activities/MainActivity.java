package team.uplink.app.ui.controller.activities;

public class MainActivity extends BaseActivity {

    public static final int MAIN_GROUPS_FRAGMENT_INDEX = 0;
}
