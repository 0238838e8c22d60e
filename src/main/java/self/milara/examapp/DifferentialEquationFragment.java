/*
 * Builds the differential-equation screen and connects it to the solving service through the host
 * activity's shared configuration, examples object and calculator keyboard. onCreateView inflates
 * the layout, restores the last equation and cached rendered HTML, and wires a renderer, a checker
 * and an input object together through listener callbacks. A solve click trims and lowercases the
 * equation, caches it, wraps it with fixed variable entries in JSON and submits it. Checker
 * callbacks then advance the progress bar, fill and show the session, and finally set ad
 * visibility. The click handler uses fields set in onCreateView, so the view must be created
 * first.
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

public class DifferentialEquationFragment extends Fragment {
    /**
     * Set from the host activity on every onCreateView; as a static field it is shared by all
     * instances and read again in onComplete.
     */
    private static boolean show_ads;

    private View rootView;
    private ExamappActivity mHostActivity;
    private KrApiRendering krApiRendering;
    private KrApiInput krApiInput;
    private KrApiConf krApiConf;
    private KrApiExamples krApiExamples;
    private ProgressBar progressbar, progressbarbottom;
    private AdView adViewTop, adViewBottom;
    private Button noAdsButton;
    /**
     * Shared keyboard owned by the host activity; this screen sets its layout and registers the
     * equation field.
     */
    CalculatorKeyboard calculatorKeyboard;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false; the framework attaches the returned view to the container.
        rootView = inflater.inflate(R.layout.fragment_diffequation, container, false);
        final GridLayout mainPoint = (GridLayout) rootView.findViewById(R.id.grid_container);
        final LinearLayout bannerPanel = (LinearLayout) rootView.findViewById(R.id.banner_panel);
        noAdsButton = (Button) rootView.findViewById(R.id.noads_button);

        mHostActivity = (ExamappActivity) getActivity();
        final EditText solveInput =(EditText) rootView.findViewById(R.id.solve);
        calculatorKeyboard = mHostActivity.calculatorKeyboard;
        // Set on each creation because the keyboard object is shared with other screens that use
        // their own layouts.
        calculatorKeyboard.setLayout(R.layout.diffequation_keyboard);
        calculatorKeyboard.registerEditText(solveInput);

        Button solveButton = (Button) rootView.findViewById(R.id.solve_button);
        solveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                solveButtonClicked(v);
            }
        });

        show_ads = mHostActivity.show_ads;
        adViewTop = (AdView) rootView.findViewById(R.id.adViewTop);
        adViewBottom = (AdView) rootView.findViewById(R.id.adViewBottom);
        // With ads off, ad views and the no-ads button start hidden; blurred mode can still load
        // and show ads later.
        if(!show_ads) {
            adViewTop.setVisibility(View.GONE);
            adViewBottom.setVisibility(View.GONE);
            noAdsButton.setVisibility(View.GONE);
        }

        progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        progressbarbottom = (ProgressBar) rootView.findViewById(R.id.progressbarbottom);
        final String server_error = getString(R.string.server_error);

        // Set up KrApi environment
        krApiConf = mHostActivity.krApiConf; // get existent configuration from the parent activity
        // The shared configuration is switched to the differential-equation rule before its values
        // are read below.
        krApiConf.setRule("diffequation.one");
        // Restores the equation saved by solveButtonClicked for this pod; null leaves the field
        // unchanged.
        String valString = mHostActivity.getFieldCache(krApiConf.getBasePod());
        if(valString != null) solveInput.setText(valString);
        // The cursor goes to the end of any restored text.
        solveInput.setSelection(solveInput.length());

        // The base pod name is the analytics screen name and the key for both host caches.
        mHostActivity.mTracker.setScreenName(krApiConf.getBasePod());
        mHostActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mHostActivity.setLauncherIcon(krApiConf.getShortName());

        krApiExamples = mHostActivity.krApiExamples; // get existent KrApiExamples object from the parent activity
        krApiExamples.setBasePod(krApiConf.getBasePod());

        // Initialize KrApiRendering object
        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, mainPoint, solveButton, solveInput);
        String fullHtml = mHostActivity.getFullHtmlCache(krApiConf.getBasePod());
        // Cached HTML rebuilds the last result without a new request; fullHtmlComplete stores it
        // and closeSessionButton removes it.
        if(fullHtml != null) krApiRendering.createSessionFromHtml(fullHtml);
        // Stored on the host activity, replacing a renderer set there by another screen.
        mHostActivity.krApiRendering = krApiRendering;
        krApiRendering.setRenderingListener(new KrApiRenderingListener() {
            @Override
            public void onChoiceExample(String pod_name, String fieldName, String fieldVal) {
                // Only examples for the "solve" field fill the input; other field names are
                // ignored.
                if(fieldName.equals("solve"))
                    solveInput.setText(fieldVal);
            }

            @Override
            public void onChoiceExample(String pod_name, String fieldName, String[] fieldValLst) {

            }

            @Override
            public void closeSessionButton() {
                // Clearing the cached HTML keeps a closed session from being rebuilt on the next
                // view creation; all ad and banner views are then hidden.
                mHostActivity.clearFullHtmlCache(krApiConf.getBasePod());
                adViewBottom.setVisibility(View.GONE);
                adViewTop.setVisibility(View.GONE);
                noAdsButton.setVisibility(View.GONE);
                bannerPanel.setVisibility(View.GONE);
            }

            @Override
            public void showBannerPanel(boolean isShow) {
                // true shows the banner panel; false leaves it unchanged and shows both ad views.
                if(isShow) bannerPanel.setVisibility(View.VISIBLE);
                else {
                    adViewBottom.setVisibility(View.VISIBLE);
                    adViewTop.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCountProgressBar(int count) {
                // Sets the bar's maximum to the expected pod count; onNext then reports completed
                // pods, e.g. 2 of 4.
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

        // Checker callbacks update progress (onNext), fill and show the session (onTick,
        // onSessionSuccess), and end the wait through onComplete or with a server-error toast in
        // onStopAttempts.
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

                // show interstitial ads if needed
                if(show_ads) mHostActivity.displayInterstitial();

                // show ads if needed
                Boolean fullShowAds = (show_ads && krApiInput.showAds);
                // Ads are shown in blurred mode while the banner panel is GONE, or when both
                // show_ads and the input's showAds are true; otherwise the ads and the no-ads
                // button are hidden.
                if ((krApiConf.withBlurred() && bannerPanel.getVisibility() == View.GONE)
                        || fullShowAds) {
                    adViewBottom.setVisibility(View.VISIBLE);
                    adViewTop.setVisibility(View.VISIBLE);
                    noAdsButton.setVisibility(View.VISIBLE);
                }
                else {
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
                $.with(mHostActivity).toast(server_error, Toast.LENGTH_SHORT);
            }
        });

        // The input object takes the renderer and checker built above, and solveButtonClicked
        // submits through it.
        krApiInput = new KrApiInput(mHostActivity, krApiConf);
        krApiInput.setRendering(krApiRendering);
        krApiInput.setChecker(krapiChecker);

        krApiInput.setInputListener(new KrApiInputListener() {
            @Override
            public void onChoicer() {
                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("KrApiEvent")
                        .setAction("Choicer")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }

            @Override
            public void onAddOk() {

            }
        });

        krApiExamples.setExamplesListener(new KrApiExamplesListener() {
            @Override
            public void onComplete(String pod_name, JSONArray examples) {
                // Examples returned for a pod are drawn by the renderer, and the progress bar is
                // hidden once they arrive.
                krApiRendering.showExamples(pod_name, examples);
                hideProgressBar();

                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("KrApiEvent")
                        .setAction("Examples")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }
        });

        // Ads load in blurred mode even with show_ads false, since onComplete can reveal the ad
        // views then.
        if(show_ads || krApiConf.withBlurred()) {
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

    /**
     * Logs a start event, hides the keyboard and normalises the equation with trim and Locale.US
     * lowercasing, e.g. " Dy/Dx = Y " becomes "dy/dx = y". Empty input sends and caches nothing.
     */
    public void solveButtonClicked(View button){
        mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("SolveButton")
                .setAction("Start")
                .setLabel(krApiConf.getBasePod())
                .build());

        // The field is looked up in the host activity's view tree rather than in rootView.
        EditText solveInput = (EditText) mHostActivity.findViewById(R.id.solve);
        solveInput.clearFocus();
        calculatorKeyboard.hideCalculatorKeyboard();
        String solve = solveInput.getText().toString().trim().toLowerCase(Locale.US);
        if(!solve.equals("")){
            JSONObject inputData=null;

            try {
                // The equation is sent with fixed "y", "x", "dx" and "dy" entries, each mapped to
                // its own name.
                inputData = new JSONObject()
                        .put("solve", solve)
                        .put("y","y")
                        .put("x", "x")
                        .put("dx", "dx")
                        .put("dy", "dy");
            } catch (JSONException e) {
                // On a JSONException inputData stays null, so the user only gets a toast and an
                // "Invalid" event.
                String err_msg = getString(R.string.err_invalid_input);
                $.with(mHostActivity).toast(err_msg, Toast.LENGTH_SHORT);

                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("SolveButton")
                        .setAction("Invalid")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }
            // The equation is cached even if the JSON build failed, so it reappears on the next
            // view creation.
            mHostActivity.setFieldCache(krApiConf.getBasePod(), solve);
            if(inputData != null){
                // The bars are reset and shown before submitting; callbacks hide them when the
                // work ends.
                showProgressBar();
                krApiInput.addIfPossible(inputData, null);

                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("SolveButton")
                        .setAction("Finish")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }
        }
    }

    // Hide progressbars
    public void hideProgressBar(){
        // Progress goes back to 0 while hiding, so the next run starts empty.
        progressbar.setVisibility(View.GONE);
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.GONE);
    }

    // Show progressbars
    public void showProgressBar(){
        // Both bars are shown together, and the top bar restarts from 0.
        progressbar.setVisibility(View.VISIBLE);
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.VISIBLE);
    }
}
