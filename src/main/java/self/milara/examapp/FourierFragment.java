/*
 * Builds the Fourier series screen. It inflates the layout, binds four text fields to the host
 * activity's shared calculator keyboard, and connects the host's KrApiConf and KrApiExamples to a
 * new KrApiRendering, KrApiChecker and KrApiInput through listeners. onCreateView must run first,
 * since it assigns every field that solveButtonClicked and the progress helpers read. A solve
 * click packs the fields into JSON and hands it to krApiInput. From then on the checker listener
 * drives progress, rendering and ad visibility until the check completes or gives up. Rendered
 * HTML is cached per base pod on the host activity, so a recreated fragment can rebuild its
 * session from it.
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

public class FourierFragment extends Fragment {
	
	private View rootView;
	private ExamappActivity mHostActivity;
	private KrApiConf krApiConf;
	private KrApiInput krApiInput;
	private KrApiExamples krApiExamples;
	private KrApiRendering krApiRendering;
	private ProgressBar progressbar;
	private ProgressBar progressbarbottom;
	private Button noAdsButton;
	
	/**
	 * Being static, this one value is shared by every instance of this class. onCreateView
	 * overwrites it from the host activity each time, and the checker callbacks read it later.
	 */
	private static boolean show_ads = false;
	private AdView adViewTop, adViewBottom;
	
	/**
	 * The keyboard belongs to the host activity and is reused across screens, so setLayout and
	 * registerEditText reconfigure it for this screen.
	 */
	CalculatorKeyboard calculatorKeyboard;
	
    public FourierFragment() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_fourier, container, false);
        final GridLayout mainPoint = (GridLayout) rootView.findViewById(R.id.grid_container);
        final LinearLayout bannerPanel = (LinearLayout) rootView.findViewById(R.id.banner_panel);
        noAdsButton = (Button) rootView.findViewById(R.id.noads_button);
        mHostActivity = (ExamappActivity) getActivity();
        final EditText functionInput = (EditText) rootView.findViewById(R.id.function);
        final EditText xInput = (EditText) rootView.findViewById(R.id.x);
        final EditText aInput = (EditText) rootView.findViewById(R.id.a);
        final EditText bInput = (EditText) rootView.findViewById(R.id.b);
        
        // show keyboard
        calculatorKeyboard = mHostActivity.calculatorKeyboard;
        calculatorKeyboard.setLayout(R.layout.fourier_keyboard);
    	// With no arguments the keyboard is not hidden by default. A "hideKeyboard" boolean
    	// argument set to true makes it start hidden.
    	Bundle bundle = this.getArguments();
    	Boolean hideKeyboard = false;
    	if( bundle != null )
    		hideKeyboard = bundle.getBoolean("hideKeyboard", false);
    	
    	calculatorKeyboard.defaultHideKeyboard = hideKeyboard;

        calculatorKeyboard.registerEditText(functionInput);
        calculatorKeyboard.registerEditText(xInput);
        calculatorKeyboard.registerEditText(aInput);
        calculatorKeyboard.registerEditText(bInput);
        
        // Puts the cursor after any text already in the function field.
        functionInput.setSelection(functionInput.length());

        // solve button
        Button solveButton = (Button) rootView.findViewById(R.id.go_button);
        solveButton.setOnClickListener(new Button.OnClickListener() {
        	@Override 
        	public void onClick(View v) { solveButtonClicked(v); }
		});
        //no ads
        show_ads = mHostActivity.show_ads;
    	adViewTop = (AdView) rootView.findViewById(R.id.adViewTop);
    	adViewBottom = (AdView) rootView.findViewById(R.id.adViewBottom);
    	// Without ads, the ad views and the no-ads button start hidden. The checker's onComplete
    	// and showBannerPanel can make them visible again later.
    	if( !show_ads ) {
    		adViewTop.setVisibility(View.GONE);
    		adViewBottom.setVisibility(View.GONE);
    		noAdsButton.setVisibility(View.GONE);
    	}
    	// progressbar
    	progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
    	progressbarbottom = (ProgressBar) rootView.findViewById(R.id.progressbarbottom);
    	
    	// Read now and captured by the onStopAttempts callback below.
    	final String server_error = getString(R.string.server_error);
    	
    	////////////////// BEGIN KRAPI /////////////////
    	krApiConf = mHostActivity.krApiConf;
    	// Set on the host's shared configuration before any of its getters are used below. The
    	// tracking screen name, launcher icon, examples pod and cache key all come from that
    	// configuration.
    	krApiConf.setRule("series.fourier");
        
        mHostActivity.mTracker.setScreenName(krApiConf.getBasePod());
        mHostActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mHostActivity.setLauncherIcon(krApiConf.getShortName());
        
        krApiExamples = mHostActivity.krApiExamples;
        krApiExamples.setBasePod(krApiConf.getBasePod());
        
        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, mainPoint, solveButton, functionInput);
        
        // optimizing rendering
        String fullHtml = mHostActivity.getFullHtmlCache(krApiConf.getBasePod());
        // A cached page for this base pod lets the renderer rebuild the previous session. On null,
        // nothing is restored here.
        if( fullHtml != null )
        	krApiRendering.createSessionFromHtml(fullHtml);
        
        // Published on the host activity, replacing whatever renderer was stored there before.
        mHostActivity.krApiRendering = krApiRendering;
        
        krApiRendering.setRenderingListener(new KrApiRenderingListener() {
			
			@Override
			public void showBannerPanel(boolean isShow) {
				// True reveals the banner panel. False leaves the panel as it is and shows both ad
				// views instead.
				if( isShow )
					bannerPanel.setVisibility(View.VISIBLE);
				else{
					adViewBottom.setVisibility(View.VISIBLE);
					adViewTop.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onCountProgressBar(int count) {
				// The count becomes the bar's maximum, and onNext later sets the progress to the
				// number of completed pods. For example, a count of 5 with 3 pods done shows 3 of
				// 5.
				progressbar.setMax(count);
				
			}
			
			@Override
			public void onChoiceExample(String pod_name, String fieldName, String[] fieldValLst) {
				// Choosing an example with several values has no effect on this screen.
				return;
			}
			
			@Override
			public void onChoiceExample(String pod_name, String fieldName, String fieldVal) {
				// Routes an example value to the input whose field name matches. Any name other
				// than the four listed is ignored.
				if( fieldName.equals("function") )
					functionInput.setText(fieldVal);
				else if( fieldName.equals("x") )
					xInput.setText(fieldVal);
				else if( fieldName.equals("a") )
					aInput.setText(fieldVal);
				else if( fieldName.equals("b") )
					bInput.setText(fieldVal);
			}

			@Override
			public void closeSessionButton() {
				// Drops the cached HTML so onCreateView will not restore this session, then hides
				// both ad views, the no-ads button and the banner panel.
				mHostActivity.clearFullHtmlCache(krApiConf.getBasePod());
				adViewBottom.setVisibility(View.GONE);
				adViewTop.setVisibility(View.GONE);
				noAdsButton.setVisibility(View.GONE);
				bannerPanel.setVisibility(View.GONE);
			}

			@Override
			public void removeBlurredClicked() {
				mHostActivity.noAdsClickedBase();
			}

			@Override
			public void fullHtmlComplete(String fullHtml) {
				// Stores the finished HTML under the base pod so onCreateView can restore it.
				mHostActivity.setFullHtmlCache(krApiConf.getBasePod(), fullHtml);
			}
		});
        
        KrApiChecker krapiChecker = new KrApiChecker();
        krapiChecker.setCheckListener(new KrApiCheckerListener() {
            @Override
            public void onTick(KrApiSession session) {
            	// Each tick hands the current session to the renderer to fill in.
            	krApiRendering.fillSession(session);
            }

			@Override
			public void onComplete() {
				hideProgressBar();
				if( show_ads )
					mHostActivity.displayInterstitial();
				// Ads appear when the config is blurred and the banner panel is hidden, or when
				// both the fragment's and the input's ad flags are true. For example, show_ads
				// false, withBlurred true and a hidden panel still show them. krApiInput is read
				// here, so it must be assigned before any check completes.
				Boolean fullShowAds = show_ads && krApiInput.showAds;
				if( (krApiConf.withBlurred() && bannerPanel.getVisibility() == View.GONE) || fullShowAds  ) {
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
			public void onSessionSuccess() {
				krApiRendering.showSession();
			}

			@Override
			public void onStopAttempts() {
				// Ends the wait: hides progress and shows the server error toast.
				hideProgressBar();
				$.with(mHostActivity).toast(server_error, Toast.LENGTH_SHORT);
			}

			@Override
			public void onNext(KrApiSession session) {
				// Progress tracks the session's count of completed pods against the maximum set in
				// onCountProgressBar.
				progressbar.setProgress(session.getCompletePodNums());
			}
        });
        
        // Wired to the renderer and checker created above; solveButtonClicked later passes the
        // collected input to it through addIfPossible.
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
				// Nothing to do after a successful add.
				return;
			}
		});
        
        krApiExamples.setExamplesListener(new KrApiExamplesListener() {
			@Override
			public void onComplete(String pod_name, JSONArray examplesArray) {
				// Arriving examples end the progress display, just as a finished check does.
				krApiRendering.showExamples(pod_name, examplesArray);
				hideProgressBar();
				mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
						  .setCategory("KrApiEvent")
						  .setAction("Examples")
						  .setLabel(krApiConf.getBasePod())
						  .build());
			}
        });
    	// display ads if enable ads
    	if( show_ads || krApiConf.withBlurred() ) {
            // Ads are requested when enabled or when the config is blurred, even if the views were
            // hidden above, so they are loaded before the callbacks reveal them. Both requests
            // register the emulator and a device id from resources as test devices.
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
    	
    	////////////////// END KRAPI /////////////////
        
        return rootView;
    }
    
    /**
     * Logs a Start event, hides the keyboard, then reads all four fields trimmed and lower-cased
     * with Locale.US. Empty x, a and b default to "x", "-pi" and "pi". So " Sin(X) " with the rest
     * blank becomes {"function":"sin(x)","x":"x","a":"-pi","b":"pi"}. With an empty function
     * nothing is submitted.
     */
    public void solveButtonClicked(View v) {
    	mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
				  .setCategory("SolveButton")
				  .setAction("Start")
				  .setLabel(krApiConf.getBasePod())
				  .build());
    	
        final EditText functionInput = (EditText) rootView.findViewById(R.id.function);
        functionInput.clearFocus();
        
        calculatorKeyboard.hideCalculatorKeyboard();
        
        final EditText xInput = (EditText) rootView.findViewById(R.id.x);
        final EditText aInput = (EditText) rootView.findViewById(R.id.a);
        final EditText bInput = (EditText) rootView.findViewById(R.id.b);
        
        final String function = functionInput.getText().toString().trim().toLowerCase(Locale.US);
    	String x = xInput.getText().toString().trim().toLowerCase(Locale.US);
    	String a = aInput.getText().toString().trim().toLowerCase(Locale.US);
    	String b = bInput.getText().toString().trim().toLowerCase(Locale.US);
    	
    	if( x.equals("") )
    		x = "x";
    	if( a.equals("") )
    		a = "-pi";
    	if( b.equals("") )
    		b = "pi";
    	
    	if( !function.equals("") )
    	{
    		JSONObject inputData = null;
    		// If building the JSON throws, inputData stays null, a toast reports invalid input and
    		// an Invalid event is logged instead of submitting.
    		try {
    			inputData = new JSONObject().put("function", function).put("x", x).put("a", a).put("b", b);
    		} catch (JSONException e) {
    			String err_msg = getString(R.string.err_invalid_input);
    			$.with(mHostActivity).toast(err_msg, Toast.LENGTH_SHORT);
    			
    			mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
						  .setCategory("SolveButton")
						  .setAction("Invalid")
						  .setLabel(krApiConf.getBasePod())
						  .build());
    		}
    		
    		if( inputData != null ) {
    			// The Finish event is sent as soon as addIfPossible returns, not from a checker
    			// callback.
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
     * Also resets the progress to 0, so the bar holds no stale count between runs.
     */
    public void hideProgressBar() {
		progressbar.setVisibility(View.GONE);
		progressbar.setProgress(0);
		progressbarbottom.setVisibility(View.GONE);
    }
    
    /**
     * Progress is reset before showing, so a new solve starts from zero whatever the last run
     * reached.
     */
    public void showProgressBar() {
		progressbar.setVisibility(View.VISIBLE);
		progressbar.setProgress(0);
		progressbarbottom.setVisibility(View.VISIBLE);
    }
    
}
