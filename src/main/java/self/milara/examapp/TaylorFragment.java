/*
 * Hosts the Taylor-series input screen: it reads a function, x, x0 and n from four
 * calculator-keyboard fields, packs them into a JSON object and hands it to KrApiInput for
 * solving. onCreateView wires four collaborators taken from or made for the host activity.
 * KrApiRendering draws results and examples into the grid. KrApiChecker reports progress and
 * completion. KrApiInput links the two, and KrApiExamples delivers example lists. Each listener
 * drives the progress bars, ad views and banner panel. Rendered HTML is cached in the host
 * activity per base pod, so a recreated fragment can restore the last session.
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

public class TaylorFragment extends Fragment {
	/**
	 * Static, so every instance shares it; each onCreateView overwrites it with the host
	 * activity's current flag, and the checker callbacks read it later.
	 */
	private static boolean show_ads;

    private AdView adViewTop;
    private AdView adViewBottom;
	
	private Button noAdsButton;
	
    private KrApiConf krApiConf;
	private KrApiExamples krApiExamples;
	private KrApiInput krApiInput;
	private KrApiRendering krApiRendering;
	
	private View rootView;
	private ExamappActivity mHostActivity;
	/**
	 * Shared keyboard owned by the host activity; this fragment only swaps its layout and
	 * registers its own fields.
	 */
	CalculatorKeyboard calculatorKeyboard;
	
	private ProgressBar progressbar;
	private ProgressBar progressbarbottom;
	
	public TaylorFragment(){}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_taylor, container, false);
        
        final GridLayout mainPoint = (GridLayout) rootView.findViewById(R.id.grid_container);
        final LinearLayout bannerPanel = (LinearLayout) rootView.findViewById(R.id.banner_panel);
        noAdsButton = (Button) rootView.findViewById(R.id.noads_button);

        mHostActivity = (ExamappActivity) getActivity();
        final EditText functionInput = (EditText) rootView.findViewById(R.id.function);
        final EditText xInput = (EditText) rootView.findViewById(R.id.x);
        final EditText x0Input = (EditText) rootView.findViewById(R.id.x0);
        final EditText nInput = (EditText) rootView.findViewById(R.id.n);
        
        calculatorKeyboard = mHostActivity.calculatorKeyboard;
        // The layout is set before the fields are registered, so the keyboard attached to these
        // four inputs uses the Taylor key set.
        calculatorKeyboard.setLayout(R.layout.taylor_keyboard);
        final Bundle myArgs = getArguments();
        Boolean hideKeyboard = false;
        if (myArgs != null){
        	hideKeyboard = myArgs.getBoolean("hideKeyboard", false);
        }
        // Missing arguments or a missing key both leave the keyboard shown by default.
        calculatorKeyboard.defaultHideKeyboard = hideKeyboard;
        calculatorKeyboard.registerEditText(functionInput);
        calculatorKeyboard.registerEditText(xInput);
        calculatorKeyboard.registerEditText(x0Input);
        calculatorKeyboard.registerEditText(nInput);
        // Puts the cursor after any text the field already holds.
        functionInput.setSelection(functionInput.length());
        
        final Button solveButton = (Button) rootView.findViewById(R.id.go_button);
        solveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
            	solveButtonClicked(v);
            }
        });
        
        show_ads = mHostActivity.show_ads;
        adViewTop = (AdView) rootView.findViewById(R.id.adViewTop);
        adViewBottom = (AdView) rootView.findViewById(R.id.adViewBottom);
        // Hides the ad views up front when ads are off; the load further down can still happen if
        // the config asks for blurred output.
        if(!show_ads) {
        	adViewTop.setVisibility(View.GONE);
        	adViewBottom.setVisibility(View.GONE);
        	noAdsButton.setVisibility(View.GONE);
        }
        
        progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        progressbarbottom = (ProgressBar) rootView.findViewById(R.id.progressbarbottom);
        
        final String err_msg = getString(R.string.server_error);
        krApiConf = mHostActivity.krApiConf;
        // The rule is set before any getBasePod call, so the tracker screen name, launcher icon,
        // examples pod and HTML cache key below all read the config after this change.
        krApiConf.setRule("series.taylor");
        
        mHostActivity.mTracker.setScreenName(krApiConf.getBasePod());
        mHostActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        
        mHostActivity.setLauncherIcon(krApiConf.getShortName());
        
        krApiExamples = mHostActivity.krApiExamples;
        krApiExamples.setBasePod(krApiConf.getBasePod());
        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, mainPoint, 
        		solveButton, functionInput);
        
        String fullHtml = mHostActivity.getFullHtmlCache(krApiConf.getBasePod());
    	// If an earlier session for this pod was cached, it is rebuilt instead of starting empty;
    	// a null cache means a fresh screen.
    	if(fullHtml != null)krApiRendering.createSessionFromHtml(fullHtml);
    	mHostActivity.krApiRendering = krApiRendering;
        
        krApiRendering.setRenderingListener(new KrApiRenderingListener(){
        	@Override public void onChoiceExample(String pod_name, String fieldName, String fieldVal) {
        		// Routes an example's value to the matching input by field name; unknown names are
        		// ignored.
        		if(fieldName.equals("function")) functionInput.setText(fieldVal);
        		else if(fieldName.equals("x"))      xInput.setText(fieldVal);
        		else if(fieldName.equals("x0"))     x0Input.setText(fieldVal);
        		else if(fieldName.equals("n"))      nInput.setText(fieldVal);
        	}
        	// List-valued examples have no matching input on this screen and are dropped.
        	@Override public void onChoiceExample(String pod_name, String fieldName, String[] fieldValLst){}
			@Override public void closeSessionButton() {
				// Clearing the cache here means a later onCreateView will not restore the closed
				// session.
				mHostActivity.clearFullHtmlCache(krApiConf.getBasePod());
	        	adViewBottom.setVisibility(View.GONE);
	        	adViewTop.setVisibility(View.GONE);
	        	noAdsButton.setVisibility(View.GONE);
	        	bannerPanel.setVisibility(View.GONE);
			}
			// True shows only the banner panel; false shows both ad views and leaves the panel as
			// it is.
			@Override public void showBannerPanel(boolean isShow){
				if(isShow) {
					bannerPanel.setVisibility(View.VISIBLE);
				}else {
		        	adViewBottom.setVisibility(View.VISIBLE);
		        	adViewTop.setVisibility(View.VISIBLE);
				}
			}
			@Override public void onCountProgressBar(int count) {
				// The checker later advances progress against this maximum; for example, max 5
				// with 3 pods complete shows 3 of 5.
				progressbar.setMax(count);
			}
			@Override public void removeBlurredClicked() {
				mHostActivity.noAdsClickedBase();
			}
			@Override
			public void fullHtmlComplete(String fullHtml) {
				// Stores the finished HTML under the base pod, which is the same key read in
				// onCreateView and cleared in closeSessionButton.
				mHostActivity.setFullHtmlCache(krApiConf.getBasePod(), fullHtml);
			}
        });
        
        //setup checker listener:
        KrApiChecker krApiChecker = new KrApiChecker();
        krApiChecker.setCheckListener(new KrApiCheckerListener(){
			@Override public void onNext(KrApiSession session) {
				progressbar.setProgress(session.getCompletePodNums());
            }
			@Override public void onSessionSuccess() {
				krApiRendering.showSession();
			}
			@Override public void onComplete() {
            	hideProgressBar();
            	if(show_ads) mHostActivity.displayInterstitial();
            	// krApiInput is assigned further down, but it is a field read only when this
            	// callback fires, by which time it is set.
            	Boolean fullShowAds = (show_ads && krApiInput.showAds);
            	// Ads show when blurred output is configured and the banner panel is hidden, or
            	// when both the global and per-input ad flags are on; for example, show_ads false
            	// with withBlurred true and a hidden panel still shows them.
            	if((krApiConf.withBlurred() && bannerPanel.getVisibility() == View.GONE) || fullShowAds){
                	adViewBottom.setVisibility(View.VISIBLE);
                	adViewTop.setVisibility(View.VISIBLE);
                	noAdsButton.setVisibility(View.VISIBLE);
            	}else {
	            	adViewBottom.setVisibility(View.GONE);
	            	adViewTop.setVisibility(View.GONE);
	            	noAdsButton.setVisibility(View.GONE);
            	}
            }
			@Override public void onTick(KrApiSession session) {
				krApiRendering.fillSession(session);
			}
			@Override public void onStopAttempts() {
				// Called when the checker gives up, so the spinner is cleared and a generic
				// server-error toast is shown.
				hideProgressBar();
				$.with(mHostActivity).toast(err_msg, Toast.LENGTH_SHORT);
			}
        });
        
        //setup input listener:
        krApiInput = new KrApiInput(mHostActivity, krApiConf);
        krApiInput.setRendering(krApiRendering);
        krApiInput.setChecker(krApiChecker);
        krApiInput.setInputListener(new KrApiInputListener(){
			// Nothing to do after a successful add; progress is driven by the checker listener.
			@Override public void onAddOk() {	}
			@Override public void onChoicer() {
				mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("KrApiEvent")
					.setAction ("Choicer")
					.setLabel  (krApiConf.getBasePod())
					.build());
			}
        });
		
        //setup examples_listener:
        krApiExamples.setExamplesListener(new KrApiExamplesListener(){
			@Override public void onComplete(String pod_name, JSONArray examples){
	        	// The progress bar is hidden here as well, since fetching examples can run while
	        	// the bars are shown.
	        	krApiRendering.showExamples(pod_name, examples);
            	hideProgressBar();
            	mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
		    		.setCategory("KrApiEvent")
					.setAction ("Examples")
					.setLabel  (krApiConf.getBasePod())
					.build());
			}
        });
        
        // Ads are requested whenever they may be shown later: either ads are on, or blurred output
        // can reveal them in onComplete.
        if(show_ads || krApiConf.withBlurred()) {
            //setupAds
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
	 * Sends a Start event on every click, then submits only when the function is non-empty; an
	 * empty function leaves the screen unchanged apart from closing the keyboard.
	 */
	public void solveButtonClicked(View button){
		mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
			.setCategory("SolveButton")
			.setAction ("Start")
			.setLabel  (krApiConf.getBasePod())
			.build());

		EditText functionInput = (EditText)    rootView.findViewById(R.id.function);
        functionInput.clearFocus();
        // Focus is cleared before hiding so the keyboard does not reopen on the function field.
        calculatorKeyboard.hideCalculatorKeyboard();

		EditText nInput        = (EditText)    rootView.findViewById(R.id.n);
		EditText x0Input       = (EditText)    rootView.findViewById(R.id.x0);
		EditText xInput        = (EditText)    rootView.findViewById(R.id.x);
		// Inputs are trimmed and lowercased.
		String function        = functionInput.getText().toString().trim().toLowerCase(Locale.US);
		String x               = xInput.getText().toString().trim().toLowerCase(Locale.US);
		String x0              = x0Input.getText().toString().trim().toLowerCase(Locale.US);
		String n               = nInput.getText().toString().trim().toLowerCase(Locale.US);
		
		// Blank expansion point and order get defaults: an empty x0 becomes "0" and an empty n
		// becomes "12"; an empty x is sent as "".
		if(x0.equals("")) x0 = "0";
		if(n.equals(""))  n = "12";
		
		if(!function.equals("")){
			// Stays null if building the JSON fails, and that null is what skips submission below.
			JSONObject inputData = null;
			
			try {
				//add data to session fields:
				inputData = new JSONObject()
						.put("function", function)
						.put("x", x)
						.put("x0", x0)
						.put("n", n);
			}catch(JSONException e) {
				String err_msg = getString(R.string.err_invalid_input);
				$.with(mHostActivity).toast(err_msg, Toast.LENGTH_SHORT);
				mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
    				.setCategory("SolveButton")
					.setAction ("Invalid")
					.setLabel  (krApiConf.getBasePod())
					.build());
			}
			
			// The progress bar is shown before addIfPossible, so callbacks that hide it always
			// find it visible.
			if(inputData != null) {
				showProgressBar();
				krApiInput.addIfPossible(inputData, null);
				mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
    				.setCategory("SolveButton")
					.setAction ("Finish")
					.setLabel  (krApiConf.getBasePod())
					.build());
			}
		}
	}
	
    public void hideProgressBar(){
    	progressbar.setVisibility(View.GONE);
    	// Progress is reset so the next run starts from zero rather than the last value.
    	progressbar.setProgress(0);
    	progressbarbottom.setVisibility(View.GONE);
    }
    
    public void showProgressBar(){
    	progressbar.setVisibility(View.VISIBLE);
    	progressbar.setProgress(0);
    	progressbarbottom.setVisibility(View.VISIBLE);
    }
}
