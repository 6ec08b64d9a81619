/*
 * Static helpers that build views and drawables in code for a dark palette, converting every size
 * given in dp with the display density. Every button goes through configureButton for text,
 * colors, padding and a pressed-state background. The icon and session variants then replace the
 * background and padding, and draw a single centred icon through CenteredIconButton. updateIcon
 * depends on that class, so it only works on buttons made by iconButton or a sessionButton
 * variant.
 */
package com.lorleno.android.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorleno.android.R;

public final class DeskUi {
    public static final int BACKGROUND = 0xFF090A0C, SURFACE = 0xFF191C20, BORDER = 0xFF30343A, INK = 0xFFF5F6F8, MUTED = 0xFF9CA3AF, BLUE = 0xFF0A84FF, RED = 0xFFFF655E;
    public static final int SESSION_INK = 0xFF27220F, SESSION_YELLOW = 0xFFF4C542, DISCONNECT_RED = 0xFFD92D3E;

    private DeskUi() {}

    /**
     * Example: 48 dp at density 2.625 gives Math.round(126.0) = 126 px.
     */
    public static int dp(Context context, float value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }

    /**
     * Radius is in dp. A non-zero stroke color adds a 1 dp border, so 0 means no border.
     */
    public static GradientDrawable shape(Context context, int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(context, radius));
        if (stroke != 0) drawable.setStroke(dp(context, 1), stroke); return drawable;
    }

    public static Drawable ripple(Context context, int color, int radius) {
        // The pressed color brightens each channel by 18, capped at 255. Example: 0xFF25272C
        // becomes 0xFF37393E. A fully transparent color 0 uses a faint white instead.
        StateListDrawable states = new StateListDrawable(); int pressed = color == 0 ? 0x20FFFFFF : Color.argb(Math.min(255, Color.alpha(color) + 18), Math.min(255, Color.red(color) + 18), Math.min(255, Color.green(color) + 18), Math.min(255, Color.blue(color) + 18));
        // StateListDrawable uses the first matching state, so the pressed entry must come before
        // the empty set, which matches every state.
        states.addState(new int[] { android.R.attr.state_pressed }, shape(context, pressed, radius, 0)); states.addState(new int[] {}, shape(context, color, radius, 0));
        return states;
    }

    public static TextView text(Context context, String value, int size, int color, boolean bold) {
        // The size is in sp, the default unit of setTextSize.
        TextView view = new TextView(context); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setIncludeFontPadding(false); if (bold) view.setTypeface(null, Typeface.BOLD); return view;
    }

    public static Drawable drawable(Context context, int resource, int color, int sizeDp) {
        // mutate keeps the tint from spreading to other users of the same resource. The bounds are
        // set here because CenteredIconButton and setCompoundDrawables take their size from them.
        Drawable drawable = context.getDrawable(resource).mutate(); drawable.setTint(color); drawable.setBounds(0, 0, dp(context, sizeDp), dp(context, sizeDp)); return drawable;
    }

    public static ImageView icon(Context context, int resource, int color, int sizeDp) {
        ImageView view = new ImageView(context); view.setImageDrawable(drawable(context, resource, color, sizeDp)); view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); return view;
    }

    public static Button button(Context context, String label, Runnable action) { return configureButton(new Button(context), label, action); }

    private static Button configureButton(Button button, String label, Runnable action) {
        Context context = button.getContext(); button.setText(label); button.setTextSize(15); button.setAllCaps(false); button.setIncludeFontPadding(false); button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Disabled buttons show muted text, and all other states show ink.
        button.setTextColor(new ColorStateList(new int[][] { new int[] { -android.R.attr.state_enabled }, new int[] {} }, new int[] { MUTED, INK }));
        button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(dp(context, 48)); button.setMinimumHeight(dp(context, 48)); button.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8)); button.setGravity(Gravity.CENTER);
        // Removing the state list animator drops the default press elevation animation.
        button.setElevation(0); button.setStateListAnimator(null); button.setBackground(ripple(context, 0xFF25272C, 10)); button.setOnClickListener(view -> action.run()); return button;
    }

    public static Button iconButton(Context context, int resource, String contentDescription, Runnable action) {
        Button button = configureButton(new CenteredIconButton(context, drawable(context, resource, INK, 24)), "", action);
        button.setBackground(ripple(context, 0, 12)); button.setPadding(0, 0, 0, 0); button.setContentDescription(contentDescription); button.setTooltipText(contentDescription); return button;
    }

    /**
     * Any Button not built by iconButton or a sessionButton variant fails this cast.
     */
    public static void updateIcon(Button button, int resource, int color, int sizeDp) { ((CenteredIconButton)button).setIcon(drawable(button.getContext(), resource, color, sizeDp)); }

    public static Button sessionButton(Context context, boolean disconnection, String contentDescription, Runnable action) {
        return sessionButton(context, disconnection, contentDescription, 52, action);
    }

    public static Button sessionButton(Context context, boolean disconnection, String contentDescription, int diameterDp, Runnable action) {
        // The icon takes 24/52 of the diameter for disconnection and 2/3 otherwise. Example: 52 dp
        // gives a 24 dp or 35 dp icon.
        return sessionButton(context, disconnection, contentDescription, diameterDp, Math.round(disconnection ? diameterDp * 24f / 52f : diameterDp * 2f / 3f), action);
    }

    public static Button sessionToolbarButton(Context context, boolean disconnection, String contentDescription, int heightDp, Runnable action) {
        Button button = sessionButton(context, disconnection, contentDescription, 24, 16, action);
        // Example: heightDp 48 gives a vertical inset of 12 dp, so the 24 dp shape sits centred
        // inside a 44 by 48 dp touch target.
        int inset = dp(context, 10); int vertical = dp(context, (heightDp - 24) / 2f);
        button.setBackground(new InsetDrawable(button.getBackground(), inset, vertical, inset, vertical));
        button.setMinWidth(dp(context, 44)); button.setMinimumWidth(dp(context, 44)); button.setMinHeight(dp(context, heightDp)); button.setMinimumHeight(dp(context, heightDp)); return button;
    }

    private static Button sessionButton(Context context, boolean disconnection, String contentDescription, int diameterDp, int iconDp, Runnable action) {
        int resource = disconnection ? R.drawable.ic_disconnect : R.drawable.ic_stop_session;
        Drawable symbol = drawable(context, resource, disconnection ? Color.WHITE : SESSION_INK, iconDp);
        Button button = configureButton(new CenteredIconButton(context, symbol), "", action);
        // Clearing the background tint keeps the theme from recoloring the red or yellow shape.
        button.setContentDescription(contentDescription); button.setTooltipText(contentDescription); button.setBackgroundTintList(null);
        // Disconnection uses a rounded square with a radius of 12/52 of the diameter; the other
        // button uses half the diameter, which makes a circle.
        button.setBackground(ripple(context, disconnection ? DISCONNECT_RED : SESSION_YELLOW, disconnection ? Math.round(diameterDp * 12f / 52f) : diameterDp / 2));
        button.setPadding(0, 0, 0, 0); button.setMinWidth(dp(context, diameterDp)); button.setMinimumWidth(dp(context, diameterDp)); button.setMinHeight(dp(context, diameterDp)); button.setMinimumHeight(dp(context, diameterDp));
        return button;
    }

    public static void leadingIcon(Button button, int resource) {
        // Icons are 22 dp; the bounds set by drawable are required for setCompoundDrawables to
        // show them.
        button.setCompoundDrawables(drawable(button.getContext(), resource, INK, 22), null, null, null);
        button.setCompoundDrawablePadding(dp(button.getContext(), 8));
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }

    // Draws only its icon, centred, instead of the regular button text.
    private static final class CenteredIconButton extends Button {
        /**
         * Its bounds size decides the drawn size, and onDraw moves its position on every pass.
         */
        private Drawable drawable;
        CenteredIconButton(Context context, Drawable drawable) { super(context); this.drawable = drawable; }
        void setIcon(Drawable drawable) { this.drawable = drawable; invalidate(); }
        @Override protected void onDraw(Canvas canvas) {
            int width = drawable.getBounds().width(), height = drawable.getBounds().height();
            // Re-centering on every draw keeps the icon in the middle after any resize or layout
            // change.
            int left = (getWidth() - width) / 2, top = (getHeight() - height) / 2;
            drawable.setBounds(left, top, left + width, top + height);
            // Disabled buttons draw the icon at alpha 102 of 255, about 40 percent.
            drawable.setAlpha(isEnabled() ? 255 : 102); drawable.draw(canvas);
        }
        /**
         * There is no text, so there is no baseline for baseline alignment to use.
         */
        @Override public int getBaseline() { return -1; }
    }
}
