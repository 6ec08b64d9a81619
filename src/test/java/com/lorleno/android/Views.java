package com.lorleno.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds a view by its text or content description, as a user would look for it. */
public final class Views {
    private Views() {
    }

    public static View find(View root, String text) {
        if (root instanceof TextView view && text.contentEquals(view.getText())) return view;
        if (root.getContentDescription() != null && text.contentEquals(root.getContentDescription())) return root;
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Shown only if it and every parent are visible. */
    public static boolean shown(View view) {
        for (View current = view; current != null; current = current.getParent() instanceof View parent ? parent : null)
            if (current.getVisibility() != View.VISIBLE) return false;
        return true;
    }
}
