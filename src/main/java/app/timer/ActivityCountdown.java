/*
 * Runs a countdown that ticks once a second and posts the remaining time, formatted as minutes and
 * seconds, and the finish event to a listener on the activity's UI thread. begin marks the
 * countdown as running and starts it. stop cancels it, clears the running flag and drops the
 * listener and activity, so ticks or queued runnables that arrive afterwards do nothing.
 */
package app.timer;

import android.app.Activity;
import android.os.CountDownTimer;

import com.valrelin.vttvfullpro.R;

public class ActivityCountdown
        extends CountDownTimer {

    public interface CountdownListener {
        void showTime(String time);
        void onDone2();
    }

    private CountdownListener listener;
    private Activity activity;
    private boolean running;

    public ActivityCountdown(Activity activity,
                             long millisInFuture,
                             CountdownListener listener) {
        super(millisInFuture, 1000);
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Produces the R.string.cdt label followed by whole minutes and leftover seconds, without
     * padding: 125000 ms gives "<label> 2 : 5", since 125000/60000 is 2 and 5000/1000 is 5.
     * Without an activity, the text starts with a space.
     */
    private String formatTime(long millisUntilFinished) {
        String txt = "";
        try {
            if(activity!=null) {
                txt = activity.getResources().getString(R.string.cdt);
            }
            txt += " " + millisUntilFinished / 60000 + " : " +
                    (millisUntilFinished % 60000) / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return txt;
    }

    private void setRunning(boolean running) {
        this.running = running;
    }

    public void stop() {
        cancel();
        setRunning(false);
        listener = null;
        activity = null;
    }

    public boolean isRunning() {
        return running;
    }

    public void begin() {
        setRunning(true);
        start();
    }

    @Override
    public void onFinish() {
        // The running flag is cleared only while an activity is attached; stop has already cleared
        // it otherwise.
        if(activity!=null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setRunning(false);
                    if (listener != null) {
                        listener.onDone2();
                    }
                }
            });
        }
    }

    @Override
    public void onTick(final long millisUntilFinished) {

        // The text is formatted on the timer's thread before posting, so the runnable captures a
        // final value.
        final String txt = formatTime(millisUntilFinished);
        if(activity!=null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.showTime(txt);
                }
            });
        }
    }
}
