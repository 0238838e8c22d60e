/*
 * Builds the derivative screen and connects it to the solving service through the host activity's
 * shared configuration, examples object and calculator keyboard. onCreateView inflates the layout
 * and restores the last input and rendered HTML from per-pod caches in the host activity. It then
 * wires a renderer, a checker and an input object together through listener callbacks. A solve
 * click trims and lowercases the function, caches it, wraps it in JSON and hands it to the input
 * object. Checker callbacks then move the progress bar, fill and show the rendered session, and
 * decide ad visibility at the end. solveButtonClicked relies on fields set in onCreateView, so it
 * must not run before the view is created.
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

public class DerivativeFragment extends Fragment {
    /**
     * Copied from the host activity on every onCreateView; because it is static, all instances of
     * this fragment share the one value that onComplete reads later.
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
     * Owned by the host activity and shared with other screens; this fragment only swaps its
     * layout and registers its own input field.
     */
    CalculatorKeyboard calculatorKeyboard;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_derivative, container, false);
        final GridLayout mainPoint = (GridLayout) rootView.findViewById(R.id.grid_container);
        final LinearLayout bannerPanel = (LinearLayout) rootView.findViewById(R.id.banner_panel);
        noAdsButton = (Button) rootView.findViewById(R.id.noads_button);
        final EditText functionInput = (EditText) rootView.findViewById(R.id.function);

        mHostActivity = (ExamappActivity) getActivity();
        calculatorKeyboard = mHostActivity.calculatorKeyboard;
        // The keyboard object is shared, so this screen's key layout must be set on each view
        // creation or another screen's layout would remain.
        calculatorKeyboard.setLayout(R.layout.derivative_keyboard);
        Bundle fragmentBundle = getArguments();
        Boolean hideKeyboard = false;
        // With no arguments, or no "hideKeyboard" key, the keyboard keeps its default of being
        // shown (false).
        if(fragmentBundle != null) hideKeyboard = fragmentBundle.getBoolean("hideKeyboard", false);
        calculatorKeyboard.defaultHideKeyboard = hideKeyboard;
        calculatorKeyboard.registerEditText(functionInput);

        Button solveButton = (Button) rootView.findViewById(R.id.go_button);
        solveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                solveButtonClicked(v);
            }
        });

        show_ads = mHostActivity.show_ads;
        adViewTop = (AdView) rootView.findViewById(R.id.adViewTop);
        adViewBottom = (AdView) rootView.findViewById(R.id.adViewBottom);
        // With ads off, the ad views and the no-ads button start hidden; the configuration's
        // blurred mode can still load ads below and reveal them in onComplete.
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
        // The shared configuration is switched to this screen's rule before any of its values are
        // read below.
        krApiConf.setRule("derivative.one");
        // Restores the text saved by solveButtonClicked through setFieldCache for this pod; null
        // means nothing was saved and the field keeps its layout default.
        String valString = mHostActivity.getFieldCache(krApiConf.getBasePod());
        if(valString != null) functionInput.setText(valString);
        // Puts the cursor at the end of the restored text.
        functionInput.setSelection(functionInput.length());

        // The base pod name serves as the analytics screen name and as the key for both host
        // caches.
        mHostActivity.mTracker.setScreenName(krApiConf.getBasePod());
        mHostActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mHostActivity.setLauncherIcon(krApiConf.getShortName());

        krApiExamples = mHostActivity.krApiExamples; // get existent KrApiExamples object from the parent activity
        krApiExamples.setBasePod(krApiConf.getBasePod());

        // Initialize KrApiRendering object
        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, mainPoint, solveButton, functionInput);
        // Cached HTML rebuilds the last result without a new request; fullHtmlComplete fills this
        // cache and closeSessionButton clears it.
        String fullHtml = mHostActivity.getFullHtmlCache(krApiConf.getBasePod());
        if(fullHtml != null) krApiRendering.createSessionFromHtml(fullHtml);
        // Published on the host activity, replacing whatever renderer another screen stored there.
        mHostActivity.krApiRendering = krApiRendering;
        krApiRendering.setRenderingListener(new KrApiRenderingListener() {
            @Override
            public void onChoiceExample(String pod_name, String fieldName, String fieldVal) {
                // Only examples for the "function" field are copied into this screen's single
                // input; any other field name is ignored.
                if(fieldName.equals("function"))
                    functionInput.setText(fieldVal);
            }

            @Override
            public void onChoiceExample(String pod_name, String fieldName, String[] fieldValLst) {

            }

            @Override
            public void closeSessionButton() {
                // Dropping the cached HTML means the closed session is not rebuilt the next time
                // the view is created.
                mHostActivity.clearFullHtmlCache(krApiConf.getBasePod());
                adViewBottom.setVisibility(View.GONE);
                adViewTop.setVisibility(View.GONE);
                noAdsButton.setVisibility(View.GONE);
                bannerPanel.setVisibility(View.GONE);
            }

            @Override
            public void showBannerPanel(boolean isShow) {
                // true reveals the banner panel; false leaves the panel alone and shows both ad
                // views instead.
                if(isShow) bannerPanel.setVisibility(View.VISIBLE);
                else {
                    adViewBottom.setVisibility(View.VISIBLE);
                    adViewTop.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCountProgressBar(int count) {
                // The renderer reports how many pods to expect, and onNext sets progress against
                // this maximum, e.g. 3 completed of 5.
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

        // The checker's callbacks move the progress bar (onNext), fill and show the rendered
        // session (onTick, onSessionSuccess), and end the wait either through onComplete or with a
        // server-error toast in onStopAttempts.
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
                // Ads show when blurred mode is on and the banner panel is hidden, or when both
                // flags allow ads. For example, show_ads false, blurred true, panel GONE shows
                // them; the same with the panel VISIBLE hides them.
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

        // The input object takes the renderer and checker built above; solveButtonClicked submits
        // through it.
        krApiInput = new KrApiInput(mHostActivity, krApiConf);
        krApiInput.setRendering(krApiRendering);
        krApiInput.setChecker(krapiChecker);

        krApiInput.setInputListener(new KrApiInputListener(){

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
                // Examples for a pod are drawn by the renderer, and the progress bar is hidden
                // once they arrive.
                krApiRendering.showExamples(pod_name, examples);
                hideProgressBar();

                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("KrApiEvent")
                        .setAction("Examples")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }
        });

        // Ads also load in blurred mode when show_ads is false, because onComplete can reveal the
        // ad views in that case.
        if(show_ads || krApiConf.withBlurred()) {
            // The emulator and the device id from resources are registered as test devices; the
            // top and bottom views each get their own request.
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
     * Records a start event, closes the keyboard and normalises the input, e.g. "  SIN(X) "
     * becomes "sin(x)". Locale.US keeps lowercasing independent of the device locale. Empty input
     * after trimming sends and caches nothing.
     */
    public void solveButtonClicked(View button){
        mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("SolveButton")
                .setAction("Start")
                .setLabel(krApiConf.getBasePod())
                .build());

        EditText functionInput = (EditText) rootView.findViewById(R.id.function);
        // Focus is cleared before the calculator keyboard is hidden, so the field is no longer
        // active when solving starts.
        functionInput.clearFocus();
        calculatorKeyboard.hideCalculatorKeyboard();
        String function = functionInput.getText().toString().trim().toLowerCase(Locale.US);
        if(!function.equals("")){
            JSONObject inputData=null;

            try {
                // The fixed "x" entry is sent alongside the function in the same JSON object.
                inputData = new JSONObject()
                        .put("function", function)
                        .put("x", "x");
            } catch (JSONException e) {
                // On a JSONException inputData stays null, so only the toast and the "Invalid"
                // event happen and nothing is submitted.
                String err_msg = getString(R.string.err_invalid_input);
                $.with(mHostActivity).toast(err_msg, Toast.LENGTH_SHORT);

                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("SolveButton")
                        .setAction("Invalid")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }

            // The text is cached even when building the JSON failed, so the field shows it again
            // on the next view creation.
            mHostActivity.setFieldCache(krApiConf.getBasePod(), function);
            if(inputData != null){
                // The bar is reset and shown before submitting; onNext advances it and onComplete,
                // onStopAttempts or the examples callback hide it.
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
        // Progress is reset to 0 while hiding, so the next run starts from an empty bar.
        progressbar.setVisibility(View.GONE);
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.GONE);
    }

    // Show progressbars
    public void showProgressBar(){
        // Both bars become visible together, and the top bar starts from 0 against the maximum set
        // by onCountProgressBar.
        progressbar.setVisibility(View.VISIBLE);
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.VISIBLE);
    }
}
