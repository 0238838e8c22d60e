/*
 * Lets the user type an equation on a custom calculator keyboard, submits it to the KrApi solving
 * pipeline, and shows the results with progress bars and ad banners. onCreateView takes shared
 * objects from the host activity (keyboard, configuration, examples, tracker) and links them to a
 * new KrApiRendering, KrApiChecker and KrApiInput through listeners. The checker reports progress
 * and completion, and the rendering fills sessions and toggles the banner panel.
 * solveButtonClicked normalizes the typed text, caches it per base pod, wraps it in JSON and
 * passes it to KrApiInput. The activity's per-pod caches restore the last input and rendered HTML
 * when the view is recreated.
 */
package self.milara.examapp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

public class EquationFragment extends Fragment {

    private ExamappActivity mHostActivity;
    /**
     * Static, so every instance shares it; each onCreateView copies the activity's current value
     * into it.
     */
    private static boolean show_ads;

    private KrApiInput krApiInput;
    private KrApiRendering krApiRendering;
    private KrApiConf krApiConf;
    CalculatorKeyboard calculatorKeyboard;

    private ProgressBar progressbar;
    private ProgressBar progressbarbottom;
    private AdView adViewTop;
    private AdView adViewBottom;
    private Button noAdsButton;

    private KrApiExamples krApiExamples;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_equation, container, false);
        final GridLayout mainPoint         = (GridLayout) rootView.findViewById(R.id.grid_container);
        final LinearLayout bannerPanel     = (LinearLayout) rootView.findViewById(R.id.banner_panel);
        noAdsButton         = (Button) rootView.findViewById(R.id.noads_button);
        mHostActivity                      = ((ExamappActivity) getActivity());
        final EditText solveInput          = (EditText) rootView.findViewById(R.id.solve);

        // The keyboard belongs to the activity and is shared, so this fragment switches it to the
        // equation layout on every view creation.
        calculatorKeyboard = mHostActivity.calculatorKeyboard;
        calculatorKeyboard.setLayout(R.layout.equation_keyboard);

        // hideKeyboard stays false when there are no arguments or the key is absent.
        Bundle fragmentBundle = getArguments();
        Boolean hideKeyboard = false;
        if (fragmentBundle != null) {
        	hideKeyboard = fragmentBundle.getBoolean("hideKeyboard", false);
        }
        calculatorKeyboard.defaultHideKeyboard = hideKeyboard;
        calculatorKeyboard.registerEditText(solveInput);

        final Button solveButton = (Button) rootView.findViewById(R.id.solve_button);
        solveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	solveButtonClicked(v);
            }
        });

        // show_ads
        show_ads = mHostActivity.show_ads;
        adViewTop = (AdView) rootView.findViewById(R.id.adViewTop);
        adViewBottom = (AdView) rootView.findViewById(R.id.adViewBottom);
        // This only sets the starting state; the checker's onComplete can make these views visible
        // again.
        if (!show_ads) {
            adViewTop.setVisibility(View.GONE);
            adViewBottom.setVisibility(View.GONE);
            noAdsButton.setVisibility(View.GONE);
        }

        // Main Block

        progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        progressbarbottom = (ProgressBar) rootView.findViewById(R.id.progressbarbottom);

        final String server_error = getString(R.string.server_error);
        krApiConf =  mHostActivity.krApiConf ;
        // The rule is set before any getBasePod call below, and that base pod keys the field
        // cache, HTML cache, tracker screen name and examples.
        krApiConf.setRule("equation.one");
        String valString = mHostActivity.getFieldCache(krApiConf.getBasePod());
        if (valString != null) {
            solveInput.setText(valString);
        }
        // Puts the cursor after any restored text.
        solveInput.setSelection(solveInput.length());

        mHostActivity.mTracker.setScreenName(krApiConf.getBasePod());
        mHostActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mHostActivity.setLauncherIcon(krApiConf.getShortName());
        krApiExamples = mHostActivity.krApiExamples;
        krApiExamples.setBasePod(krApiConf.getBasePod());

        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, mainPoint, solveButton, solveInput);
        String fullHtml = mHostActivity.getFullHtmlCache(krApiConf.getBasePod());
        // Rebuilds the previous result from cached HTML so a recreated view shows it without a new
        // request.
        if (fullHtml != null) {
            krApiRendering.createSessionFromHtml(fullHtml);
        }
        // Published on the activity so other code can reach the current rendering.
        mHostActivity.krApiRendering = krApiRendering;
        krApiRendering.setRenderingListener(new KrApiRenderingListener(){
            @Override
            public void onChoiceExample(String pod_name, String fieldName, String fieldVal) {
                // Only the "solve" field maps to an input here; other field names and the array
                // variant are ignored.
                if ( fieldName.equals("solve")) {
                    solveInput.setText(fieldVal);
                }
            }
            @Override
            public void onChoiceExample(String pod_name, String fieldName, String[] fieldValLst) {
            }
            @Override
            public void closeSessionButton() {
                // Clearing the cached HTML keeps a closed session from being restored on the next
                // onCreateView, and every banner is hidden with it.
                mHostActivity.clearFullHtmlCache(krApiConf.getBasePod());
                adViewBottom.setVisibility(View.GONE);
                adViewTop.setVisibility(View.GONE);
                noAdsButton.setVisibility(View.GONE);
                bannerPanel.setVisibility(View.GONE);
            }
            @Override
            public void showBannerPanel(boolean isShow) {
                // True only shows the banner panel; false does not hide the panel but makes both
                // ad views visible.
                if (isShow) {
                    bannerPanel.setVisibility(View.VISIBLE);
                } else {
                    adViewBottom.setVisibility(View.VISIBLE);
                    adViewTop.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCountProgressBar(int count) {
                // Sets the maximum to the pod count, and onNext sets progress to completed pods;
                // with count 5 and 3 complete the bar is at 60%.
                progressbar.setMax(count);
            }
            @Override
            public void removeBlurredClicked() {
                mHostActivity.noAdsClickedBase();
            }
            @Override
            public void fullHtmlComplete(String fullHtml) {
                // Stores the finished HTML under the base pod for the restore step above.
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
                hideProgressBar();
                if (show_ads) {
                    mHostActivity.displayInterstitial();
                }

                // krApiInput is assigned later in onCreateView, so this read relies on completion
                // arriving only after submission.
                Boolean fullShowAds = (show_ads && krApiInput.showAds);
                // && binds tighter than ||, so ads show when blurred mode is on and the panel is
                // gone, or when fullShowAds is true; for example, show_ads false, withBlurred true
                // and panel GONE still makes them visible.
                if (krApiConf.withBlurred() && bannerPanel.getVisibility() == View.GONE || fullShowAds) {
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
                // Reached when the checker stops retrying: the progress bars are hidden and a
                // short server-error toast is shown.
                $.with(mHostActivity).toast(server_error, Toast.LENGTH_SHORT);
            }
        });

        // Input needs both the rendering and the checker, since it starts the check whose
        // callbacks drive the listeners above.
        krApiInput = new KrApiInput(mHostActivity, krApiConf);
        krApiInput.setRendering(krApiRendering);
        krApiInput.setChecker(krapiChecker);
        krApiInput.setInputListener(new KrApiInputListener(){
            @Override
            public void onAddOk() {
            }
            @Override
            public void onChoicer() {
                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("KrApiEvent")
                        .setAction("Choicer")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }

        });

        krApiExamples.setExamplesListener(new KrApiExamplesListener(){

            @Override
            public void onComplete(String pod_name, JSONArray examples) {
                // Examples are rendered before the progress bar is hidden and the event is logged.
                krApiRendering.showExamples(pod_name, examples);
                hideProgressBar();
                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("KrApiEvent")
                        .setAction("Examples")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }

        });

        // Ads are requested in the same two cases where onComplete can make the ad views visible.
        if (show_ads || krApiConf.withBlurred()) {
            AdRequest adRequestForTop = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice(getString(R.string.ads_device_id))
                    .build();
            adViewTop.loadAd(adRequestForTop);

            AdRequest adRequestForBottom = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice(getString(R.string.ads_device_id))
                    .build();
            adViewBottom.loadAd(adRequestForBottom);
        }

        return rootView;
    }

    public void solveButtonClicked(View button){

        mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("SolveButton")
                .setAction("Start")
                .setLabel(krApiConf.getBasePod())
                .build());

        // Looked up from rootView on each click, so onCreateView must have run first.
        EditText solveInput = ((EditText) rootView.findViewById(R.id.solve));

        // Clearing focus and hiding the calculator keyboard come before the text is read, so the
        // keyboard is closed even when the input is empty and the method returns early.
        solveInput.clearFocus();
        calculatorKeyboard.hideCalculatorKeyboard();

        // Locale.US gives the same lowercase on every device locale, so the cache key text and
        // request do not vary with language settings.
        String solve = solveInput.getText().toString().trim().toLowerCase(Locale.US);

        // The "Start" event is already sent, but empty input is neither cached nor submitted.
        if (solve.equals("")) return;

        // Stays null if building the JSON fails, which blocks submission below.
        JSONObject inputData = null;

        try {
            // The payload carries two keys, "solve" with the normalized text and "x".
            inputData = new JSONObject()
                    .put("solve", solve)
                    .put("x", "x");

        } catch (JSONException e) {
            String err_msg = getString(R.string.err_invalid_input);
            $.with(mHostActivity).toast(err_msg, Toast.LENGTH_SHORT);
            mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("SolveButton")
                    .setAction("Invalid")
                    .setLabel(krApiConf.getBasePod())
                    .build());
        }
        // The text is cached even when the JSON could not be built, so it is still restored on the
        // next view.
        mHostActivity.setFieldCache(krApiConf.getBasePod(), solve);

        if (inputData != null) {
            // The bar is shown before submission and hidden by the checker's onComplete,
            // onStopAttempts or the examples listener.
            showProgressBar();
            krApiInput.addIfPossible(inputData, null);
            mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("SolveButton")
                    .setAction("Finish")
                    .setLabel(krApiConf.getBasePod())
                    .build());
        }

    }

    /**
     * Progress is reset to 0 so the next run starts from an empty bar.
     */
    public void hideProgressBar() {
        progressbar.setVisibility(View.GONE);
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.GONE);
    }

    /**
     * Resetting here covers the case where a previous run left progress set.
     */
    public void showProgressBar() {
        progressbar.setVisibility(View.VISIBLE);
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.VISIBLE);
    }
}
