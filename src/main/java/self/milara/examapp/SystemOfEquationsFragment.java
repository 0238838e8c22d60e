/*
 * Android fragment where the user types a system of equations, one per row, and sends them
 * together as a JSON array to be solved, with progress, results, examples and ads shown around it.
 * onCreateView does all the wiring. It switches the shared calculator keyboard to the
 * multi-equation layout and hooks the solve, plus and minus buttons. It sets the host activity's
 * shared conf to the "equation.many" rule and connects listeners on KrApiRendering, KrApiChecker,
 * KrApiInput and KrApiExamples. The code assumes each child of solveListLayout is a ViewGroup
 * whose child at index 1 is the row's EditText; plusButtonClicked builds rows in that shape, and
 * the solve and example handlers read them that way. Rendered HTML is cached in the host activity
 * under the base pod, so a recreated view can restore the last session.
 */
package self.milara.examapp;

import android.app.Fragment;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import self.milara.krapi.KrApiChecker;
import self.milara.krapi.KrApiCheckerListener;
import self.milara.krapi.KrApiConf;
import self.milara.krapi.KrApiExamples;
import self.milara.krapi.KrApiExamplesListener;
import self.milara.krapi.KrApiInput;
import self.milara.krapi.KrApiInputListener;
import self.milara.krapi.KrApiRendering;
import self.milara.krapi.KrApiRenderingListener;
import self.milara.krapi.KrApiSession;
import self.philbrown.droidQuery.$;

//
//   SystemOfEquations Fragment
//
public class SystemOfEquationsFragment extends Fragment {

    /**
     * Cast from getActivity(); supplies the shared conf, examples, tracker, HTML cache and
     * interstitial used throughout.
     */
    private ExamappActivity mHostActivity;

    private GridLayout solveListLayout;
    private Button noAdsButton;
    private AdView adViewBottom;
    private AdView adViewTop;
    private ProgressBar progressbar;
    private ProgressBar progressbarbottom;
    /**
     * Static, so one value is shared by every instance; it is copied from ExamappActivity.show_ads
     * each time the view is created.
     */
    private static boolean show_ads;
    private View rootView;
    private KrApiExamples krApiExamples;

    private KrApiConf krApiConf;
    private KrApiRendering krApiRendering;
    private KrApiInput krApiInput;
    /**
     * Same keyboard object that ExamappActivity holds statically, so the layout and hide default
     * set here apply to it globally.
     */
    CalculatorKeyboard calculatorKeyboard;

