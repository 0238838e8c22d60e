/*
 * Builds a screen that takes five text fields named x, y, t, bottom and top, typed through the
 * shared calculator keyboard, and sends them under the "funcgraphs.parameter" rule with a progress
 * bar and optional banner ads. onCreateView wires the host activity's shared KrApiConf,
 * KrApiExamples and tracker to a new KrApiRendering, KrApiChecker and KrApiInput, and also stores
 * the rendering on the activity. The checker's callbacks advance the progress bar, fill and show
 * the rendering, and then choose ad visibility. Cached rendered HTML is restored per base pod and
 * saved again when rendering completes; field text is not cached here. solveButtonClicked requires
 * non-empty x and y and depends on the view built by onCreateView.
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

public class ParameterFragment extends Fragment {

    private View rootView;
    /**
     * Static, so it is shared by all instances of this class. Each onCreateView overwrites it from
     * ExamappActivity.show_ads, and onComplete reads it later.
     */
    private static boolean show_ads;
    private AdView adViewTop, adViewBottom;
    /**
     * The top bar's maximum is set by onCountProgressBar and its value by onNext; the bottom bar
     * is only shown or hidden.
     */
    private ProgressBar progressbar , progressbarbottom;

    private ExamappActivity mHostActivity;
    private Button noAdsButton;
    private KrApiInput krApiInput;
    private KrApiRendering krApiRendering;
    private KrApiExamples krApiExamples;
    private KrApiConf krApiConf;
    /**
     * The activity-wide keyboard, reconfigured with the xy layout and this view's fields every
     * time a view is created.
     */
    CalculatorKeyboard calculatorKeyboard;


    public ParameterFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_parameter, container, false);

        GridLayout mainPoint   = (GridLayout) rootView.findViewById(R.id.grid_container);
        // A final local, so each view's listeners capture their own panel.
        final LinearLayout bannerPanel = (LinearLayout) rootView.findViewById(R.id.banner_panel);
        noAdsButton = (Button) rootView.findViewById(R.id.noads_button);

        final EditText xInput  = (EditText) rootView.findViewById(R.id.x);
        final EditText yInput  = (EditText) rootView.findViewById(R.id.y);
        EditText tInput  = (EditText) rootView.findViewById(R.id.t);
        EditText bottomInput  = (EditText) rootView.findViewById(R.id.bottom);
        EditText topInput  = (EditText) rootView.findViewById(R.id.top);


        mHostActivity = ((ExamappActivity)getActivity());
        calculatorKeyboard    = ExamappActivity.calculatorKeyboard;
        calculatorKeyboard.setLayout(R.layout.xy_keyboard);
        // The arguments are optional. A null bundle or a missing "hideKeyboard" key leaves the
        // keyboard default at false.
        Bundle fragmentBundle = getArguments();
        Boolean hideKeyboard = false;
        if (fragmentBundle != null){
            hideKeyboard= fragmentBundle.getBoolean("hideKeyboard", false) ;
        }
        calculatorKeyboard.defaultHideKeyboard = hideKeyboard;

        calculatorKeyboard.registerEditText(xInput);
        calculatorKeyboard.registerEditText(yInput);
        calculatorKeyboard.registerEditText(tInput);
        calculatorKeyboard.registerEditText(bottomInput);
        calculatorKeyboard.registerEditText(topInput);

        // Puts the cursor at the end of any text that the layout placed in the x field.
        xInput.setSelection(xInput.length());

        Button solveButton = (Button) rootView.findViewById(R.id.go_button);
        solveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                solveButtonClicked(v);
            }
        });
		
        // Taken once per view creation, so changes to the activity flag only take effect in the
        // next onCreateView.
        show_ads = ExamappActivity.show_ads;
        adViewTop = (AdView) rootView.findViewById(R.id.adViewTop);
        adViewBottom = (AdView) rootView.findViewById(R.id.adViewBottom);

        // With ads off, both banners and the no-ads button start hidden; onComplete may show them
        // again for a blurred conf.
        if (! show_ads ){
            adViewTop.setVisibility(View.GONE);
            adViewBottom.setVisibility(View.GONE);
            noAdsButton.setVisibility(View.GONE);

        }

        progressbar=(ProgressBar)rootView.findViewById(R.id.progressbar);
        progressbarbottom=(ProgressBar)rootView.findViewById(R.id.progressbarbottom);

		// Looked up while the fragment is attached, so onStopAttempts can use it later without a
		// resources lookup.
		final String server_error = getString(R.string.server_error);

        krApiConf = mHostActivity.krApiConf;
        // Set on the shared conf before the base-pod and short-name lookups below, which key the
        // caches, analytics and examples.
        krApiConf.setRule("funcgraphs.parameter");

        /*
        * Google Analytics
         * */
        mHostActivity.mTracker.setScreenName(krApiConf.getBasePod());
        mHostActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Add Short icon
        mHostActivity.setLauncherIcon(krApiConf.getShortName());

        // Examples for the base pod
        krApiExamples = mHostActivity.krApiExamples;
        krApiExamples.setBasePod(krApiConf.getBasePod());


        // Create object of KrApiRendering
        krApiRendering = new KrApiRendering(
                mHostActivity,
                krApiConf,
                mainPoint,
                solveButton,
                xInput);

        //Restore Full Html
        String fullHtml = mHostActivity.getFullHtmlCache(krApiConf.getBasePod());
        // Rebuilds the previous result from cached HTML so a recreated view shows it without a new
        // request.
        if (fullHtml != null)
            krApiRendering.createSessionFromHtml(fullHtml);

        // set the current krapiRendering
        mHostActivity.krApiRendering = krApiRendering;

        // The activity's krApiRendering was just pointed at this instance, so it is overwritten
        // each time a view is created.
        krApiRendering.setRenderingListener(new KrApiRenderingListener() {
            @Override
            public void onChoiceExample(String pod_name, String fieldName, String fieldVal) {
                // Only the x and y fields receive chosen examples. Any other field name, and the
                // array callback, are ignored.
                if (fieldName.equals("x")) {
                    xInput.setText(fieldVal);
                }
                else if (fieldName.equals("y")){
                    yInput.setText(fieldVal);
                }
            }

            @Override
            public void onChoiceExample(String pod_name, String fieldName, String[] fieldValLst) {
            }

            @Override
            public void closeSessionButton(){
                // Dropping the cached HTML stops a closed session from coming back on recreation.
                // The method also hides all ad views and this view's banner panel.
                mHostActivity.clearFullHtmlCache(krApiConf.getBasePod());
                adViewBottom.setVisibility(View.GONE);
                adViewTop.setVisibility(View.GONE);
                noAdsButton.setVisibility(View.GONE);
                bannerPanel.setVisibility(View.GONE);
            }

            @Override
            public void showBannerPanel(boolean isShow){
                // true shows only the banner panel. false shows both banners, but leaves the
                // no-ads button and the panel unchanged.
                if (isShow)
                    bannerPanel.setVisibility(View.VISIBLE);
                else{
                    adViewBottom.setVisibility(View.VISIBLE);
                    adViewTop.setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void onCountProgressBar(int count){
                // Paired with onNext, which sets the progress to completed pods. For example, with
                // count 5, three finished pods show 3 of 5.
                progressbar.setMax(count);
            }


            @Override
            public void removeBlurredClicked(){
                mHostActivity.noAdsClickedBase();
            }

            @Override
            public void fullHtmlComplete(String fullHtml){
                mHostActivity.setFullHtmlCache(
                        krApiConf.getBasePod(),
                        fullHtml);
            }

        });

        // Created per view. onComplete reads the krApiInput field when it runs, which is after
        // that field is assigned below.
        KrApiChecker krapiChecker  = new KrApiChecker();
        krapiChecker.setCheckListener(new KrApiCheckerListener() {
            @Override
            public void onNext(KrApiSession session) {
                progressbar.setProgress(session.getCompletePodNums());
            }
            @Override
            public void onSessionSuccess(){
                krApiRendering.showSession();
            }
            @Override
            public void onComplete() {
                hideProgressBar();
                if (show_ads)
                    mHostActivity.displayInterstitial();
                // Worked case: with show_ads true and krApiInput.showAds false, ads show only if
                // the conf is blurred and the banner panel is GONE; otherwise all three are
                // hidden.
                Boolean fullShowAds = show_ads && krApiInput.showAds;
                if ((krApiConf.withBlurred() && (bannerPanel.getVisibility() == View.GONE)) || fullShowAds){
                    adViewBottom.setVisibility(View.VISIBLE);
                    adViewTop.setVisibility(View.VISIBLE);
                    noAdsButton.setVisibility(View.VISIBLE);
                }
                else{
                    adViewBottom.setVisibility(View.GONE);
                    adViewTop.setVisibility(View.GONE);
                    noAdsButton.setVisibility(View.GONE);
                }

            }
            @Override
            public void onTick(KrApiSession session) {
                // onTick fills the rendering with partial session data; onSessionSuccess then
                // shows it.
                krApiRendering.fillSession(session);

            }
            @Override
            public void onStopAttempts() {
                // When the checker stops retrying, the bar is hidden and a short server-error
                // toast appears.
                hideProgressBar();
                $.with(mHostActivity).toast(server_error, Toast.LENGTH_SHORT);
            }
        });


        // Create object of KrApiInput
        krApiInput = new KrApiInput(
                mHostActivity,
                krApiConf);
        // Both must be attached before addIfPossible is called in solveButtonClicked.
        krApiInput.setRendering(krApiRendering);
        krApiInput.setChecker(krapiChecker);

        krApiInput.setInputListener(new KrApiInputListener() {
            @Override
            public void onAddOk() {

            }
            @Override
            public void onChoicer(){
                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("KrApiEvent")
                        .setAction("Choicer")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }
        });


        // Set on the activity's shared examples object, so examples are drawn into this view's
        // rendering and the progress bar is cleared.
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


		// Load the banner ads
        if (show_ads  || krApiConf.withBlurred() ) {
            // Loads when ads are on or the conf is blurred, matching the condition under which
            // onComplete can reveal the banners. The emulator and the configured device are marked
            // as test devices.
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

    public void solveButtonClicked(View button) {

        mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("SolveButton")
                .setAction("Start")
                .setLabel(krApiConf.getBasePod())
                .build());

        calculatorKeyboard.hideCalculatorKeyboard();

        // Fields are fetched again from rootView, so this method only works after onCreateView.
        EditText xInput  = (EditText) rootView.findViewById(R.id.x);
        EditText yInput  = (EditText) rootView.findViewById(R.id.y);
        EditText tInput  = (EditText) rootView.findViewById(R.id.t);
        EditText bottomInput  = (EditText) rootView.findViewById(R.id.bottom);
        EditText topInput  = (EditText) rootView.findViewById(R.id.top);

        // Only the x field loses focus here; the keyboard was already hidden above.
        xInput.clearFocus();

        // Trimmed and lower-cased with Locale.US, so for example " T^2 " becomes "t^2" whatever
        // the device language.
        String x =  xInput.getText().toString().trim().toLowerCase(Locale.US);
        String y =  yInput.getText().toString().trim().toLowerCase(Locale.US);
        String t =  tInput.getText().toString().trim().toLowerCase(Locale.US);
        String bottom = bottomInput.getText().toString().trim().toLowerCase(Locale.US);
        String top = topInput.getText().toString().trim().toLowerCase(Locale.US);

        // Only x and y are required; empty t, bottom and top are sent as empty strings. If x or y
        // is blank, nothing happens and no toast is shown.
        if (!x.equals("") &&
            !y.equals("")) {

            JSONObject inputData = null;
            try{
                // If building the JSON throws, the user sees an invalid-input toast, an "Invalid"
                // event is logged, and inputData stays null, so no request is sent.
                inputData =  new JSONObject()
                        .put("x", x)
                        .put("y", y)
                        .put("t", t)
                        .put("bottom", bottom)
                        .put("top", top);
            } catch (JSONException e) {

                String err_msg = getString(R.string.err_invalid_input);
                $.with(mHostActivity).toast(err_msg, Toast.LENGTH_SHORT);

                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("SolveButton")
                        .setAction("Invalid")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }

            // The bar is shown and reset before the request goes out, so checker updates land on a
            // visible bar. "Finish" marks the hand-off, not a result.
            if (inputData != null)  {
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

    /**
     * Resets the progress to 0 so the next request starts from an empty bar.
     */
    public void hideProgressBar(){
        progressbar.setVisibility(View.GONE);
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.GONE);
    }
    public void showProgressBar(){
        progressbar.setVisibility(View.VISIBLE);
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.VISIBLE);
    }
}
