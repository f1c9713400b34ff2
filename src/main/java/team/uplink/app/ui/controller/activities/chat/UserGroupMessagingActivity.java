package team.uplink.app.ui.controller.activities.chat;

import android.view.Menu;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import team.uplink.app.R;
import team.uplink.app.model.manager.MyMessageManager;
import team.uplink.app.model.manager.MyUserManager;

/**
 * The chat of a private user group ("topic"), which its members may leave.
 */
public class UserGroupMessagingActivity extends TagGroupMessagingActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        setActionView(menu, R.id.messenger_menu_item_delete_group, 14);
        return true;
    }

    @Override
    public void onClick(View v) {
        if ((int) v.getTag() != 14) {
            super.onClick(v);
            return;
        }
        // As in a one-on-one chat: the owner left alone deletes the group, anyone else leaves it.
        // The chat closes at once; the result comes later as a push.
        boolean delete = MyUserManager.getInstance().isMyUserId(mGroup.getOwnerId()) && mGroup.getMembers().size() <= 1;
        new MaterialDialog.Builder(this)
                .content(delete ? R.string.leave_and_delete_group : R.string.leave_group)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive((dialog, which) -> {
                    if (delete) {
                        MyMessageManager.getInstance().deleteGroup(null, mTopic);
                    } else {
                        MyMessageManager.getInstance().removeMeFromGroup(null, mTopic);
                    }
                    finish();
                })
                .show();
    }
}
