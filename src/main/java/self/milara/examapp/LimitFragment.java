/*
 * Builds a limit-solving screen with three text fields for the function, the variable and the
 * point, all typed through the shared calculator keyboard, plus a solve button, a progress bar and
 * optional banner ads. onCreateView takes the host activity's shared KrApiConf, KrApiExamples and
 * tracker and wires them to a new KrApiRendering, KrApiChecker and KrApiInput. The input object
 * hands each request to the checker, whose callbacks advance the progress bar, fill and show the
 * rendering, and finally decide which ad views are visible. For the current base pod, cached
 * function text and cached rendered HTML are restored from the activity, and new HTML is written
 * back when rendering completes. solveButtonClicked needs the fields that onCreateView sets, so it
 * must only run after the view exists.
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

public class LimitFragment extends Fragment {

    private View rootView;
    /**
     * Static, so it is shared by every instance of this class. Each onCreateView overwrites it
     * from ExamappActivity.show_ads, and the checker's onComplete reads it later.
     */
    private static boolean show_ads; 
    private AdView adViewTop, adViewBottom;
    /**
     * Reassigned in each onCreateView, so the listeners below always act on the panel of the most
     * recently created view.
     */
    private LinearLayout bannerPanel;
    /**
     * progressbar counts finished pods against a maximum that onCountProgressBar sets;
     * progressbarbottom is only ever shown or hidden, never given a value.
     */
    private ProgressBar progressbar ,progressbarbottom;
    /**
     * The activity-wide keyboard instance. Each onCreateView switches its key layout and registers
     * this view's fields on it.
     */
    CalculatorKeyboard calculatorKeyboard;
    private ExamappActivity mHostActivity;
    private Button noAdsButton;
    private KrApiInput krApiInput;
    private KrApiRendering krApiRendering;
    private KrApiExamples krApiExamples;
    private KrApiConf krApiConf;

    public LimitFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the view returned from
        // this method itself.
        rootView = inflater.inflate(R.layout.fragment_limit, container, false);
        
        bannerPanel = (LinearLayout) rootView.findViewById(R.id.banner_panel);
        GridLayout mainPoint = (GridLayout) rootView.findViewById(R.id.grid_container);
        noAdsButton = (Button) rootView.findViewById(R.id.noads_button);

        // The host must be an ExamappActivity, otherwise this cast throws ClassCastException.
        // Every later call to the tracker and the caches goes through this reference.
        mHostActivity = ((ExamappActivity) getActivity());
		final EditText limitInput = (EditText) rootView.findViewById(R.id.limit);
        final EditText xInput = (EditText) rootView.findViewById(R.id.x);		
        final EditText x0Input = (EditText) rootView.findViewById(R.id.x0);
        // The keyboard is shared with other screens, so the limit key layout and the three fields
        // are set up again each time a view is created.
        calculatorKeyboard    = ExamappActivity.calculatorKeyboard;
        calculatorKeyboard.setLayout(R.layout.limit_keyboard);
        calculatorKeyboard.defaultHideKeyboard = false;
        calculatorKeyboard.registerEditText(limitInput);		
        calculatorKeyboard.registerEditText(xInput);
        calculatorKeyboard.registerEditText(x0Input);
        
        Button solveButton = (Button) rootView.findViewById(R.id.go_button);
        solveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                solveButtonClicked(v);
            }
        });
		
        // Read once per view creation. A later change to the activity flag only takes effect the
        // next time onCreateView runs.
        show_ads = ExamappActivity.show_ads;
        adViewTop = (AdView) rootView.findViewById(R.id.adViewTop);
        adViewBottom = (AdView) rootView.findViewById(R.id.adViewBottom);

        progressbar=(ProgressBar)rootView.findViewById(R.id.progressbar);
        progressbarbottom=(ProgressBar)rootView.findViewById(R.id.progressbarbottom);

        // Without ads, both banners and the no-ads button start hidden. onComplete can still show
        // them when the conf reports blurred output.
        if (! show_ads){
            adViewTop.setVisibility(View.GONE);
            adViewBottom.setVisibility(View.GONE);
            noAdsButton.setVisibility(View.GONE);
        }

		// Resolved now, while the fragment is attached, so the onStopAttempts callback can show
		// the text later without looking up resources.
		final String server_error = getString(R.string.server_error);

        krApiConf = mHostActivity.krApiConf;
        // The rule is set on the activity's shared conf before any getBasePod or getShortName call
        // below. Those calls key the caches, the analytics screen name and the examples.
        krApiConf.setRule("limit.function");

        /*
        * Field Cache
        * */
        String valString =  mHostActivity.getFieldCache(krApiConf.getBasePod());
        // Only the function text is ever cached, by solveButtonClicked, so the x and x0 fields
        // start with whatever the layout gives them.
        if (valString != null){
            limitInput.setText(valString);
        }
        // Puts the cursor after the restored text. When nothing was restored, the length is 0 and
        // the cursor sits at the start.
        limitInput.setSelection(limitInput.length());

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
                limitInput);

        //Restore Full Html
        String fullHtml = mHostActivity.getFullHtmlCache(krApiConf.getBasePod());
        // Rebuilds the last result from cached HTML, so a recreated view shows it again without
        // sending a new request.
        if (fullHtml != null)
            krApiRendering.createSessionFromHtml(fullHtml);

        krApiRendering.setRenderingListener(new KrApiRenderingListener() {
            @Override
            public void onChoiceExample(String pod_name, String fieldName, String fieldVal) {
                // Example values are routed by field name. A name other than function, x or x0 is
                // ignored, and so is the array form of the callback.
                if (fieldName.equals("function")) {
                    limitInput.setText(fieldVal);
                }
                else if (fieldName.equals("x")){
                    xInput.setText(fieldVal);
                }
                else if (fieldName.equals("x0")) {
                    x0Input.setText(fieldVal);
                }
            }

            @Override
            public void onChoiceExample(String pod_name, String fieldName, String[] fieldValLst) {
            }

            @Override
            public void closeSessionButton(){
                // Clearing the cache stops the closed session from being restored the next time
                // the view is created. The method also hides every ad view and the banner panel.
                mHostActivity.clearFullHtmlCache(krApiConf.getBasePod());
                adViewBottom.setVisibility(View.GONE);
                adViewTop.setVisibility(View.GONE);
                noAdsButton.setVisibility(View.GONE);
                bannerPanel.setVisibility(View.GONE);
            }

            @Override
            public void showBannerPanel(boolean isShow){
                // true shows only the banner panel. false makes both banners visible, but leaves
                // the no-ads button and the panel as they are.
                if (isShow)
                    bannerPanel.setVisibility(View.VISIBLE);
                else{
                    adViewBottom.setVisibility(View.VISIBLE);
                    adViewTop.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCountProgressBar(int count){
                // onNext sets the progress to the number of completed pods. For example, with
                // count 4, two completed pods fill the bar halfway.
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

        // A new checker is created for each view. Its callbacks read the krApiRendering and
        // krApiInput fields at call time, so onComplete sees the krApiInput that is assigned
        // further down in this method.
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
                // Worked case: with show_ads false, a blurred conf and the banner panel visible,
                // the first test fails and fullShowAds is false, so all three ad views are hidden.
                // If the panel were GONE, they would be shown.
                Boolean fullShowAds = show_ads && (krApiInput.showAds);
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
                // onTick fills the rendering with partial session data; onSessionSuccess then
                // tells the rendering to display it.
                krApiRendering.fillSession(session);
            }
            @Override
            public void onStopAttempts() {
                // Runs when the checker gives up. The bar is hidden and a short server-error toast
                // is shown.
                hideProgressBar();
                $.with(mHostActivity).toast(server_error, Toast.LENGTH_SHORT);
            }
        });


        // Create object of KrApiInput
        krApiInput = new KrApiInput(
                mHostActivity,
                krApiConf
        );
        // The rendering and the checker must be attached before any solve, because addIfPossible
        // in solveButtonClicked depends on them.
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


        // Registered on the activity's shared examples object, so the examples it delivers are
        // drawn into this view's rendering, and the progress bar is cleared.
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

        if (show_ads || krApiConf.withBlurred() ) {
            // Banners load under the same condition that onComplete uses to make them visible: ads
            // are on or the conf is blurred. The emulator and the configured device are registered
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

    /**
     * Also resets the progress to 0, so the next run starts from an empty bar.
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

    public void solveButtonClicked(View button) {
        
        mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("SolveButton")
                .setAction("Start")
                .setLabel(krApiConf.getBasePod())
                .build());

        // The fields are looked up again from rootView rather than held in fields, which is why
        // onCreateView must have run first.
        final EditText limitInput = (EditText) rootView.findViewById(R.id.limit);
        limitInput.clearFocus();
        calculatorKeyboard.hideCalculatorKeyboard();
        final EditText xInput = (EditText) rootView.findViewById(R.id.x);		
        final EditText x0Input = (EditText) rootView.findViewById(R.id.x0);

        // Trimmed and lower-cased with Locale.US so the result does not change with the device's
        // language. For example, " SIN(X)/X " becomes "sin(x)/x".
        String function = limitInput.getText().toString().trim().toLowerCase(Locale.US);
        String x  = xInput.getText().toString().trim().toLowerCase(Locale.US);
        String x0 = x0Input.getText().toString().trim().toLowerCase(Locale.US);

        // A blank variable defaults to "x", and a blank point defaults to "oo".
        if (x.equals("")) x = "x";
        if (x0.equals("")) x0 = "oo";
        // Flag values: "oo" or "+oo" gives 1, "-oo" gives -1, and anything else gives 0. A blank
        // x0 becomes "oo", so it yields 1; "2" yields 0.
        Integer infinity;
        if (x0.equals("+oo") || x0.equals("oo"))
            infinity = 1;
        else if (x0.equals("-oo"))
            infinity = -1;
        else
            infinity = 0;

        // With an empty function the method does nothing more: no toast, no request and no cache
        // write.
        if (!function.equals("")) {

            JSONObject inputData = null;
            try{
                // If building the JSON throws, the user sees an invalid-input toast, an "Invalid"
                // event is logged, and inputData stays null.
                inputData =  new JSONObject()
                        .put("function", function)
                        .put("x", x)
                        .put("x0", x0)
                        .put("infinity", infinity);
            } catch (JSONException e) {
                String err_msg = getString(R.string.err_invalid_input);
                $.with(mHostActivity).toast(err_msg, Toast.LENGTH_SHORT);

                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("SolveButton")
                        .setAction("Invalid")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }

            // Set Cache
            mHostActivity.setFieldCache(krApiConf.getBasePod(), function);


            // The request is sent only when the JSON was built. The bar is shown and reset first,
            // so the checker's onNext updates a visible bar. The "Finish" event marks the
            // hand-off, not the arrival of a result.
            if (inputData != null) {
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

}
