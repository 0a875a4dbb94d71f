/*
 * Builds a popup tip from the settings collected in Builder and shows it below an anchor view.
 * show inflates the layout, fills its text view and wires the close behaviour; dismiss closes
 * whichever popup show made last. The dismiss listener runs from the popup's own dismiss callback,
 * so it fires however the tip closes, whether by a touch or by dismiss().
 */
package com.fendavel.irisco.videodoorbell.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A text tip shown in a popup next to the view it explains (the settings' info icons). It closes
 * on a touch inside or outside when asked to, and then tells its dismiss listener.
 */
public class SimpleTooltip {
    private final Builder builder;
    /**
     * Null until show is called. Each show makes a new popup, and only the latest one is kept
     * here.
     */
    private PopupWindow popup;

    /** Told when the tip closes. */
    public interface OnDismissListener {
        void onDismiss(SimpleTooltip tooltip);
    }

    private SimpleTooltip(Builder builder) {
        this.builder = builder;
    }

    /** Shows the tip beside its anchor. */
    public void show() {
        View content = LayoutInflater.from(builder.context).inflate(builder.layout, null);
        ((TextView) content.findViewById(builder.textId)).setText(builder.text);
        // The popup wraps the inflated content. Its focusable flag comes from the builder, so a
        // focusable tip takes key focus from the screen below.
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, builder.focusable);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Outside touches may close the tip when either outside dismissal or modal is on.
        popup.setOutsideTouchable(builder.dismissOnOutsideTouch || builder.modal);
        if (builder.dismissOnInsideTouch) {
            // Any click on the tip's own content closes it through dismiss, which in turn runs the
            // dismiss listener.
            content.setOnClickListener(v -> dismiss());
        }
        popup.setOnDismissListener(() -> {
            if (builder.onDismissListener != null) {
                builder.onDismissListener.onDismiss(this);
            }
        });
        // Only END gravity shifts the tip, and the float padding is truncated: for example, 12.7
        // gives a 12-pixel shift to the right. BOTTOM (the default) and every other gravity show
        // the tip straight under the anchor.
        int offset = builder.gravity == Gravity.END ? (int) builder.animationPadding : 0;
        popup.showAsDropDown(builder.anchorView, offset, 0);
    }

    public void dismiss() {
        // Before the first show there is no popup, so nothing happens.
        if (popup != null) {
            popup.dismiss();
        }
    }

    /** Collects what the tip shows and how it behaves. */
    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text;
        private int gravity = Gravity.BOTTOM;
        /**
         * Both touch options default to true, so a tip closes on any touch unless told otherwise.
         */
        private boolean dismissOnOutsideTouch = true;
        private boolean dismissOnInsideTouch = true;
        private boolean modal;
        private float animationPadding;
        /**
         * Both this and textId must be set through contentView before show, which inflates this
         * layout and looks up textId inside it.
         */
        private int layout;
        private int textId;
        private boolean focusable;
        /**
         * Optional. When it is null, closing the tip informs no one.
         */
        private OnDismissListener onDismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder dismissOnOutsideTouch(boolean dismiss) {
            this.dismissOnOutsideTouch = dismiss;
            return this;
        }

        public Builder dismissOnInsideTouch(boolean dismiss) {
            this.dismissOnInsideTouch = dismiss;
            return this;
        }

        public Builder modal(boolean modal) {
            this.modal = modal;
            return this;
        }

        public Builder animationPadding(float padding) {
            this.animationPadding = padding;
            return this;
        }

        /** The tip's layout, and the id of its TextView that gets the text. */
        public Builder contentView(int layout, int textId) {
            this.layout = layout;
            this.textId = textId;
            return this;
        }

        public Builder focusable(boolean focusable) {
            this.focusable = focusable;
            return this;
        }

        public Builder onDismissListener(OnDismissListener listener) {
            this.onDismissListener = listener;
            return this;
        }

        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
