/*
 * Builds the single-inequation screen. It has one input field bound to the host activity's shared
 * calculator keyboard, and it connects the host's KrApiConf and KrApiExamples to a new
 * KrApiRendering, KrApiChecker and KrApiInput through listeners. onCreateView has to run before
 * solveButtonClicked, hideProgressBar or showProgressBar, since it assigns every field they use. A
 * solve click sends the trimmed expression as JSON to krApiInput. Checker callbacks then advance
 * the progress bar, fill and show the session, and decide which ads are visible. Finished HTML is
 * cached per base pod on the host, so a later instance can rebuild its session.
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

public class InequationFragment extends Fragment {
	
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
	 * Static, so all instances of this class share it. Each onCreateView overwrites it from the
	 * host activity, and the checker's onComplete reads it.
	 */
	private static boolean show_ads = false;
	private AdView adViewTop, adViewBottom;
	
	/**
	 * Shared with the host activity. This screen swaps in its own key layout and registers its
	 * single field.
	 */
	CalculatorKeyboard calculatorKeyboard;
	
    public InequationFragment() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_inequation, container, false);
        final GridLayout mainPoint = (GridLayout) rootView.findViewById(R.id.grid_container);
        final LinearLayout bannerPanel = (LinearLayout) rootView.findViewById(R.id.banner_panel);
        noAdsButton = (Button) rootView.findViewById(R.id.noads_button);
        mHostActivity = (ExamappActivity) getActivity();
        final EditText solveInput = (EditText) rootView.findViewById(R.id.solve);
        
        // show keyboard
        calculatorKeyboard = mHostActivity.calculatorKeyboard;
        calculatorKeyboard.setLayout(R.layout.inequation_keyboard);
    	// Absent arguments leave the keyboard shown by default. Only a true "hideKeyboard"
    	// argument starts it hidden.
    	Bundle bundle = this.getArguments();
    	Boolean hideKeyboard = false;
    	if( bundle != null )
    		hideKeyboard = bundle.getBoolean("hideKeyboard", false);
    	
    	calculatorKeyboard.defaultHideKeyboard = hideKeyboard;
    	
    	calculatorKeyboard.registerEditText(solveInput);
        
        // Moves the cursor to the end of any existing text.
        solveInput.setSelection(solveInput.length());

        // solve button
        Button solveButton = (Button) rootView.findViewById(R.id.solve_button);
        solveButton.setOnClickListener(new Button.OnClickListener() {
        	@Override 
        	public void onClick(View v) { solveButtonClicked(v); }
		});
        //no ads
        show_ads = mHostActivity.show_ads;
    	adViewTop = (AdView) rootView.findViewById(R.id.adViewTop);
    	adViewBottom = (AdView) rootView.findViewById(R.id.adViewBottom);
    	// Ad views and the no-ads button start hidden when ads are off. Later callbacks may reveal
    	// them.
    	if( !show_ads ) {
    		adViewTop.setVisibility(View.GONE);
    		adViewBottom.setVisibility(View.GONE);
    		noAdsButton.setVisibility(View.GONE);
    	}
    	// progressbar
    	progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
    	progressbarbottom = (ProgressBar) rootView.findViewById(R.id.progressbarbottom);
    	
    	// Captured by onStopAttempts for its toast.
    	final String server_error = getString(R.string.server_error);
    	
    	////////////////// BEGIN KRAPI /////////////////
    	krApiConf = mHostActivity.krApiConf;
    	// Configured first, because the getters used below for tracking, the launcher icon,
    	// examples and the HTML cache all read this shared configuration.
    	krApiConf.setRule("inequation.one");
        
        mHostActivity.mTracker.setScreenName(krApiConf.getBasePod());
        mHostActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mHostActivity.setLauncherIcon(krApiConf.getShortName());
        
        krApiExamples = mHostActivity.krApiExamples;
        krApiExamples.setBasePod(krApiConf.getBasePod());
        
        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, mainPoint, solveButton, solveInput);
        
        // optimizing rendering
        String fullHtml = mHostActivity.getFullHtmlCache(krApiConf.getBasePod());
        // Restores the session from cached HTML for this base pod, when there is any.
        if( fullHtml != null )
        	krApiRendering.createSessionFromHtml(fullHtml);
        
        // Replaces the renderer held by the host activity with this screen's renderer.
        mHostActivity.krApiRendering = krApiRendering;
        
        krApiRendering.setRenderingListener(new KrApiRenderingListener() {
			
			@Override
			public void showBannerPanel(boolean isShow) {
				// True shows the banner panel. False shows both ad views and leaves the panel
				// untouched.
				if( isShow )
					bannerPanel.setVisibility(View.VISIBLE);
				else{
					adViewBottom.setVisibility(View.VISIBLE);
					adViewTop.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onCountProgressBar(int count) {
				// Sets the bar's maximum; onNext fills it with the completed pod count, so a count
				// of 4 with 2 done reads 2 of 4.
				progressbar.setMax(count);
				
			}
			
			@Override
			public void onChoiceExample(String pod_name, String fieldName, String[] fieldValLst) {
				// Examples with several values are ignored here.
				return;
			}
			
			@Override
			public void onChoiceExample(String pod_name, String fieldName, String fieldVal) {
				// Only the "solve" field exists on this screen, so any other field name is
				// ignored.
				if( fieldName.equals("solve") )
					solveInput.setText(fieldVal);
			}

			@Override
			public void closeSessionButton() {
				// Clears this pod's cached HTML so it will not be restored, and hides every ad
				// element and the banner panel.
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
				// Caches the finished HTML for the next onCreateView under the same base pod.
				mHostActivity.setFullHtmlCache(krApiConf.getBasePod(), fullHtml);
			}
		});
        
        KrApiChecker krapiChecker = new KrApiChecker() ;
        krapiChecker.setCheckListener(new KrApiCheckerListener() {
            @Override
            public void onTick(KrApiSession session) {
            	krApiRendering.fillSession(session);
            }

			@Override
			public void onComplete() {
				hideProgressBar();
				if( show_ads )
					mHostActivity.displayInterstitial();
				// Shows ads when the config is blurred with the banner panel hidden, or when both
				// ad flags are true. Otherwise all three ad elements are hidden. It depends on
				// krApiInput, which is assigned just below, before any solve can start.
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
				// Gives up on the check: progress is hidden and the server error toast appears.
				hideProgressBar();
				$.with(mHostActivity).toast(server_error, Toast.LENGTH_SHORT);
			}

			@Override
			public void onNext(KrApiSession session) {
				// Progress is the session's number of completed pods.
				progressbar.setProgress(session.getCompletePodNums());
			}
        });
        
        // Receives the renderer and checker created above; solveButtonClicked feeds it input via
        // addIfPossible.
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
				// No action needed after an add.
				return;
			}
		});
        
        krApiExamples.setExamplesListener(new KrApiExamplesListener() {
			@Override
			public void onComplete(String pod_name, JSONArray examplesArray) {
				// Shows the examples and ends the progress display.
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
            // Loads ads whenever they are enabled or the config is blurred, even into hidden
            // views. Both requests mark the emulator and a device id from resources as test
            // devices.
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
     * Logs a Start event, hides the keyboard and reads the expression trimmed and lower-cased with
     * Locale.US. For example, " X^2 > 4 " becomes {"solve":"x^2 > 4","x":"x"}, with the variable
     * always fixed to "x". An empty field submits nothing.
     */
    public void solveButtonClicked(View v) {
    	mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
				  .setCategory("SolveButton")
				  .setAction("Start")
				  .setLabel(krApiConf.getBasePod())
				  .build());
    	
        final EditText solveInput = (EditText) rootView.findViewById(R.id.solve);
        solveInput.clearFocus();
        
        calculatorKeyboard.hideCalculatorKeyboard();
        
        String solve = solveInput.getText().toString().trim().toLowerCase(Locale.US);
    	
    	if( !solve.equals("") )
    	{
    		JSONObject inputData = null;
    		// On a JSONException inputData stays null, so a toast and an Invalid event replace the
    		// submission.
    		try {
    			inputData = new JSONObject().put("solve", solve).put("x", "x");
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
    			// The Finish event follows immediately after addIfPossible returns.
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
     * Hides both bars and returns progress to 0.
     */
    public void hideProgressBar() {
    	progressbar.setVisibility(View.GONE);
		progressbar.setProgress(0);
		progressbarbottom.setVisibility(View.GONE);
    }
    
    /**
     * Shows both bars starting from 0 for the new request.
     */
    public void showProgressBar() {
    	progressbar.setVisibility(View.VISIBLE);
		progressbar.setProgress(0);
		progressbarbottom.setVisibility(View.VISIBLE);
    }
}
