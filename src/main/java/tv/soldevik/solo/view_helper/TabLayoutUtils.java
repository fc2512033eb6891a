/*
 * Enables or disables every tab of a TabLayout at once by walking the children of its first child.
 */
package tv.soldevik.solo.view_helper;

import android.support.design.widget.TabLayout;
import android.view.ViewGroup;

public class TabLayoutUtils {

    /**
     * The tab views are the children of the TabLayout's only child, its tab strip.
     */
    public static void setTabsEnabled(TabLayout tabLayout, boolean enabled) {
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setEnabled(enabled);
        }
    }
}
