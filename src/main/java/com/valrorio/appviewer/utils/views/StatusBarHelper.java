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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;

/**
 * Colours of the status bar and toolbar, and the sizes of both.
 */
public final class StatusBarHelper {

    private static final int DEFAULT_TOOLBAR_HEIGHT_DP = 56;

    private StatusBarHelper() {
    }

    /**
     * Colours the status bar; its icons turn dark on a light opaque colour and light otherwise.
     */
    public static void setStatusBarColor(Activity activity, int color) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            boolean light = Color.alpha(color) >= 128 && ColorUtils.calculateLuminance(color | 0xFF000000) > 0.5;
            if (light) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }

    /**
     * Tints the navigation, overflow and menu icons of every toolbar on the activity's screen.
     */
    public static void tintToolbarIcons(Activity activity, int color) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        tintToolbars(activity.getWindow().getDecorView(), color);
    }

    private static void tintToolbars(View view, int color) {
        if (view instanceof Toolbar) {
            Toolbar toolbar = (Toolbar) view;
            tintDrawable(toolbar.getNavigationIcon(), color);
            tintDrawable(toolbar.getOverflowIcon(), color);
            Menu menu = toolbar.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                tintDrawable(item.getIcon(), color);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                tintToolbars(group.getChildAt(i), color);
            }
        }
    }

    /**
     * Tints the drawable in place; a null drawable is ignored.
     */
    public static void tintDrawable(Drawable drawable, int color) {
        if (drawable == null) {
            return;
        }
        drawable.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    /**
     * Tints the image view's image; a null view is ignored.
     */
    public static void tintImageView(ImageView imageView, int color) {
        if (imageView == null) {
            return;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The system's status bar height in pixels, 0 when unknown.
     */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * The theme's action bar height in pixels, or the standard 56dp when the theme has none.
     */
    public static int getToolbarHeight(Context context) {
        int[] attrs = new int[]{androidx.appcompat.R.attr.actionBarSize, android.R.attr.actionBarSize};
        for (int attr : attrs) {
            TypedValue value = new TypedValue();
            if (context.getTheme().resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_DIMENSION) {
                return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
            }
        }
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_TOOLBAR_HEIGHT_DP,
                context.getResources().getDisplayMetrics()));
    }
}