    public SystemOfEquationsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_system_of_equations, container, false);
        final GridLayout mainPoint = (GridLayout) rootView.findViewById(R.id.grid_container);
        final LinearLayout bannerPanel = (LinearLayout) rootView.findViewById(R.id.banner_panel);
        noAdsButton = (Button) rootView.findViewById(R.id.noads_button);

        solveListLayout = (GridLayout) rootView.findViewById(R.id.solve_list);

        mHostActivity = (ExamappActivity) getActivity();

        calculatorKeyboard = ExamappActivity.calculatorKeyboard;
        // Reset on every view creation, because the keyboard is shared with other screens.
        calculatorKeyboard.setLayout(R.layout.manyequations_keyboard);

        Bundle fragmentBundle = getArguments();
        // Defaults to false when the fragment has no arguments or the "hideKeyboard" key is
        // absent.
        Boolean hideKeyboard = false;
        if (fragmentBundle != null) {
            hideKeyboard = fragmentBundle.getBoolean("hideKeyboard", false);
        }
        calculatorKeyboard.defaultHideKeyboard = hideKeyboard;

        // Registers rows that come from the layout file; a child without an EditText at index 1
        // would fail the cast.
        for (int i = 0; i < solveListLayout.getChildCount(); i++) {
            final ViewGroup nextGroup = (ViewGroup) solveListLayout.getChildAt(i);
            final EditText nextInput = (EditText) nextGroup.getChildAt(1);
            calculatorKeyboard.registerEditText(nextInput);
        }

        final EditText solveInput = (EditText) rootView.findViewById(R.id.solve1);
        // Puts the cursor after any existing text, so keyboard input appends.
        solveInput.setSelection(solveInput.length());
        calculatorKeyboard.registerEditText(solveInput);

        final Button solveButton = (Button) rootView.findViewById(R.id.solve_button);
        solveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                solveButtonClicked(v);
            }
        });
        final Button plusButton = (Button) rootView.findViewById(R.id.plus_button);
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plusButtonClicked(v);
            }
        });
        final Button minusButton = (Button) rootView.findViewById(R.id.minus_button);
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                minusButtonClicked(v);
            }
        });

        show_ads = ExamappActivity.show_ads;

        adViewTop = (AdView) rootView.findViewById(R.id.adViewTop);
        adViewBottom = (AdView) rootView.findViewById(R.id.adViewBottom);

        // Ads start hidden when disabled; onComplete and showBannerPanel can still make them
        // visible later.
        if (!show_ads) {
            adViewTop.setVisibility(View.GONE);
            adViewBottom.setVisibility(View.GONE);
            noAdsButton.setVisibility(View.GONE);
        }

        progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        progressbarbottom = (ProgressBar) rootView.findViewById(R.id.progressbarbottom);

        // Resolved once here and captured by the onStopAttempts listener, so that callback needs
        // no resource lookup.
        final String server_error = getString(R.string.server_error);

        krApiConf = mHostActivity.krApiConf;
        // Set on the shared conf before anything below reads its base pod or short name.
        krApiConf.setRule("equation.many");

        mHostActivity.mTracker.setScreenName(krApiConf.getBasePod());
        mHostActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mHostActivity.setLauncherIcon(krApiConf.getShortName());

        krApiExamples = mHostActivity.krApiExamples;
        krApiExamples.setBasePod(krApiConf.getBasePod());

        // Rendering gets the result container, the solve button and the first input to work with.
        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, mainPoint, solveButton, solveInput);
        // Non-null only if fullHtmlComplete cached HTML for this base pod and closeSessionButton
        // has not cleared it since; the cached HTML recreates the previous session.
        String fullHtml = mHostActivity.getFullHtmlCache(krApiConf.getBasePod());
        if (fullHtml != null) {
            krApiRendering.createSessionFromHtml(fullHtml);
        }

        mHostActivity.krApiRendering = krApiRendering;
        krApiRendering.setRenderingListener(new KrApiRenderingListener() {
            @Override
            public void onChoiceExample(String pod_name, String fieldName, String fieldVal) { }

            @Override
            public void onChoiceExample(String pod_name, String fieldName, String[] fieldValLst) {

                int inputsCount = solveListLayout.getChildCount();
                if (fieldValLst.length > inputsCount) {
                    for (int j = 0; j < fieldValLst.length - inputsCount; j++)
                        plusButtonClicked(plusButton);
                } else if (fieldValLst.length < inputsCount) {
                    for (int j = 0; j < inputsCount - fieldValLst.length; j++)
                        minusButtonClicked(minusButton);
                }

                for (int i = 0; i < fieldValLst.length; i++) {
                    ViewGroup nextGroup = (ViewGroup) solveListLayout.getChildAt(i);
                    EditText nextInput = (EditText) nextGroup.getChildAt(1);

                    // Rows are resized for any field name, but text is written only for the
                    // "solve" field.
                    if (fieldName.equals("solve"))
                        nextInput.setText(fieldValLst[i]);
                }

            }

            @Override
            public void closeSessionButton() {
                // Dropping the cache stops the next onCreateView from restoring the closed
                // session.
                mHostActivity.clearFullHtmlCache(krApiConf.getBasePod());

                adViewBottom.setVisibility(View.GONE);
                adViewTop.setVisibility(View.GONE);
                noAdsButton.setVisibility(View.GONE);
                bannerPanel.setVisibility(View.GONE);
            }

            @Override
            public void showBannerPanel(boolean isShow) {
                // Each branch only shows views. Hiding the banner or the ads is left to
                // closeSessionButton and onComplete.
                if (isShow) {
                    bannerPanel.setVisibility(View.VISIBLE);
                } else {
                    adViewBottom.setVisibility(View.VISIBLE);
                    adViewTop.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCountProgressBar(int count) {
                // Paired with onNext, which sets progress to the number of completed pods. With a
                // max of 4 and 2 pods complete, the bar is half full.
                progressbar.setMax(count);
            }

            @Override
            public void removeBlurredClicked() {
                mHostActivity.noAdsClickedBase();
            }

            @Override
            public void fullHtmlComplete(String fullHtml) {
                mHostActivity.setFullHtmlCache(krApiConf.getBasePod(), fullHtml);
            }
        });

        KrApiChecker krapiChecker = new KrApiChecker();
        krapiChecker.setCheckListener(new KrApiCheckerListener() {
            @Override
            public void onNext(KrApiSession session) {
                progressbar.setProgress(session.getCompletePodNums());
            }

            @Override
            public void onSessionSuccess() {
                krApiRendering.showSession();
            }

            @Override
            public void onComplete() {
                // Runs when checking ends, after any onTick updates.
                hideProgressBar();

                if (show_ads)
                    mHostActivity.displayInterstitial();

                // Ads show in two cases: blurred content while the banner panel is hidden, or both
                // the global flag and this input's showAds are set. With show_ads true,
                // krApiInput.showAds false and no blurring, all three ad views are hidden.
                Boolean fullShowAds = show_ads && krApiInput.showAds;

                if ((krApiConf.withBlurred() && (bannerPanel.getVisibility() == View.GONE)) || fullShowAds) {
                    adViewBottom.setVisibility(View.VISIBLE);
                    adViewTop.setVisibility(View.VISIBLE);
                    noAdsButton.setVisibility(View.VISIBLE);
                } else {
                    adViewBottom.setVisibility(View.GONE);
                    adViewTop.setVisibility(View.GONE);
                    noAdsButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTick(KrApiSession session) {
                krApiRendering.fillSession(session);
            }

            @Override
            public void onStopAttempts() {
                hideProgressBar();
                // Reached when the checker gives up, so the bar is cleared and the user sees the
                // server error.
                $.with(mHostActivity).toast(server_error, Toast.LENGTH_SHORT);
            }
        });

        // Ties rendering and checker together; solveButtonClicked submits rows through this
        // object.
        krApiInput = new KrApiInput(mHostActivity, krApiConf);
        krApiInput.setRendering(krApiRendering);
        krApiInput.setChecker(krapiChecker);
        krApiInput.setInputListener(new KrApiInputListener() {
            @Override
            public void onAddOk() { }

            @Override
            public void onChoicer() {
                // Only records an analytics event; no UI changes here.
                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("KrApiEvent")
                        .setAction("Choicer")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }
        });

        krApiExamples.setExamplesListener(new KrApiExamplesListener() {
            @Override
            public void onComplete(String pod_name, JSONArray examples) {
                Log.i("ExamappActivity", "Show Examples");
                // Examples are drawn by rendering; choosing one comes back through onChoiceExample
                // above.
                krApiRendering.showExamples(pod_name, examples);
                hideProgressBar();

                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("KrApiEvent")
                        .setAction("Examples")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }
        });

        // Ads also load when the conf has blurred content, even if show_ads is false. In that case
        // the views stay GONE until onComplete or showBannerPanel reveals them.
        if (show_ads || krApiConf.withBlurred()) {
            AdRequest adRequestForTop = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice(getString(R.string.ads_device_id)).build();
            adViewTop.loadAd(adRequestForTop);

            AdRequest adRequestForBottom = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice(getString(R.string.ads_device_id)).build();
            adViewBottom.loadAd(adRequestForBottom);
        }

        return rootView;
    }

    /**
     * Appends a row shaped like the others: a numbered label at index 0 and an EditText at index
     * 1. With 2 rows, the new label reads "3.". The input is prefilled with "x + y = 1",
     * registered with the keyboard and focused.
     */
    public void plusButtonClicked(View button) {
        int nextNumber = solveListLayout.getChildCount() + 1;

        LinearLayout newLayout = new LinearLayout(mHostActivity);
        GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
        layoutParams.width = GridLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = GridLayout.LayoutParams.WRAP_CONTENT;
        newLayout.setLayoutParams(layoutParams);
        newLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView newLabel = new TextView(mHostActivity);
        newLabel.setText(nextNumber + ".");
        newLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        newLayout.addView(newLabel);

        EditText newInput = new EditText(mHostActivity);
        newInput.setText("x + y = 1");
        newInput.setSingleLine(true);
        newInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        newInput.setLayoutParams(layoutParams);

        newLayout.addView(newInput);

        newInput.setSelection(newInput.length());
        calculatorKeyboard.registerEditText(newInput);
        solveListLayout.addView(newLayout);

        newInput.requestFocus();
        // At least two rows now exist, so removal is allowed again.
        Button minusButton = (Button) rootView.findViewById(R.id.minus_button);
        minusButton.setEnabled(true);
    }

    /**
     * Removes the last row but never the only one. With 3 rows it removes index 2 and stays
     * enabled. With 2 rows it disables the passed button and removes index 1. With 1 row it does
     * nothing. The passed button is the one disabled, so callers pass the minus button.
     */
    public void minusButtonClicked(View button) {
        int lastNumber = solveListLayout.getChildCount();
        if (lastNumber == 2)
            button.setEnabled(false);

        if (lastNumber > 1)
            solveListLayout.removeViewAt(lastNumber - 1);
    }

    /**
     * Turns each row into {"solve1": left, "solve2": right}, lowercased with Locale.US. "2X = 4"
     * becomes "2x" and "4". Text without "=" gets right side "0".
     */
    public void solveButtonClicked(View button) {
        mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("SolveButton")
                .setAction("Start")
                .setLabel(krApiConf.getBasePod())
                .build());

        // Stays null until some row yields a pair; if none does, nothing is sent, no progress bar
        // is shown and no "Finish" event is tracked.
        JSONArray inputDataList = null;

        for (int i = 0; i < solveListLayout.getChildCount(); i++) {
            ViewGroup nextGroup = (ViewGroup) solveListLayout.getChildAt(i);
            EditText solveInput = (EditText) nextGroup.getChildAt(1);
            solveInput.clearFocus();

            // Called for every row. Rows processed before a chained-equality return have already
            // lost focus.
            calculatorKeyboard.hideCalculatorKeyboard();

            String solve1 = "";
            String solve2 = "";

            String solve = solveInput.getText().toString().trim().toLowerCase(Locale.US);

            if (!solve.equals("")) {
                if (solve.contains("=")) {
                    // String.split drops trailing empty strings, so "x+y=" yields one part and
                    // "a=b=c" yields three; neither is treated as two sides.
                    String[] solves = solve.split("=");
                    if (solves.length == 2) {
                        solve1 = solves[0].trim();
                        solve2 = solves[1].trim();
                    } else if (solves.length > 2) {
                        // A chained equality is not one equation: nothing is sent.
                        $.with(mHostActivity).toast(getString(R.string.err_invalid_input), Toast.LENGTH_SHORT);
                        return;
                    } else {
                        // Only the last character is cut, so this reads "x+y=" as left side "x+y"
                        // with right side "0".
                        solve1 = solve.substring(0, solve.length() - 1);
                        solve2 = "0";
                    }
                } else {
                    solve1 = solve;
                    solve2 = "0";
                }
            }

            // Skips blank rows and rows with an empty side. "= 5" splits into "" and " 5", so its
            // left side is empty. A lone "=" splits into no parts, and the last-character cut then
            // leaves "".
            if (solve1.equals("") || solve2.equals(""))
                continue;

            JSONObject rowData;
            try {
                rowData = new JSONObject().put("solve1", solve1).put("solve2", solve2);
            } catch (JSONException e) {
                String err_msg = getString(R.string.err_invalid_input);
                $.with(mHostActivity).toast(err_msg, Toast.LENGTH_SHORT);
                continue;
            }

            if (rowData != null) {
                if (inputDataList == null)
                    inputDataList = new JSONArray();
                inputDataList.put(rowData);
            }
        }

        if (inputDataList != null) {
            // Shown before submission so checker callbacks can advance it from zero.
            showProgressBar();
            // All collected rows are sent in one call, with null as the first argument.
            krApiInput.addIfPossible(null, inputDataList);

            mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("SolveButton")
                    .setAction("Finish")
                    .setLabel(krApiConf.getBasePod())
                    .build());
        }
    }

    /**
     * Progress is reset along with hiding, so a later run starts from zero even if onNext never
     * fires.
     */
    public void hideProgressBar() {
        progressbar.setVisibility(View.GONE);
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.GONE);
    }

    /**
     * Called only from solveButtonClicked, just before submission.
     */
    public void showProgressBar() {
        progressbar.setVisibility(View.VISIBLE);
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.VISIBLE);
    }
}
