/*
 * Drives a definite-integral screen: it inflates the form, hooks its four text fields to the
 * calculator keyboard owned by the host activity, and builds the KrApi rendering, checker and
 * input objects whose listeners drive the progress bars, ad views and analytics events. A solve
 * click gathers the function and, if the limits panel is open, the variable and limits into a JSON
 * object and hands it to KrApiInput, which has been given the checker and rendering. Checker
 * callbacks then advance the progress bar, fill and show the session, and on completion decide ad
 * visibility. The configuration, examples loader, tracker and per-pod caches all belong to the
 * host activity and are keyed by the configuration's base pod, so the rule must be set before any
 * cache is read.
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
import android.widget.ImageButton;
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

public class IntegralFragment extends Fragment {
    /**
     * Static, so every instance shares it; each onCreateView overwrites it from the host activity
     * before the completion callback reads it.
     */
    private static boolean show_ads;
    private KrApiConf krApiConf;
    private KrApiRendering krApiRendering;
    private KrApiInput krApiInput;
    private KrApiExamples krApiExamples;

    private AdView adViewTop;
    private AdView adViewBottom;
    private ProgressBar progressbar;
    private ProgressBar progressbarbottom;
    private View rootView;
    private Button noAdsButton;
    /**
     * Filled by a cast in onCreateView, so the host activity must be an ExamappActivity or a
     * ClassCastException is thrown there.
     */
    private ExamappActivity mHostActivity;
    CalculatorKeyboard calculatorKeyboard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because solveButtonClicked looks up the input fields through this view.
        rootView = inflater.inflate(R.layout.fragment_integral, container, false);
        final GridLayout mainPoint = (GridLayout) rootView.findViewById(R.id.grid_container);
        final LinearLayout bannerPanel = (LinearLayout) rootView.findViewById(R.id.banner_panel);

        this.mHostActivity = (ExamappActivity) getActivity();
        final EditText functionInput = (EditText) rootView.findViewById(R.id.function);
        final EditText bottomInput = (EditText) rootView.findViewById(R.id.bottom);
        final EditText topInput = (EditText) rootView.findViewById(R.id.top);
        final EditText xInput = (EditText) rootView.findViewById(R.id.x);

        calculatorKeyboard = mHostActivity.calculatorKeyboard;
        // The keyboard object is shared with the activity, so its layout is switched to the
        // integral keys before the fields are registered.
        calculatorKeyboard.setLayout(R.layout.integral_keyboard);
        Bundle fragmentBundle = getArguments();
        // Stays false when there are no arguments or the "hideKeyboard" key is absent.
        Boolean hideKeyboard = false;

        if (fragmentBundle != null) {
            hideKeyboard = fragmentBundle.getBoolean("hideKeyboard", false);
        }
        calculatorKeyboard.defaultHideKeyboard = hideKeyboard;
        calculatorKeyboard.registerEditText(functionInput);
        calculatorKeyboard.registerEditText(xInput);
        calculatorKeyboard.registerEditText(bottomInput);
        calculatorKeyboard.registerEditText(topInput);

        noAdsButton = (Button) rootView.findViewById(R.id.noads_button);

        Button solveButton = (Button) rootView.findViewById(R.id.go_button);
        solveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntegralFragment.this.solveButtonClicked(v);
            }
        });

        // The image button and the text link both run toggleLimits, so either one opens or closes
        // the limits panel.
        ImageButton toggleButton = (ImageButton) rootView.findViewById(R.id.toggle_limits_button);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntegralFragment.this.toggleLimits();
            }
        });

        TextView toggleLink = (TextView) rootView.findViewById(R.id.toggle_limits_link);
        toggleLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntegralFragment.this.toggleLimits();
            }
        });

        show_ads = mHostActivity.show_ads;
        adViewTop = (AdView) rootView.findViewById(R.id.adViewTop);
        adViewBottom = (AdView) rootView.findViewById(R.id.adViewBottom);
        // With ads off, the ad views and the no-ads button start hidden; the completion callback
        // may still show them when the configuration is blurred.
        if (!show_ads) {
            adViewTop.setVisibility(View.GONE);
            adViewBottom.setVisibility(View.GONE);
            noAdsButton.setVisibility(View.GONE);
        }

        progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        progressbarbottom = (ProgressBar) rootView.findViewById(R.id.progressbarbottom);
        // Resolved once here so the checker's failure callback can show it later without resolving
        // the resource again.
        final String server_error = getString(R.string.server_error);

        krApiConf = mHostActivity.krApiConf;
        // Sets the rule on the activity's shared configuration; the base pod read below serves as
        // the key for the field cache, the HTML cache, screen tracking and examples.
        krApiConf.setRule("integral.definite");
        // Restores the last function typed for this pod; the cursor is then put after the text
        // whether or not anything was restored.
        String valString = mHostActivity.getFieldCache(krApiConf.getBasePod());
        if (valString != null) {
            functionInput.setText(valString);
        }
        functionInput.setSelection(functionInput.length());

        mHostActivity.mTracker.setScreenName(krApiConf.getBasePod());
        mHostActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mHostActivity.setLauncherIcon(krApiConf.getShortName());
        krApiExamples = mHostActivity.krApiExamples;
        krApiExamples.setBasePod(krApiConf.getBasePod());

        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, mainPoint, solveButton, functionInput);
        // A cached full HTML result rebuilds the previous session, so a re-created fragment shows
        // the earlier result without a new request.
        String fullHtml = mHostActivity.getFullHtmlCache(krApiConf.getBasePod());
        if (fullHtml != null) {
            krApiRendering.createSessionFromHtml(fullHtml);
        }
        mHostActivity.krApiRendering = krApiRendering;
        krApiRendering.setRenderingListener(new KrApiRenderingListener() {
            @Override
            public void onChoiceExample(String pod_name, String fieldName, String fieldVal) {
                // Maps an example's field name to one of the four inputs; an unknown name sets
                // nothing, but the limits panel is still opened, so choosing any example expands
                // it.
                if (fieldName.equals("function")) {
                    functionInput.setText(fieldVal);
                } else if (fieldName.equals("bottom")) {
                    bottomInput.setText(fieldVal);
                } else if (fieldName.equals("top")) {
                    topInput.setText(fieldVal);
                } else if (fieldName.equals("x")) {
                    xInput.setText(fieldVal);
                }
                showLimits();
            }

            @Override
            public void onChoiceExample(String pod_name, String fieldName, String[] fieldValLst) {
            }

            @Override
            public void closeSessionButton() {
                // Clearing the cached HTML stops the next onCreateView from restoring a session
                // the user closed.
                mHostActivity.clearFullHtmlCache(krApiConf.getBasePod());
                adViewBottom.setVisibility(View.GONE);
                adViewTop.setVisibility(View.GONE);
                noAdsButton.setVisibility(View.GONE);
                bannerPanel.setVisibility(View.GONE);
            }

            @Override
            public void showBannerPanel(boolean isShow) {
                if (isShow) {
                    bannerPanel.setVisibility(View.VISIBLE);
                } else {
                    adViewBottom.setVisibility(View.VISIBLE);
                    adViewTop.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCountProgressBar(int count) {
                // Sets the bar's maximum to the count; onNext then sets progress to the number of
                // completed pods, so with a count of 4 and 2 pods done the bar is half full.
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

            // Runs after the checker finishes: it hides both bars, shows an interstitial when ads
            // are on, then picks ad visibility.
            @Override
            public void onComplete() {
                hideProgressBar();
                if (show_ads) {
                    mHostActivity.displayInterstitial();
                }
                // krApiInput is assigned further down, but this callback only runs after a request
                // is sent, by which time the field is set.
                Boolean fullShowAds = show_ads && krApiInput.showAds;
                // Ads show when the configuration is blurred and the banner panel is hidden, or
                // when both the global flag and the input's flag allow ads; for example, show_ads
                // true with krApiInput.showAds false and no blur hides all three views.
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
                // Hides the bars and shows the server error captured above.
                hideProgressBar();
                $.with(mHostActivity).toast(server_error, Toast.LENGTH_SHORT);
            }
        });

        krApiInput = new KrApiInput(mHostActivity, krApiConf);
        krApiInput.setRendering(krApiRendering);
        krApiInput.setChecker(krapiChecker);
        krApiInput.setInputListener(new KrApiInputListener() {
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

        krApiExamples.setExamplesListener(new KrApiExamplesListener() {

            @Override
            public void onComplete(String pod_name, JSONArray examples) {
                // Loading examples also shows the progress bar's end state, so the bars are hidden
                // here as well.
                krApiRendering.showExamples(pod_name, examples);
                hideProgressBar();
                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("KrApiEvent")
                        .setAction("Examples")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }
        });

        // Ads are loaded in the blurred case even with show_ads false, because the completion
        // callback can make the ad views visible then.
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
     * The link's visibility is the only record of the panel's state: a visible link means the
     * limits are collapsed, so the panel is opened, and otherwise it is closed.
     */
    public void toggleLimits() {
        mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ToggleLimits")
                .setAction("Start")
                .build());
        // Looked up through the activity rather than rootView, so it finds whichever matching view
        // the activity's hierarchy holds.
        TextView toggleLimitLink = (TextView) mHostActivity.findViewById(R.id.toggle_limits_link);
        if (toggleLimitLink.getVisibility() == View.VISIBLE) {
            showLimits();
        } else {
            hideLimits();
        }
    }

    /**
     * Collapses the limits panel and shows the link; solveButtonClicked then treats the limits as
     * absent and sends only the function and "x".
     */
    public void hideLimits() {
        TextView toggleLimitLink = (TextView) mHostActivity.findViewById(R.id.toggle_limits_link);
        ImageButton toggleLimitsButton = (ImageButton) mHostActivity.findViewById(R.id.toggle_limits_button);
        LinearLayout limitsLayout = (LinearLayout) mHostActivity.findViewById(R.id.limits);
        toggleLimitsButton.setImageResource(R.drawable.ic_action_expand);
        toggleLimitLink.setVisibility(View.VISIBLE);
        limitsLayout.setVisibility(View.GONE);
    }

    /**
     * Expands the limits panel and hides the link, which solveButtonClicked reads as a request to
     * send the typed variable and limits.
     */
    public void showLimits() {
        TextView toggleLimitLink = (TextView) mHostActivity.findViewById(R.id.toggle_limits_link);
        ImageButton toggleLimitsButton = (ImageButton) mHostActivity.findViewById(R.id.toggle_limits_button);
        LinearLayout limitsLayout = (LinearLayout) mHostActivity.findViewById(R.id.limits);
        toggleLimitsButton.setImageResource(R.drawable.ic_action_collapse);
        toggleLimitLink.setVisibility(View.GONE);
        limitsLayout.setVisibility(View.VISIBLE);
    }

    public void solveButtonClicked(View button) {
        mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("SolveButton")
                .setAction("Start")
                .setLabel(krApiConf.getBasePod())
                .build());
        EditText functionInput = (EditText) rootView.findViewById(R.id.function);
        // Focus is cleared and the custom keyboard is hidden before reading, so the keyboard is
        // out of the way while the result loads.
        functionInput.clearFocus();
        calculatorKeyboard.hideCalculatorKeyboard();

        EditText xInput = (EditText) rootView.findViewById(R.id.x);
        EditText aInput = (EditText) rootView.findViewById(R.id.bottom);
        EditText bInput = (EditText) rootView.findViewById(R.id.top);

        // Lower-casing with Locale.US avoids locale-specific case mapping, such as the Turkish
        // dotted i, changing the expression text.
        String function = functionInput.getText().toString().trim().toLowerCase(Locale.US);

        // Defaults used when the panel is collapsed or a field is left blank; for example, with
        // the panel open, bottom blank and top "pi", the values become "x", "0" and "pi".
        String x = "x";
        String a = "0";
        String b = "1";

        TextView toggleLimitLink = (TextView) mHostActivity.findViewById(R.id.toggle_limits_link);
        boolean withLimits = toggleLimitLink.getVisibility() == View.GONE;

        if (withLimits) {
            x = xInput.getText().toString().trim().toLowerCase(Locale.US);
            a = aInput.getText().toString().trim().toLowerCase(Locale.US);
            b = bInput.getText().toString().trim().toLowerCase(Locale.US);
        }

        if (x.equals("")) {
            x = "x";
        }

        if (a.equals("")) {
            a = "0";
        }

        if (b.equals("")) {
            b = "1";
        }

        // An empty function does nothing at all: no request, no toast, no cache write.
        if (!function.equals("")) {
            JSONObject inputData = null;
            try {
                // With the panel collapsed the object holds only "function" and "x", with x always
                // "x"; the default limits are not sent.
                inputData = new JSONObject()
                        .put("function", function)
                        .put("x", x);

                if (withLimits) {
                    inputData = inputData
                    .put("bottom", a)
                    .put("top", b);
                }
            } catch (JSONException e) {
                String err_msg = getString(R.string.err_invalid_input);
                $.with(mHostActivity).toast(err_msg,  Toast.LENGTH_SHORT);
                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("SolveButton")
                        .setAction("Invalid")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }

            // The function is cached before the null check, so it is restored on the next
            // onCreateView even if no request is sent.
            mHostActivity.setFieldCache(krApiConf.getBasePod(), function);
            if (inputData != null) {
                showProgressBar();
                // Hands the JSON to KrApiInput, which was given the checker and rendering above;
                // its result arrives through the checker callbacks.
                krApiInput.addIfPossible(inputData, null);
                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("SolveButton")
                        .setAction("Finish")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }
        }
    }

    /**
     * Resets progress to zero while hiding, so a later showProgressBar starts from an empty bar.
     */
    public void hideProgressBar() {
        progressbar.setVisibility(View.GONE);
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.GONE);
    }

    public void showProgressBar() {
        // Also zeroes progress; the maximum stays whatever onCountProgressBar last set.
        progressbar.setVisibility(View.VISIBLE);
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.VISIBLE);
    }
}
