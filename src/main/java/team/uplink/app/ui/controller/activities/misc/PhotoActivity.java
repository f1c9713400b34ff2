/*
 * Hosts PhotoFragment full screen for the message id in the "id" extra, and finishes when there is
 * none.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.os.Bundle;

import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.fragments.misc.PhotoFragment;

/**
 * The image of one stored message ("id"), full screen, shown by PhotoFragment.
 */
public class PhotoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = getIntent().getStringExtra("id");
        if (id == null) {
            finish();
        } else if (savedInstanceState == null) {
            // On recreation the fragment manager restores the fragment already added, so adding it
            // again would stack a second copy.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, PhotoFragment.newInstance(id)).commit();
        }
    }
}
