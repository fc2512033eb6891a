/*
 * Logs each lifecycle callback of a fragment under a tag taken from the runtime subclass's simple
 * name, so a PageImageFragment logs as "PageImageFragment". Each override calls the superclass and
 * logs while logEnabled is true. Each message includes the instance's toString so that several
 * live pages can be told apart.
 */
package tv.soldevik.solo.fragments.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base fragment used for debugging and logging lifecycle events.
 * Can be disabled by changing value of logEnabled to false.
 */
public abstract class BasePageFragment extends Fragment {

    /**
     * getClass() is resolved at runtime, so the tag names the concrete subclass even though it is
     * set in this base class.
     */
    public final String tag = this.getClass().getSimpleName();
    /**
     * Field initializers run before the constructor body, so the constructor's check already sees
     * true.
     */
    private boolean logEnabled = true;

    public BasePageFragment() {
        if (logEnabled) {
            Log.d(tag, "Constructor "+ this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (logEnabled) {
            Log.d(tag, "onCreate "+ this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (logEnabled) {
            Log.d(tag, "onCreateView "+ this);
        }
        // The base Fragment creates no view here. Subclasses inflate their own layout and call
        // this only for the log line.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (logEnabled) {
            Log.d(tag, "onViewCreated "+ this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (logEnabled) {
            Log.d(tag, "onStart "+ this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (logEnabled) {
            Log.d(tag, "onResume "+ this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (logEnabled) {
            Log.d(tag, "onPause "+ this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (logEnabled) {
            Log.d(tag, "onStop "+ this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (logEnabled) {
            Log.d(tag, "onDestroyView "+ this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (logEnabled) {
            Log.d(tag, "onDestroy "+ this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (logEnabled) {
            Log.d(tag, "onSaveInstanceState "+ this);
        }
    }
}
