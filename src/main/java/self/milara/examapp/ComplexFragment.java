/*
 * Builds the complex-function screen, using the keyboard, API config, examples loader and
 * analytics tracker owned by ExamappActivity. onCreateView wires a KrApiRendering, a KrApiChecker
 * and a KrApiInput together through listeners. Pressing solve reads the function field, caches it
 * and hands it to KrApiInput. Checker callbacks then move the progress bar, fill and show the
 * rendered session, and decide at the end which ads are visible. Per-pod caches of the typed
 * function and of the rendered HTML let a recreated fragment restore both.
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

public class ComplexFragment extends Fragment {

	private ExamappActivity mHostActivity;
	private View rootView;
	CalculatorKeyboard calculatorKeyboard;
    /**
     * Static, so every instance shares the last value copied from the host in onCreateView.
     */
    private static boolean show_ads;
    private AdView adViewTop;
    private AdView adViewBottom;
    private ProgressBar progressbar;
    private ProgressBar progressbarbottom;
    private KrApiConf krApiConf;
    private KrApiExamples krApiExamples;
    private KrApiRendering krApiRendering;
    private KrApiInput krApiInput;
    private Button noAdsButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here (false), because the fragment manager adds the returned
        // view itself.
        this.rootView = inflater.inflate(R.layout.fragment_complex, container, false);
        GridLayout mainPoint = (GridLayout) rootView.findViewById(R.id.grid_container);
        final LinearLayout bannerPanel = (LinearLayout) rootView.findViewById(R.id.banner_panel);
        noAdsButton = (Button) rootView.findViewById(R.id.noads_button);
		final EditText functionInput = (EditText) rootView.findViewById(R.id.function);
        // The host must be an ExamappActivity, or this cast throws.
        mHostActivity = (ExamappActivity)getActivity();

		// Set up the calculator keyboard
        calculatorKeyboard= mHostActivity.calculatorKeyboard;
        // The keyboard is shared with the host, so this screen swaps in its own key layout.
        calculatorKeyboard.setLayout(R.layout.complex_keyboard);

        Bundle fragmentBundle = getArguments();
        // Stays false when there are no arguments or the hideKeyboard key is absent.
        Boolean hideKeyboard = false;
        if (fragmentBundle != null)
            hideKeyboard = fragmentBundle.getBoolean("hideKeyboard", false);
        calculatorKeyboard.defaultHideKeyboard = hideKeyboard;

        // Set soft input mode for the function field
		calculatorKeyboard.registerEditText(functionInput);

		Button solveButton = (Button) rootView.findViewById(R.id.go_button);
		solveButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				solveButtonClicked(v);
			}
		});

        //Set ads showing
        show_ads = mHostActivity.show_ads;
        adViewTop = (AdView) rootView.findViewById(R.id.adViewTop);
        adViewBottom = (AdView) rootView.findViewById(R.id.adViewBottom);
        // Ads start hidden when disabled; showBannerPanel and onComplete can still make them
        // visible later.
        if (!show_ads) {
            adViewTop.setVisibility(View.GONE);
            adViewBottom.setVisibility(View.GONE);
            noAdsButton.setVisibility(View.GONE);
        }
        progressbar = (ProgressBar)  rootView.findViewById(R.id.progressbar);
        progressbarbottom = (ProgressBar) rootView.findViewById(R.id.progressbarbottom);
        // Read once into a final local so the checker listener can show it without another lookup.
        final String server_error = getString(R.string.server_error);

        // Set api config
        krApiConf = mHostActivity.krApiConf;
        // The rule is set on the shared config before its base pod is read below to key the
        // caches, tracker and examples.
        krApiConf.setRule("complex.function");

        // Restore previously entered function
        String valString = mHostActivity.getFieldCache(krApiConf.getBasePod());
        // A null cache means nothing was typed for this pod yet, and the field keeps its layout
        // text. The cursor is then moved to the end, which is position 0 for an empty field.
        if (valString != null) {
            functionInput.setText(valString);
        }

        // Move cursor to the end
        functionInput.setSelection(functionInput.length());

        mHostActivity.mTracker.setScreenName(krApiConf.getBasePod());
        mHostActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mHostActivity.setLauncherIcon(krApiConf.getShortName());

        // Get example list
        krApiExamples = mHostActivity.krApiExamples;
        krApiExamples.setBasePod(krApiConf.getBasePod());

        // Set up rendering, restoring a cached session if present
        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, mainPoint, solveButton, functionInput);
        // When rendered HTML was cached for this pod, the previous session is rebuilt from it
        // instead of starting blank.
        String fullHtml = mHostActivity.getFullHtmlCache(krApiConf.getBasePod());
        if (fullHtml != null) {
            krApiRendering.createSessionFromHtml(fullHtml);
        }

        // Published on the host so the activity can reach the current rendering.
        mHostActivity.krApiRendering = krApiRendering;
        krApiRendering.setRenderingListener(new KrApiRenderingListener() {
            @Override
            public void onChoiceExample(String pod_name, String fieldName, String fieldVal) {
                // Only the "function" field exists on this screen; other single-value fields and
                // the array variant below are ignored.
                if (fieldName.equals("function"))
                    functionInput.setText(fieldVal);
            }

            @Override
            public void onChoiceExample(String pod_name, String fieldName, String[] fieldValLst) {}

            @Override
            public void closeSessionButton() {
                // Clearing the HTML cache stops a later onCreateView from restoring the closed
                // session.
                mHostActivity.clearFullHtmlCache(krApiConf.getBasePod());
                adViewBottom.setVisibility(View.GONE);
                adViewTop.setVisibility(View.GONE);
                noAdsButton.setVisibility(View.GONE);
                bannerPanel.setVisibility(View.GONE);
            }

            @Override
            public void showBannerPanel(boolean isShow) {
                // True shows only the panel; false shows both ad views and leaves the panel as it
                // is.
                if (isShow) bannerPanel.setVisibility(View.VISIBLE);
                else {
                    adViewBottom.setVisibility(View.VISIBLE);
                    adViewTop.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCountProgressBar(int count) {
                // With max set to the pod count and onNext setting progress to the completed
                // count, the bar fills as pods finish, e.g. 3 of 5 pods fills it to 60%.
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


        // Set checker
        KrApiChecker krapiChecker = new KrApiChecker();
        krapiChecker.setCheckListener(new KrApiCheckerListener() {
            @Override
            public void onNext(KrApiSession session) {
                progressbar.setProgress(session.getCompletePodNums());
            }

            @Override
            public void onSessionSuccess() {
                // onTick fills the view with partial session data while checking runs; this shows
                // the session once it has succeeded.
                krApiRendering.showSession();
            }

            @Override
            public void onComplete() {
                hideProgressBar();

                //check if show ads
                if (show_ads) mHostActivity.displayInterstitial();
                // Banner ads need both the global flag and krApiInput.showAds. They are shown if
                // that holds, or if the config uses blurred results while the banner panel is
                // gone. Example: show_ads true, showAds false and no blurring hides all three
                // views. krApiInput is read when this runs, after it is assigned below.
                Boolean show_ads_fin = show_ads;
                if (show_ads_fin && !krApiInput.showAds)
                    show_ads_fin = false;
                if ((krApiConf.withBlurred() && bannerPanel.getVisibility() == View.GONE) || show_ads_fin) {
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
                // Checking gave up, so the bar is removed and a short server error toast is shown.
                hideProgressBar();
                $.with(mHostActivity).toast(server_error, Toast.LENGTH_SHORT);
            }
        });

        // Set main api input
        krApiInput = new KrApiInput(mHostActivity, krApiConf);
        // Rendering and checker are attached before any input can be added by solveButtonClicked.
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

        // Show examples when loaded
        krApiExamples.setExamplesListener(new KrApiExamplesListener() {
            @Override
            public void onComplete(String pod_name, JSONArray examples) {
                // Examples arriving also end the progress display.
                krApiRendering.showExamples(pod_name, examples);
                hideProgressBar();
                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("KrApiEvent")
                        .setAction("Examples")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }
        });

        // Load banner ads
        if (show_ads || krApiConf.withBlurred()) {
            // Loaded under the same condition onComplete uses to reveal the ad views; the emulator
            // and the device ID from resources are registered as test devices.
            AdRequest adRequestForTop = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice(getString(R.string.ads_device_id)).build();
            adViewTop.loadAd(adRequestForTop);
            AdRequest adRequestForBottom = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice(getString(R.string.ads_device_id)).build();
            adViewBottom.loadAd(adRequestForBottom);
        }
        return this.rootView;
	}
    /**
     * The field is looked up again through rootView. Clearing its focus fires the registered focus
     * listener, and the explicit hide covers a field that was not focused. Empty input after
     * trimming does nothing beyond the Start event.
     */
    public void solveButtonClicked(View button) {
        mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("SolveButton")
                .setAction("Start")
                .setLabel(krApiConf.getBasePod())
                .build());

        EditText functionInput = (EditText) rootView.findViewById(R.id.function);
        functionInput.clearFocus();

        this.calculatorKeyboard.hideCalculatorKeyboard();

        // Lowercasing with Locale.US keeps the result independent of the device locale. Example: "
        // Z^2 " becomes "z^2".
        String function = functionInput.getText().toString().trim().toLowerCase(Locale.US);

        if (!function.equals("")) {
            // set API input fields
            JSONObject inputData = null;
            try {
                inputData = new JSONObject()
                        .put("function", function);
            } catch (JSONException e) {
                // If building the JSON fails, inputData stays null, the user sees an invalid-input
                // toast, and nothing is sent.
                String err_msg = getString(R.string.err_invalid_input);
                $.with(mHostActivity).toast(err_msg, Toast.LENGTH_SHORT);
                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("SolveButton")
                        .setAction("Invalid")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }
            // The function is cached even when JSON building failed, so the field restores what
            // was typed.
            mHostActivity.setFieldCache(krApiConf.getBasePod(), function);
            // Add input
            if (inputData != null) {
                // The bar starts at 0 before the request, and the checker's callbacks advance and
                // then hide it.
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

    public void hideProgressBar() {
        progressbar.setVisibility(View.GONE);
        // Progress resets to 0 so the next run starts empty; the bottom bar only changes
        // visibility.
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.GONE);
    }

    public void showProgressBar() {
        progressbar.setVisibility(View.VISIBLE);
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.VISIBLE);
    }
}
