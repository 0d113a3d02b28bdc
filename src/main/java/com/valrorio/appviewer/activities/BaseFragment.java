package com.valrorio.appviewer.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import java.util.TreeSet;

/**
 * Base of the screens in MainActivity; what a screen shows lives in its arguments Bundle.
 */
public class BaseFragment extends Fragment {

    protected final WhitelabelLogger logger = WhitelabelLogger.getLogger(getClass().getSimpleName());

    /**
     * The class name and every argument sorted by name: equal keys show the same thing.
     */
    public String getKey() {
        StringBuilder key = new StringBuilder(getClass().getName());
        Bundle args = getArguments();
        if (args != null) {
            for (String name : new TreeSet<>(args.keySet())) {
                key.append('|').append(name).append('=').append(args.get(name));
            }
        }
        return key.toString();
    }

    public boolean shouldAddToBackStack() {
        return true;
    }

    /**
     * True when the screen consumed the back press.
     */
    public boolean handleBackPress() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        BaseActivity.register(this);
    }

    @Override
    public void onStop() {
        BaseActivity.unregister(this);
        super.onStop();
    }

    /**
     * A padded vertical layout with a TextView for each non-null, non-empty line.
     */
    static LinearLayout column(Context context, Object... lines) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        addLines(layout, lines);
        return layout;
    }

    /**
     * Adds the non-empty lines; the layout's first line is the larger title.
     */
    static void addLines(LinearLayout layout, Object... lines) {
        for (Object line : lines) {
            if (line != null && !line.toString().isEmpty()) {
                TextView text = new TextView(layout.getContext());
                text.setText(line.toString());
                text.setTextSize(layout.getChildCount() == 0 ? 20 : 16);
                layout.addView(text);
            }
        }
    }

    static void addButton(LinearLayout layout, CharSequence label, View.OnClickListener listener) {
        Button button = new Button(layout.getContext());
        button.setText(label);
        button.setOnClickListener(listener);
        layout.addView(button);
    }
}
