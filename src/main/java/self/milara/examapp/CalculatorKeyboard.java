package self.milara.examapp;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Wraps a KeyboardView in the host activity's layout that stands in for the system soft keyboard.
 */
class CalculatorKeyboard {

    public Boolean defaultHideKeyboard = true;
    private Activity mHostActivity;
    private KeyboardView mKeyboardView;


    /**
     * The view with viewid must already be inflated in host, since findViewById runs here.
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

        // Raised so the keyboard draws above sibling views in the same parent.
        mKeyboardView.bringToFront();
    }

    /**
     * Swaps key layouts on the same view, so each screen can bring its own keys.
     */
    public void setLayout(int layoutid) {
        mKeyboardView.setKeyboard(new Keyboard(mHostActivity, layoutid));
    }

    public boolean isCalculatorKeyboardVisible()
    {
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }

    public void showCalculatorKeyboard()
    {
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
    }

    public void hideCalculatorKeyboard()
    {
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);

        hideSoftKeyboard();
    }

    /**
     * Uses the content view's window token, so it works whichever field holds focus.
     */
    public void hideSoftKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) mHostActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mHostActivity.findViewById(android.R.id.content).getWindowToken(), 0);
    }

    public void registerEditText(EditText editText)
    {
        // The editText argument is not read; only the window's soft input mode changes.
        mHostActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
}
