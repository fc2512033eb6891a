/*
 * Implements every Tooltip.Callback method with an empty body. A subclass can override only the
 * tooltip events it cares about, and a plain instance ignores all of them.
 */
package tv.soldevik.solo.interfaces;

import it.sephiroth.android.library.tooltip.Tooltip;

public class SimpleToolTipCallback implements Tooltip.Callback {

    @Override
    public void onTooltipClose(Tooltip.TooltipView tooltipView, boolean fromUser, boolean containsTouch) {

    }

    @Override
    public void onTooltipFailed(Tooltip.TooltipView tooltipView) {

    }

    @Override
    public void onTooltipShown(Tooltip.TooltipView tooltipView) {

    }

    @Override
    public void onTooltipHidden(Tooltip.TooltipView tooltipView) {

    }
}
