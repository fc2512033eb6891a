/*
 * Wraps a CountDownTimer that fires every 100 ms, turning its ticks into whole seconds left and
 * keeping running true between start and a finish or cancel.
 */
package tv.soldevik.solo.view_helper;

import android.os.CountDownTimer;

/**
 * CountDownTimer that reports its start and whether it finished or was cancelled. Ticks come every
 * 100 ms, so the last second (secondsLeft 0) is reported too.
 */
public class CountDownTimerWrapper {

    public interface OnCountDownTimerWrapperListener {
        void onTick(long secondsLeft);

        void onFinish(boolean canceled);

        void onStart();
    }

    private final OnCountDownTimerWrapperListener listener;
    private final CountDownTimer timer;
    private boolean running;

    public CountDownTimerWrapper(long millisInFuture, final OnCountDownTimerWrapperListener listener) {
        this.listener = listener;
        timer = new CountDownTimer(millisInFuture, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates: with 2500 ms left it reports 2, and below 1000 ms it
                // reports 0.
                listener.onTick(millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                running = false;
                listener.onFinish(false);
            }
        };
    }

    public void start() {
        running = true;
        listener.onStart();
        timer.start();
    }

    public void cancel() {
        // After cancel, the timer's own onFinish does not run, so onFinish(true) here is the only
        // finish report.
        timer.cancel();
        running = false;
        listener.onFinish(true);
    }

    public boolean isRunning() {
        return running;
    }
}
