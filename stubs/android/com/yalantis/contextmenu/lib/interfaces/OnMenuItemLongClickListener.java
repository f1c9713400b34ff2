// Stand-in for a library no registry serves (see README): written from the app's calls.
package com.yalantis.contextmenu.lib.interfaces;

import android.view.View;

public interface OnMenuItemLongClickListener {

    void onMenuItemLongClick(View clickedView, int position);
}
