/*
 * Collects a polar-graph input (function, p, bottom, top), submits it through KrApiInput, and
 * shows the results with KrApiRendering while managing ad views and two progress bars.
 * onCreateView takes shared objects from the host ExamappActivity (keyboard, configuration,
 * examples) and sets the rule. It then builds the rendering, the checker and the input in that
 * order, because each is handed to the next. The solve button turns the four fields into JSON and
 * calls addIfPossible. From then on the checker callbacks drive the progress bar, the rendering
 * and ad visibility, and the finished HTML is cached in the host activity under the base pod so a
 * later onCreateView can restore it.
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

public class PolyarFragment extends Fragment {

    private View rootView;
    private ProgressBar progressbar;
    private ProgressBar progressbarbottom;
    /**
     * Static, and overwritten from ExamappActivity.show_ads on every onCreateView; the checker's
     * onComplete reads it later to decide on the interstitial and the banners.
     */
    private static boolean show_ads;
    private ExamappActivity mHostActivity;
    private AdView adViewTop;
    private AdView adViewBottom;
    private Button noAdsButton;
    private KrApiConf krApiConf;

    /**
     * The keyboard object is the host activity's static instance, so this fragment switches its
     * layout and registers its own four inputs on a shared object.
     */
    CalculatorKeyboard calculatorKeyboard;
    private KrApiInput krApiInput;
    private KrApiExamples krApiExamples;
    private KrApiRendering krApiRendering;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_polyar, container, false);
        final GridLayout mainPoint = (GridLayout) rootView.findViewById(R.id.grid_container);
        final LinearLayout bannerPanel = (LinearLayout) rootView.findViewById(R.id.banner_panel);
        noAdsButton = (Button) rootView.findViewById(R.id.noads_button);
        final EditText functionInput = (EditText) rootView.findViewById(R.id.function);
        final EditText pInput = (EditText) rootView.findViewById(R.id.p);
        final EditText bottomInput = (EditText) rootView.findViewById(R.id.bottom);
        final EditText topInput = (EditText) rootView.findViewById(R.id.top);
        mHostActivity = (ExamappActivity) getActivity();

        // The layout is set before the inputs are registered below.
        calculatorKeyboard = ExamappActivity.calculatorKeyboard;
        calculatorKeyboard.setLayout(R.layout.xy_keyboard);

        Bundle fragmentBundle = getArguments();
        // Stays false when there are no arguments or the "hideKeyboard" key is absent.
        Boolean hideKeyboard = false;
        if (fragmentBundle != null)
            hideKeyboard = fragmentBundle.getBoolean("hideKeyboard", false);
        calculatorKeyboard.defaultHideKeyboard = hideKeyboard;
        calculatorKeyboard.registerEditText(functionInput);
        calculatorKeyboard.registerEditText(pInput);
        calculatorKeyboard.registerEditText(bottomInput);
        calculatorKeyboard.registerEditText(topInput);

        // Places the cursor after any text already in the function field.
        functionInput.setSelection(functionInput.length());

        final Button solveButton = (Button) rootView.findViewById(R.id.go_button);
        solveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                solveButtonClicked(v);
            }
        });

        show_ads = ExamappActivity.show_ads;
        adViewTop = (AdView) rootView.findViewById(R.id.adViewTop);
        adViewBottom = (AdView) rootView.findViewById(R.id.adViewBottom);
        // Hides the ads and the no-ads button up front; onComplete or showBannerPanel can make the
        // ad views visible again later.
        if (!show_ads) {
            adViewTop.setVisibility(View.GONE);
            adViewBottom.setVisibility(View.GONE);
            noAdsButton.setVisibility(View.GONE);
        }

        progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        progressbarbottom = (ProgressBar) rootView.findViewById(R.id.progressbarbottom);
        // Resolved here as a final local so the checker's onStopAttempts callback can use it after
        // the request fails.
        final String server_error = this.getString(R.string.server_error);

        krApiConf = mHostActivity.krApiConf;
        // The rule is set before any getBasePod call below, and that base pod then serves as the
        // tracker label, the examples pod and the HTML cache key.
        krApiConf.setRule("funcgraphs.polar");
        mHostActivity.mTracker.setScreenName(krApiConf.getBasePod());
        mHostActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mHostActivity.setLauncherIcon(krApiConf.getShortName());

        krApiExamples = mHostActivity.krApiExamples;
        krApiExamples.setBasePod(krApiConf.getBasePod());

        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, mainPoint, solveButton, functionInput);
        // A non-null cache entry for this base pod restores the previous session's rendering
        // instead of starting empty.
        String fullHtml = mHostActivity.getFullHtmlCache(krApiConf.getBasePod());
        if (fullHtml != null)
            krApiRendering.createSessionFromHtml(fullHtml);
        mHostActivity.krApiRendering = krApiRendering;
        krApiRendering.setRenderingListener(new KrApiRenderingListener() {
            @Override
            public void onChoiceExample(String pod_name, String fieldName, String fieldVal) {
                // Only an example for the "function" field is copied into an input; other field
                // names, and the array form below, change nothing.
                if (fieldName.equals("function")) {
                    functionInput.setText(fieldVal);
                }
            }
            @Override
            public void onChoiceExample(String pod_name, String fieldName, String[] fieldValLst) {
            }
            @Override
            public void closeSessionButton() {
                // Clearing the cache stops the next onCreateView from restoring this closed
                // session, and every ad widget plus the banner panel is hidden.
                mHostActivity.clearFullHtmlCache(krApiConf.getBasePod());
                adViewBottom.setVisibility(View.GONE);
                adViewTop.setVisibility(View.GONE);
                noAdsButton.setVisibility(View.GONE);
                bannerPanel.setVisibility(View.GONE);
            }
            @Override
            public void showBannerPanel(boolean isShow) {
                // true shows the banner panel; false leaves the panel as it is and shows both ad
                // views instead.
                if (isShow)
                    bannerPanel.setVisibility(View.VISIBLE);
                else {
                    adViewBottom.setVisibility(View.VISIBLE);
                    adViewTop.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onCountProgressBar(int count) {
                // Sets the bar's maximum, which onNext fills with the completed pod count; with
                // count 4 and two pods complete, the bar is half full.
                progressbar.setMax(count);
            }
            @Override
            public void removeBlurredClicked() {
                mHostActivity.noAdsClickedBase();
            }

            @Override
            public void fullHtmlComplete(String fullHtml) {
                // Stored under the base pod key, which onCreateView reads back through
                // getFullHtmlCache.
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
                // The interstitial depends only on the global flag, not on the input's own
                // showAds.
                if (show_ads)
                    mHostActivity.displayInterstitial();

                // Ads show when the configuration uses blurring and the banner panel is hidden, or
                // when both the global flag and krApiInput.showAds are true. For example, show_ads
                // true with showAds false and no blurring hides them all.
                Boolean fullShowAds = show_ads && krApiInput.showAds;
                if (  (krApiConf.withBlurred() && bannerPanel.getVisibility()==View.GONE) || fullShowAds ) {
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
                // Attempts have stopped without a result, so the progress bars go away and a short
                // server-error toast is shown.
                hideProgressBar();
                $.with(mHostActivity).toast(server_error, Toast.LENGTH_SHORT);
            }
        });

        // The input is given the rendering and the checker before any solve click, because
        // addIfPossible in solveButtonClicked works through them.
        krApiInput = new KrApiInput(mHostActivity, krApiConf);
        krApiInput.setRendering(krApiRendering);
        krApiInput.setChecker(krapiChecker);
        krApiInput.setInputListener(new KrApiInputListener() {
            public void onAddOk () {
            }
            public void onChoicer() {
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
                krApiRendering.showExamples(pod_name, examples);
                hideProgressBar();
                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("KrApiEvent")
                        .setAction("Examples")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }
        });

        // Ads load whenever the global flag is on or blurring is used, even if the views were set
        // to GONE above, so they are ready when onComplete makes them visible.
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


    /**
     * Fetches the four inputs again from rootView and clears focus and the calculator keyboard
     * before reading them. Every value is trimmed and lower-cased with Locale.US. An empty
     * function does nothing and shows no message, while empty p, bottom or top are sent as empty
     * strings.
     */
    public void solveButtonClicked(View button) {
        mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("SolveButton")
                .setAction("Start")
                .setLabel(krApiConf.getBasePod())
                .build());
        EditText functionInput = (EditText) rootView.findViewById(R.id.function);
        EditText pInput = (EditText) rootView.findViewById(R.id.p);
        EditText bottomInput = (EditText) rootView.findViewById(R.id.bottom);
        EditText topInput = (EditText) rootView.findViewById(R.id.top);

        functionInput.clearFocus();
        calculatorKeyboard.hideCalculatorKeyboard();

        String function = functionInput.getText().toString().trim().toLowerCase(Locale.US);
        String p = pInput.getText().toString().trim().toLowerCase(Locale.US);
        String bottom = bottomInput.getText().toString().trim().toLowerCase(Locale.US);
        String top = topInput.getText().toString().trim().toLowerCase(Locale.US);

        if (!function.equals("")) {
            JSONObject inputData = null;
            // If building the JSON throws, an invalid-input toast and an "Invalid" event are sent,
            // and inputData stays null, so nothing is submitted.
            try {
                inputData = (new JSONObject())
                        .put("function", function)
                        .put("p", p)
                        .put("bottom", bottom)
                        .put("top", top);
            } catch (JSONException je) {
                String err_msg = this.getString(R.string.err_invalid_input);
                $.with(mHostActivity).toast(err_msg, Toast.LENGTH_SHORT);
                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("SolveButton")
                        .setAction("Invalid")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }

            if (inputData != null) {
                // The bar is reset to 0 before submission; the checker's onComplete or
                // onStopAttempts hides it again.
                showProgressBar();
                krApiInput.addIfPossible(inputData, null);
                // "Finish" is tracked as soon as addIfPossible returns, not when results arrive.
                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("SolveButton")
                        .setAction("Finish")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }
        }
    }


    /**
     * Resets progress to 0 so the next run starts from an empty bar.
     */
    public void hideProgressBar() {
        progressbar.setVisibility(View.GONE);
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.GONE);
    }

    /**
     * Also resets progress to 0, because onCountProgressBar and onNext only set the maximum and
     * the current value.
     */
    public void showProgressBar() {
        progressbar.setVisibility(View.VISIBLE);
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.VISIBLE);
    }

}
