/*
 * Drives an on-screen KeyboardView that stands in for the system soft keyboard on registered
 * EditText fields. Key presses go to whichever EditText has window focus at that moment, so one
 * instance can serve several fields. The host activity and keyboard view are fixed at
 * construction, while setLayout can swap the key layout later. Registered fields show the view
 * when they gain focus or are clicked, and hide it when focus leaves; every show or hide also
 * closes the system input method.
 */
package self.milara.examapp;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class CalculatorKeyboard {

    public Boolean defaultHideKeyboard = true;
    private Activity mHostActivity;
    private KeyboardView mKeyboardView;


    /**
     * The host must already have its content view set, because the KeyboardView is looked up by
     * viewid and used at once; layoutid names the keyboard XML that supplies the keys.
     */
    public CalculatorKeyboard(Activity host, int viewid, int layoutid)
    {
        // Hide default soft keyboard
        host.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mHostActivity= host;

        // Lookup the KeyboardView
        mKeyboardView= (KeyboardView)host.findViewById(viewid);
        mKeyboardView.setKeyboard(new Keyboard(host,layoutid));

        // Disable key preview popups
        mKeyboardView.setPreviewEnabled(false);

        // Raises the keyboard above its sibling views so it draws over the layout it shares a
        // parent with.
        mKeyboardView.bringToFront();

        mKeyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
            @Override public void onKey(int primaryCode, int[] keyCodes) {
                if (primaryCode == Keyboard.KEYCODE_CANCEL || primaryCode == Keyboard.KEYCODE_DONE) {
                    hideCalculatorKeyboard();
                } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
                    View focus = mHostActivity.getWindow().getCurrentFocus();
                    if (!(focus instanceof EditText)) return;
                    EditText field = (EditText) focus;
                    // A non-empty selection is deleted whole, ordered with min/max because a
                    // selection can run backwards. Otherwise only the character before the cursor
                    // is removed, and nothing happens at position 0. Example: a cursor at 3
                    // removes the range 2..3.
                    int start = field.getSelectionStart(), end = field.getSelectionEnd();
                    if (start != end) field.getText().delete(Math.min(start, end), Math.max(start, end));
                    else if (start > 0) field.getText().delete(start - 1, start);
                } else {
                    // Any other key inserts its primary code cast to a char, so each key's code
                    // must be the very character it types.
                    onText(String.valueOf((char) primaryCode));
                }
            }
            @Override public void onText(CharSequence text) {
                View focus = mHostActivity.getWindow().getCurrentFocus();
                if (!(focus instanceof EditText)) return;
                EditText field = (EditText) focus;
                // Selection bounds are -1 when the field has no cursor, so they are clamped to 0.
                // The selected range is then replaced with text, or text is inserted when start
                // equals end. Example: a selection of 5..2 becomes replace(2, 5, text).
                int start = Math.max(field.getSelectionStart(), 0), end = Math.max(field.getSelectionEnd(), 0);
                field.getText().replace(Math.min(start, end), Math.max(start, end), text);
            }
            @Override public void onPress(int primaryCode) {}
            @Override public void onRelease(int primaryCode) {}
            @Override public void swipeLeft() {}
            @Override public void swipeRight() {}
            @Override public void swipeDown() {}
            @Override public void swipeUp() {}
        });
    }

    public void setLayout(int layoutid) {
        mKeyboardView.setKeyboard(new Keyboard(mHostActivity, layoutid));
    }

    public boolean isCalculatorKeyboardVisible()
    {
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }

    public void showCalculatorKeyboard()
    {
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);

        // Both show and hide also close the system input method, so the two keyboards are not on
        // screen together.
        hideSoftKeyboard();
    }

    public void hideCalculatorKeyboard()
    {
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);

        hideSoftKeyboard();
    }

    public void hideSoftKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) mHostActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mHostActivity.findViewById(android.R.id.content).getWindowToken(), 0);
    }

    public void registerEditText(EditText editText)
    {
        // The field keeps its cursor but never opens the system soft keyboard.
        editText.setShowSoftInputOnFocus(false);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) showCalculatorKeyboard(); else hideCalculatorKeyboard();
            }
        });
        // Clicking a field that already has focus fires no focus change, so the click also shows
        // the keyboard again, for example after Done has hidden it.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showCalculatorKeyboard();
            }
        });
    }
}
