/*
 * Robolectric tests of the calculator keyboard. Clicking a focused field shows the keyboard, its
 * keys insert at the field's cursor or delete before it, and the back key, the OK key and Solve
 * each hide it. Each test launches the app through Harness and opens a screen from the drawer. It
 * then gives the keyboard view a size, because tap works from key coordinates.
 */
package self.milara.examapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static self.milara.examapp.Harness.field;
import static self.milara.examapp.Harness.launch;
import static self.milara.examapp.Harness.open;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CalculatorKeyboardTest {
    /**
     * Set by each test before its first tap, since tap searches this view's key list.
     */
    private KeyboardView keyboard;

    /** Taps the key with this label, as a finger would. */
    private void tap(String label) {
        for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
            if (label.equals(String.valueOf(key.label))) {
                // Aims at the centre of the key, so a key at x 0 with width 72 is hit at x 36.
                float x = key.x + key.width / 2f, y = key.y + key.height / 2f;
                long now = SystemClock.uptimeMillis();
                // A DOWN followed 10 ms later by an UP at the same point makes one complete tap,
                // and idling the main looper runs whatever the tap posted.
                keyboard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                keyboard.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // An unknown label fails the test rather than tapping nothing without notice.
        throw new AssertionError("no key " + label);
    }

    @Test
    public void typesIntoTheTappedFieldAndBackHidesThenLeaves() {
        ExamappActivity activity = launch().get();
        open(activity, LimitFragment.class);
        keyboard = (KeyboardView) activity.findViewById(R.id.keyboardview);
        assertEquals(View.GONE, keyboard.getVisibility());

        EditText function = field(activity, R.id.limit);
        function.setText("");
        function.requestFocus();
        function.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        // Gives the view 720 by 600 pixels so that taps at key coordinates land inside it.
        keyboard.layout(0, 0, 720, 600);

        tap("sin");
        tap("x");
        tap(")");
        tap("/");
        tap("x");
        assertEquals("sin(x)/x", function.getText().toString());
        tap("⌫");
        assertEquals("sin(x)/", function.getText().toString());
        // Puts the cursor after "sin" at index 3, so the next key goes in there and "sin(x)/"
        // becomes "sin2(x)/".
        function.setSelection(3);
        tap("2");
        assertEquals("sin2(x)/", function.getText().toString());

        // The first back press only hides the keyboard, and the second press, with the keyboard
        // already hidden, finishes the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, keyboard.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void doneKeyHidesAndSolveHides() {
        ExamappActivity activity = launch().get();
        open(activity, DerivativeFragment.class);
        keyboard = (KeyboardView) activity.findViewById(R.id.keyboardview);
        EditText function = field(activity, R.id.function);
        function.requestFocus();
        function.performClick();
        keyboard.layout(0, 0, 720, 600);
        // OK hides the keyboard, and a later click on the field shows it again.
        tap("OK");
        assertEquals(View.GONE, keyboard.getVisibility());

        function.performClick();
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        activity.findViewById(R.id.go_button).performClick();
        assertEquals(View.GONE, keyboard.getVisibility());
    }
}
