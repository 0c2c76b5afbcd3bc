package com.linecorp.pion.promotion.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.linecorp.pion.promotion.Promotion;

/**
 * Finds the SDK's layouts and view ids by name, so that they are found in whichever package the
 * app merges them into.
 */
public class UITools {
    private final Context mContext;

    public UITools(Context context) {
        mContext = context;
    }

    /**
     * pion_pr_board, pion_pr_poster or pion_pr_full_board, with "_landscape" in landscape.
     */
    public int getLayoutId(Promotion.FrameType frameType, Promotion.Orientation orientation) {
        String name = "pion_pr_" + frameType.name().toLowerCase()
                + (orientation == Promotion.Orientation.LANDSCAPE ? "_landscape" : "");
        return mContext.getResources().getIdentifier(name, "layout", mContext.getPackageName());
    }

    public int getId(String name) {
        return mContext.getResources().getIdentifier(name, "id", mContext.getPackageName());
    }

    public static void setBackgroundCompat(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
