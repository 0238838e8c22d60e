/*
 * Polls a KrApiSession on a repeating delay until it reports completion or the retry limit is
 * passed, and reports progress to an optional listener. runChecker reads the delay and the limit
 * from resources and schedules one Runnable that reschedules itself. Each run checks the session
 * and calls the listener methods in a fixed order. The listener field is read on every run, so a
 * listener set after runChecker still receives the later callbacks.
 */
package self.milara.krapi;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

public class KrApiChecker {

    /**
     * Optional: every call is null-checked, so without a listener polling still runs but reports
     * nothing.
     */
    private KrApiCheckerListener checkListener;

    public KrApiChecker() {}

    public void runChecker(Activity act, final KrApiSession session) {
        // The resource value is multiplied by 1000 because postDelayed takes milliseconds; for
        // example, 5 gives 5000.
        final Integer timeout = act.getResources().getInteger(R.integer.krapi_checker_timeout) * 1000;
        final Integer attempts = act.getResources().getInteger(R.integer.krapi_checker_attempts);

        // The no-argument Handler posts to the calling thread's Looper, so runChecker must be
        // called on a thread that has one.
        final Handler handler = new Handler();
        // A one-element array lets the anonymous Runnable change the count held in a final local.
        final Integer[] counter = {0};
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Runs with a counter of 0 through attempts poll the session, so attempts 3 gives
                // four polls; the fifth run stops without checking the session.
                if (counter[0] > attempts) {
                    Log.d("KrApiChecker","Stop Handler on MAX Attempts");
                    // Removes everything queued on this Handler, not only this runnable.
                    handler.removeCallbacksAndMessages(null);
                    if (checkListener != null)
                        checkListener.onStopAttempts();
                }
                else {
                    // проверим сессию на завершение обработки
                    boolean isComplete = session.isComplete();

                    // Checked on every poll, so onSessionSuccess can fire more than once, and on
                    // the completing poll it fires before onComplete.
                    if (session.isSuccess() && checkListener != null)
                        checkListener.onSessionSuccess();

                    if (isComplete) {
                        Log.d("KrApiChecker","Stop Handler");
                        handler.removeCallbacksAndMessages(null);

                        if (checkListener != null) {
                            checkListener.onComplete();
                            checkListener.onTick(session);
                        }
                    }
                    else {
                        // The next poll is queued before the listener callbacks run.
                        handler.postDelayed(this, timeout);
                        if (checkListener != null)
                            checkListener.onNext(session);

                        counter[0]++;
                        if (checkListener != null)
                            checkListener.onTick(session);
                    }
                }
            }
        };
        // The first poll happens after one full delay, not immediately.
        handler.postDelayed(runnable, timeout);

    }

    public void setCheckListener(KrApiCheckerListener listen) {
        this.checkListener = listen;
    }

}
