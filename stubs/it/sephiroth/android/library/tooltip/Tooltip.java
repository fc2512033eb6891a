// Stand-in for the target tooltip library (it.sephiroth.android.library.targettooltip): shows the text in a
// PopupWindow by the anchor view and reports shown, closed (tap on it or outside) and hidden to its Callback.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {

    /**
     * Only BOTTOM exists here and anchor() ignores it, so the popup always drops below the anchor,
     * whereas the library offers more gravities.
     */
    public enum Gravity { BOTTOM }

    public interface Callback {
        void onTooltipClose(TooltipView tooltip, boolean fromUser, boolean containsTouch);

        void onTooltipFailed(TooltipView view);

        void onTooltipShown(TooltipView view);

        void onTooltipHidden(TooltipView view);
    }

    public interface TooltipView {
        void show();
    }

    public static final class Builder {
        private View anchor;
        private CharSequence text;
        private Callback callback;

        /**
         * The id is ignored in this stub, whereas the library keeps it to identify the tooltip.
         */
        public Builder(int id) {
        }

        public Builder anchor(View view, Gravity gravity) {
            this.anchor = view;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder withCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static TooltipView make(Context context, Builder builder) {
        return new PopupTooltipView(context, builder);
    }

    private static final class PopupTooltipView implements TooltipView, View.OnClickListener,
            PopupWindow.OnDismissListener {
        private final Builder builder;
        private final PopupWindow popup;
        private boolean containsTouch;

        PopupTooltipView(Context context, Builder builder) {
            this.builder = builder;
            int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
            TextView textView = new TextView(context);
            textView.setText(builder.text);
            textView.setTextColor(Color.WHITE);
            textView.setBackgroundColor(0xE0303030);
            textView.setPadding(2 * pad, pad, 2 * pad, pad);
            textView.setOnClickListener(this);
            popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popup.setOutsideTouchable(true);
            popup.setOnDismissListener(this);
        }

        @Override
        public void show() {
            View anchor = builder.anchor;
            if (anchor == null || anchor.getWindowToken() == null) {
                if (builder.callback != null) {
                    builder.callback.onTooltipFailed(this);
                }
                return;
            }
            View content = popup.getContentView();
            content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int x = (anchor.getWidth() - content.getMeasuredWidth()) / 2;
            popup.showAsDropDown(anchor, x, 0);
            if (builder.callback != null) {
                builder.callback.onTooltipShown(this);
            }
        }

        @Override
        public void onClick(View v) {
            containsTouch = true;
            popup.dismiss();
        }

        @Override
        public void onDismiss() {
            if (builder.callback != null) {
                builder.callback.onTooltipClose(this, true, containsTouch);
                builder.callback.onTooltipHidden(this);
            }
        }
    }
}
