// Stand-in for a library no registry serves (see README): written from the app's calls.
// Shows the menu objects as rows below the action bar at the right and calls the host activity's
// OnMenuItemClickListener / OnMenuItemLongClickListener with the chosen row's position.
package com.yalantis.contextmenu.lib;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.DialogFragment;

import com.yalantis.contextmenu.lib.interfaces.OnMenuItemClickListener;
import com.yalantis.contextmenu.lib.interfaces.OnMenuItemLongClickListener;

public class ContextMenuDialogFragment extends DialogFragment {

    public static final String TAG = ContextMenuDialogFragment.class.getSimpleName();
    private static final String PARAMS = "params";

    private MenuParams mParams;
    private OnMenuItemClickListener mClickListener;
    private OnMenuItemLongClickListener mLongClickListener;

    public static ContextMenuDialogFragment newInstance(MenuParams params) {
        ContextMenuDialogFragment fragment = new ContextMenuDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAMS, params);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnMenuItemClickListener) {
            mClickListener = (OnMenuItemClickListener) context;
        }
        if (context instanceof OnMenuItemLongClickListener) {
            mLongClickListener = (OnMenuItemLongClickListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, 0);
        mParams = (MenuParams) requireArguments().getSerializable(PARAMS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int size = mParams.mActionBarSize;
        for (int i = 0; i < mParams.mMenuObjects.size(); i++) {
            MenuObject item = mParams.mMenuObjects.get(i);
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            TextView title = new TextView(context);
            if (item.mMenuTextAppearanceStyle != 0) {
                TextViewCompat.setTextAppearance(title, item.mMenuTextAppearanceStyle);
            }
            title.setText(item.mTitle);
            title.setGravity(Gravity.CENTER_VERTICAL);
            title.setPadding(size / 4, 0, size / 4, 0);
            title.setBackgroundColor(item.mTextBgColor);
            row.addView(title, new LinearLayout.LayoutParams(0, size, 1f));
            ImageView icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.CENTER);
            icon.setImageResource(item.mResource);
            icon.setBackgroundColor(item.mBgColor);
            row.addView(icon, new LinearLayout.LayoutParams(size, size));
            final int position = i;
            row.setOnClickListener(v -> {
                if (mClickListener != null) {
                    mClickListener.onMenuItemClick(v, position);
                }
                dismiss();
            });
            row.setOnLongClickListener(v -> {
                if (mLongClickListener != null) {
                    mLongClickListener.onMenuItemLongClick(v, position);
                }
                dismiss();
                return true;
            });
            if (i > 0) {
                View divider = new View(context);
                divider.setBackgroundColor(item.mDividerColor);
                list.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        }
        // This stub fades the whole list in and, once a row is chosen, dismisses at once, while
        // the library unfolds and folds the rows one by one with its own animation.
        list.setAlpha(0f);
        list.animate().alpha(1f).setDuration(mParams.mAnimationDuration);
        return list;
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().setCanceledOnTouchOutside(mParams.mClosableOutside);
        WindowManager.LayoutParams attributes = getDialog().getWindow().getAttributes();
        attributes.gravity = Gravity.TOP | Gravity.END;
        attributes.x = mParams.mLayoutMarginRight;
        attributes.y = mParams.mActionBarSize;
        getDialog().getWindow().setAttributes(attributes);
    }
}
