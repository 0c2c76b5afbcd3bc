package com.linecorp.pion.promotion.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ImageLoader {
    /**
     * The app's drawable of that name, or null when there is none.
     */
    public static Drawable loadFromDrawable(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id == 0 ? null : context.getResources().getDrawable(id, context.getTheme());
    }
}
