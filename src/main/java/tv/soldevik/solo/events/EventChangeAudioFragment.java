/*
 * An immutable message pairing the fragment to show with a back-stack flag; both are set once and
 * only read afterwards.
 */
package tv.soldevik.solo.events;

import android.support.v4.app.Fragment;

/**
 * Asks the audio picker host to show another fragment, on the back stack when addToBackStack is set.
 */
public class EventChangeAudioFragment {
    private final Fragment fragment;
    /**
     * When this is false, the host shows the fragment without adding it to the back stack.
     */
    private final boolean addToBackStack;

    public EventChangeAudioFragment(Fragment fragment, boolean addToBackStack) {
        this.fragment = fragment;
        this.addToBackStack = addToBackStack;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public boolean isAddToBackStack() {
        return addToBackStack;
    }
}
