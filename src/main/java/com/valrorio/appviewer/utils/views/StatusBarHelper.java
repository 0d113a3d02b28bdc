/*
 * Static helpers for an activity's chrome. They set the status bar colour with a matching icon
 * contrast and tint toolbar icons by walking the whole view tree. They also tint drawables and
 * image views with SRC_IN, which keeps each shape but replaces its colour, and give bar heights in
 * pixels.
 */
package com.valrorio.appviewer.utils.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;

/** Colours of the status bar and toolbars, and the heights of both. */
public final class StatusBarHelper {

    private StatusBarHelper() {
    }

    /** Its icons turn dark on a light opaque colour, light otherwise. */
    public static void setStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // The status bar colour takes effect only when the translucent flag is cleared and the
        // window draws system bar backgrounds.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        // The light-icon flag exists only from API 23, so older versions keep their icon colour.
        if (Build.VERSION.SDK_INT >= 23) {
            View decor = window.getDecorView();
            // Clearing the flag first stops an earlier light setting from staying on a dark
            // colour.
            int flags = decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            // Alpha is forced to full for the luminance check, and colours less than half opaque
            // count as dark. Opaque white (luminance 1) gets dark icons, as does 0x80FFFFFF;
            // 0x40FFFFFF gets light icons.
            if (Color.alpha(color) >= 128 && ColorUtils.calculateLuminance(color | 0xFF000000) > 0.5) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }

    /** Tints the navigation, overflow and menu icons of every toolbar on the activity's screen. */
    public static void tintToolbarIcons(Activity activity, int color) {
        tintToolbars(activity.getWindow().getDecorView(), color);
    }

    private static void tintToolbars(View view, int color) {
        if (view instanceof Toolbar) {
            Toolbar toolbar = (Toolbar) view;
            tintDrawable(toolbar.getNavigationIcon(), color);
            tintDrawable(toolbar.getOverflowIcon(), color);
            Menu menu = toolbar.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                tintDrawable(menu.getItem(i).getIcon(), color);
            }
        }
        // Recurses into every child, including a toolbar's own children, so nested toolbars are
        // tinted too.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            tintToolbars(((ViewGroup) view).getChildAt(i), color);
        }
    }

    public static void tintDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            // mutate keeps the filter from changing other drawables that share the same state.
            drawable.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
    }

    public static void tintImageView(ImageView imageView, int color) {
        if (imageView != null) {
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the platform dimension by name and gives 0 when it is not found.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** The theme's action bar height, or 56dp when it has none. */
    public static int getToolbarHeight(Context context) {
        TypedValue value = new TypedValue();
        // Resolves the attribute with resolveRefs set to true and converts the dimension data to
        // pixels. For the fallback, a density of 2.625 gives 56 × 2.625 = 147 px.
        return context.getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, value, true)
                ? TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics())
                : Math.round(56 * context.getResources().getDisplayMetrics().density);
    }
}
