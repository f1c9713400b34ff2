// Stand-in for a library no registry serves (see README): written from the app's calls.
// Settings of a ContextMenuDialogFragment; sizes in pixels.
package com.yalantis.contextmenu.lib;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MenuParams implements Serializable {

    int mActionBarSize;
    ArrayList<MenuObject> mMenuObjects = new ArrayList<>();
    boolean mClosableOutside;
    int mAnimationDuration;
    int mLayoutMarginRight;

    public void setActionBarSize(int actionBarSize) {
        mActionBarSize = actionBarSize;
    }

    public void setMenuObjects(List<MenuObject> menuObjects) {
        mMenuObjects = new ArrayList<>(menuObjects);
    }

    public void setClosableOutside(boolean closableOutside) {
        mClosableOutside = closableOutside;
    }

    public void setAnimationDuration(int animationDuration) {
        mAnimationDuration = animationDuration;
    }

    public void setLayoutMarginRight(int layoutMarginRight) {
        mLayoutMarginRight = layoutMarginRight;
    }
}
