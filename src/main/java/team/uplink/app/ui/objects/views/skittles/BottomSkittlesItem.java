/*
 * Builds one round 56dp button. The constructor stores the icon and the index tag, pads the view
 * so a 24dp icon sits in the middle, adds elevation, and then calls setColors. setColors draws the
 * icon in one colour and an oval background in the other, and BottomSkittlesView calls it again to
 * recolour an item.
 */
package team.uplink.app.ui.objects.views.skittles;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.mikepenz.iconics.typeface.IIcon;

/**
 * A round floating button of a {@link BottomSkittlesView}: an icon on a coloured circle. It
 * carries its index as tag, which the click listener reads.
 */
public class BottomSkittlesItem extends ImageView {

    /**
     * Package-visible so BottomSkittlesView gives each item layout params of the same size.
     */
    static final int SIZE_DP = 56;
    private static final int ICON_SIZE_DP = 24;
    /**
     * Kept so setColors can redraw the same icon in new colours.
     */
    private final IIcon mIcon;

    public BottomSkittlesItem(Context context, IIcon icon, @ColorRes int iconColor, @ColorRes int backgroundColor, int index) {
        super(context);
        mIcon = icon;
        // The Integer tag lets BottomSkittlesView find this item with findViewWithTag, and lets
        // the click listener tell the items apart.
        setTag(index);
        float density = getResources().getDisplayMetrics().density;
        // (56 − 24) / 2 = 16dp on each side, e.g. 32 px at density 2, which leaves exactly 24dp
        // for the icon.
        int padding = (int) ((SIZE_DP - ICON_SIZE_DP) / 2 * density);
        setPadding(padding, padding, padding, padding);
        setElevation(6 * density);
        setColors(iconColor, backgroundColor);
    }

    void setColors(@ColorRes int iconColor, @ColorRes int backgroundColor) {
        setImageDrawable(new IconicsDrawable(getContext())
                .icon(mIcon)
                .color(IconicsColor.colorRes(iconColor))
                .size(IconicsSize.dp(ICON_SIZE_DP)));
        // A fresh oval filled with the background colour makes the square view look round.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(ContextCompat.getColor(getContext(), backgroundColor));
        setBackground(circle);
    }
}
