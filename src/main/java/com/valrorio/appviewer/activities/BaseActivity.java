package com.valrorio.appviewer.activities;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import java.lang.reflect.Method;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Base of the app's screens. It gives each screen a logger named after its class and keeps the
 * screen registered with the default EventBus while it is started, so its @Subscribe methods only
 * run between onStart and onStop.
 */
public class BaseActivity extends AppCompatActivity {

    protected final WhitelabelLogger logger = WhitelabelLogger.getLogger(getClass().getSimpleName());

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground; registering twice would make EventBus
        // throw, and so would registering a class without any @Subscribe method.
        if (hasSubscriberMethods(getClass()) && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    /**
     * True when the class or one of the app's superclasses declares an @Subscribe method. The
     * search stops at the platform and library classes, as EventBus' own lookup does.
     */
    static boolean hasSubscriberMethods(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            String name = c.getName();
            if (name.startsWith("java.") || name.startsWith("javax.")
                    || name.startsWith("android.") || name.startsWith("androidx.")) {
                break;
            }
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Subscribe.class)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Small view builders shared by the screens, which build their views in code. ***************

    static int dp(Context context, int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * A vertical column with the standard padding, as wide as its parent.
     */
    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(context, 16);
        layout.setPadding(padding, padding, padding, padding);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    static TextView text(Context context, CharSequence value, float sizeSp) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        int padding = dp(context, 4);
        textView.setPadding(0, padding, 0, padding);
        return textView;
    }

    static Button button(Context context, CharSequence label, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(label);
        button.setOnClickListener(listener);
        return button;
    }
}
