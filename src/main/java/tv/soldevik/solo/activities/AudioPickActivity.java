/*
 * Screen that hosts the music picker fragments in one container and swaps them whenever a fragment
 * posts EventChangeAudioFragment on the event bus.
 */
package tv.soldevik.solo.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.events.EventChangeAudioFragment;
import tv.soldevik.solo.fragments.audio.AudioMainFragment;

/**
 * Music picker: AudioMainFragment, then an artist's or album's songs. AudioTrackFragment sets the
 * result (PARAM_TRACK, PARAM_TRACK_TEXT) and finishes; back pops the songs or cancels.
 */
public class AudioPickActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_pick);
        // Only on first creation; after recreation the fragment manager restores the current
        // fragment, and replacing it here would send the user back to the main list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.flAudioContainer, new AudioMainFragment()).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so a fragment change posted while the screen
        // is stopped is not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventChangeAudioFragment event) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.flAudioContainer, event.getFragment());
        // With the back stack entry, back returns to the replaced fragment; without it the old
        // fragment is gone for good.
        if (event.isAddToBackStack()) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
