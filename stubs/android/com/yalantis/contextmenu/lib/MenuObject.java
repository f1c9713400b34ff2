// Stand-in for a library no registry serves (see README): written from the app's calls.
// One row of the ContextMenuDialogFragment: a title and an icon with their colours.
package com.yalantis.contextmenu.lib;

import java.io.Serializable;

public class MenuObject implements Serializable {

    final String mTitle;
    int mResource;
    int mMenuTextAppearanceStyle;
    int mBgColor;
    int mTextBgColor;
    int mDividerColor;

    public MenuObject(String title) {
        mTitle = title;
    }

    public void setResource(int resource) {
        mResource = resource;
    }

    public void setMenuTextAppearanceStyle(int menuTextAppearanceStyle) {
        mMenuTextAppearanceStyle = menuTextAppearanceStyle;
    }

    public void setBgColor(int bgColor) {
        mBgColor = bgColor;
    }

    public void setTextBgColor(int textBgColor) {
        mTextBgColor = textBgColor;
    }

    public void setDividerColor(int dividerColor) {
        mDividerColor = dividerColor;
    }
}
