package com.valrorio.appviewer.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the screens shown in MainActivity's container and bottom sheet. What a screen is given
 * by its caller lives in its arguments Bundle, so a recreated fragment keeps it, and the same
 * arguments make the same key.
 */
public class BaseFragment extends Fragment {

    protected final WhitelabelLogger logger = WhitelabelLogger.getLogger(getClass().getSimpleName());

    /**
     * Identifies the screen and what it shows: the class name followed by every argument, sorted by
     * name. Two fragments with the same key show the same thing, which is how reselecting the
     * screen already shown is detected.
     */
    public String getKey() {
        StringBuilder key = new StringBuilder(getClass().getName());
        Bundle args = getArguments();
        if (args != null) {
            List<String> names = new ArrayList<>(args.keySet());
            Collections.sort(names);
            for (String name : names) {
                key.append('|').append(name).append('=').append(keyPart(args.get(name)));
            }
        }
        return key.toString();
    }

    /**
     * Editor keys, placemarks and links are compared by what they point at, not by identity, so
     * that a key built again for the same map gives the same screen key.
     */
    private static String keyPart(Object value) {
        if (value instanceof EditorKey) {
            StringBuilder path = new StringBuilder();
            for (EditorKey k = (EditorKey) value; k != null; k = k.getParent()) {
                path.insert(0, "/" + k.getId());
            }
            return path.toString();
        } else if (value instanceof Placemark) {
            return keyPart(((Placemark) value).getKey());
        } else if (value instanceof Link) {
            Link link = (Link) value;
            return link.getKind() + ":" + link.getId() + ":" + link.getInviteId() + ":" + link.getTitle();
        } else if (value instanceof Collection) {
            StringBuilder items = new StringBuilder("[");
            for (Object item : (Collection<?>) value) {
                if (items.length() > 1) {
                    items.append(',');
                }
                items.append(keyPart(item));
            }
            return items.append(']').toString();
        }
        return String.valueOf(value);
    }

    /**
     * Whether showing this screen pushes a back stack entry.
     */
    public boolean shouldAddToBackStack() {
        return true;
    }

    /**
     * Gives the screen the first chance at the back press; true when it consumed it.
     */
    public boolean handleBackPress() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only screens with @Subscribe methods can register; the others would make EventBus throw.
        if (BaseActivity.hasSubscriberMethods(getClass()) && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    /**
     * The arguments Bundle, created when the caller set none, so values can always be kept there.
     */
    protected Bundle arguments() {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        return args;
    }
}
