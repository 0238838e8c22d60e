/*
 * Builds a sum-of-series screen with four text fields driven by the host activity's calculator
 * keyboard, a solve button, progress bars and two ad views. onCreateView takes shared objects from
 * the host activity (config, examples, keyboard, tracker), creates a rendering object, a checker
 * and an input object, and links them through listeners. On solve, the field values are trimmed,
 * lowercased, given defaults and packed into a JSON object for the input object, which has been
 * given the rendering and the checker. Checker callbacks then advance and hide the progress bar,
 * fill the rendering, and decide ad visibility when a run completes.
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

public class SumofSeriesFragment extends Fragment {
	private KrApiRendering krApiRendering;
    private KrApiConf krApiConf;
    private KrApiExamples krApiExamples;
    private KrApiInput krApiInput;
    private Button noAdsButton;

    private ProgressBar progressbar;
    private ProgressBar progressbarbottom;

    /**
     * Set by casting getActivity(), so the fragment only works inside an ExamappActivity; any
     * other host throws ClassCastException in onCreateView.
     */
    private ExamappActivity mHostActivity;

    private View rootView;
    
    CalculatorKeyboard calculatorKeyboard;
    
    private AdView adViewTop;
    private AdView adViewBottom;
    /**
     * Static, so it is shared by every instance of this fragment; each onCreateView overwrites it
     * with the host activity's current flag.
     */
    private static boolean show_ads;
    
    public SumofSeriesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sumof, container, false);

        final GridLayout mainPoint = (GridLayout) rootView.findViewById(R.id.grid_container);
        final LinearLayout bannerPanel = (LinearLayout) rootView.findViewById(R.id.banner_panel);
        noAdsButton = (Button) rootView.findViewById(R.id.noads_button);

        mHostActivity = ((ExamappActivity)getActivity());
        final EditText functionInput = (EditText) rootView.findViewById(R.id.function);
        final EditText nInput = (EditText) rootView.findViewById(R.id.n);
        final EditText nmInput = (EditText) rootView.findViewById(R.id.nm);
        final EditText n0Input = (EditText) rootView.findViewById(R.id.n0);

        calculatorKeyboard = mHostActivity.calculatorKeyboard;
        // The keyboard object belongs to the activity and is shared, so this screen must set its
        // own key layout each time its view is created.
        calculatorKeyboard.setLayout(R.layout.sumof_keyboard);

        Bundle fragmentBundle = getArguments();
        // Stays false when the fragment has no arguments or the bundle lacks the "hideKeyboard"
        // key.
        Boolean hideKeyboard = false;
        if(fragmentBundle != null)
           hideKeyboard = fragmentBundle.getBoolean("hideKeyboard",false);
        calculatorKeyboard.defaultHideKeyboard = hideKeyboard;
        calculatorKeyboard.registerEditText(functionInput);
        calculatorKeyboard.registerEditText(nInput);
        calculatorKeyboard.registerEditText(n0Input);
        calculatorKeyboard.registerEditText(nmInput);



        // Puts the cursor after any existing function text rather than at its start.
        functionInput.setSelection(functionInput.length());
        
        Button solveButton = (Button) rootView.findViewById(R.id.go_button);
        solveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {solveButtonClicked(v);
            }
        });

        show_ads = mHostActivity.show_ads;
        
        adViewTop = (AdView) rootView.findViewById(R.id.adViewTop);
        adViewBottom  = (AdView) rootView.findViewById(R.id.adViewBottom);
        
        if (!show_ads) {
        	adViewTop.setVisibility(View.GONE);
        	adViewBottom.setVisibility(View.GONE);
        	noAdsButton.setVisibility(View.GONE);
        }
        
        progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        progressbarbottom = (ProgressBar) rootView.findViewById(R.id.progressbarbottom);


        final String server_error = getString(R.string.server_error);

        krApiConf = mHostActivity.krApiConf;
        // The base pod read after this call serves as the screen name, the label of every tracker
        // event here, the examples key and the key of the HTML cache.
        krApiConf.setRule("series.sumof");
        mHostActivity.mTracker.setScreenName(krApiConf.getBasePod());
        mHostActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mHostActivity.setLauncherIcon(krApiConf.getShortName());

        krApiExamples = mHostActivity.krApiExamples;
        krApiExamples.setBasePod(krApiConf.getBasePod());

        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, mainPoint,
            solveButton, functionInput);

        // A cached full HTML for this pod recreates the previous session view; fullHtmlComplete
        // below fills this cache and closeSessionButton clears it.
        String fullHtml = mHostActivity.getFullHtmlCache(krApiConf.getBasePod());
        if (fullHtml != null) {
              krApiRendering.createSessionFromHtml(fullHtml);
        }

        mHostActivity.krApiRendering = krApiRendering;

        krApiRendering.setRenderingListener(new KrApiRenderingListener() {
        	@Override 
            public void onChoiceExample(String pod_name,
                                        String fieldName, String fieldVal) {
        		// Routes an example's value to the matching field by field name; any other name is
        		// ignored.
        		if (fieldName.equals("function")) {
        			functionInput.setText(fieldVal);
        		} else if (fieldName.equals("n")) {
        			nInput.setText(fieldVal);
				} else if (fieldName.equals("n0")) {
					n0Input.setText(fieldVal);
				} else if (fieldName.equals("nm")) {
					nmInput.setText(fieldVal);
				}
        	}

            @Override 
            public void onChoiceExample(String pod_name,
                                        String fieldName,
                                        String[] fieldValLst) {       
            }

			@Override
			public void closeSessionButton() {
				mHostActivity.clearFullHtmlCache(krApiConf.getBasePod());
				adViewBottom.setVisibility(View.GONE);
        		adViewTop.setVisibility(View.GONE);
        		noAdsButton.setVisibility(View.GONE);
    			bannerPanel.setVisibility(View.GONE);		
			}

			@Override
			public void showBannerPanel(boolean isShow) {
				// True only reveals the banner panel; false does not hide it but makes both ad
				// views visible.
				if (isShow) {
					bannerPanel.setVisibility(View.VISIBLE);
				} else {
					adViewBottom.setVisibility(View.VISIBLE);
					adViewTop.setVisibility(View.VISIBLE);
				}
				
			}

			@Override
			public void onCountProgressBar(int count) {
				// Sets the bar's scale to the pod count; onNext then sets progress to the number
				// of completed pods, so with 5 pods and 2 done the bar shows 2 of 5.
				progressbar.setMax(count);
			}

			@Override
			public void removeBlurredClicked() {
				mHostActivity.noAdsClickedBase();
			}

			@Override
			public void fullHtmlComplete(String fullHtml) {
				mHostActivity.setFullHtmlCache(krApiConf.getBasePod(),fullHtml);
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
                if (show_ads) {
                	mHostActivity.displayInterstitial();
                }

                // Reads the krApiInput field, which is assigned further down, so this relies on
                // onComplete running after that assignment.
                Boolean fullShowAds = show_ads && krApiInput.showAds;
                // Example: with show_ads false, a blurred config and a hidden banner panel, the
                // ads and no-ads button appear; with a non-blurred config and show_ads true but
                // krApiInput.showAds false, they are hidden.
                if ((krApiConf.withBlurred() && bannerPanel.getVisibility() ==
                    View.GONE) || fullShowAds) {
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
            	hideProgressBar();
                // Ends the visible wait and reports a server error once the checker stops
                // retrying.
                $.with(mHostActivity).toast(server_error, Toast.LENGTH_SHORT);
            }
        });
            
        // The input object is given both the rendering and the checker before any solve can reach
        // addIfPossible.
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
            	// Examples also end a wait, so the progress bar is hidden here as well as in the
            	// checker callbacks.
            	krApiRendering.showExamples(pod_name, examples);
            	hideProgressBar();
            	mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
            	        .setCategory("KrApiEvent")
            	        .setAction("Examples")
            	        .setLabel(krApiConf.getBasePod())
            	        .build());
             }
       });

       // Ads are loaded in blurred mode even when show_ads is false, because onComplete can make
       // the ad views visible in that case.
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

    public void solveButtonClicked(View button) {
    	mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
    	        .setCategory("SolveButton")
    	        .setAction("Start")
    	        .setLabel(krApiConf.getBasePod())
    	        .build());    
    	
    	// The field references from onCreateView were locals, so they are looked up again from
    	// rootView.
    	final EditText functionInput = (EditText) rootView.findViewById(R.id.function);
    	functionInput.clearFocus();  
    	calculatorKeyboard.hideCalculatorKeyboard();           
    	final EditText nInput = (EditText) rootView.findViewById(R.id.n);
    	final EditText nmInput = (EditText) rootView.findViewById(R.id.nm);
    	final EditText n0Input = (EditText) rootView.findViewById(R.id.n0);
    	
    	String function = functionInput.getText().toString().trim().toLowerCase(Locale.US);
    	String n = nInput.getText().toString().trim().toLowerCase(Locale.US);
    	String nm = nmInput.getText().toString().trim().toLowerCase(Locale.US);
    	String n0 = n0Input.getText().toString().trim().toLowerCase(Locale.US);



        Integer infinity;

    	// A blank index field defaults to the variable name "n".
    	if (n.equals("")) {
    		n = "n";
    	}

    	// A blank lower bound defaults to 1.
    	if (n0.equals("")) {
    		n0 = "1";
    	}

    	// A blank upper bound defaults to "+oo", so an empty field means summing to infinity.
    	if (nm.equals("")) {
    		nm = "+oo";
    	}

    	// Only "+oo" or "oo" set the flag; for example a blank field becomes "+oo" and gives 1,
    	// while "10" or "-oo" give 0.
    	if (nm.equals("+oo") || nm.equals("oo")) {
    		infinity = 1;
    	} else {
    		infinity = 0;
    	}


    	
    	// With an empty function nothing is sent and no message is shown.
    	if (!function.equals("")) {
    		JSONObject inputData = null;
    		try {
    			inputData = new JSONObject().put("function", function).put("n", n)
    									.put("n0", n0).put("nm", nm)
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
    		if (inputData != null) {
	    		// The bar is shown and reset before the request starts, so checker callbacks
	    		// update a visible bar from zero.
	    		this.showProgressBar();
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
     * Resets progress to zero as well as hiding both bars, so the next run starts from an empty
     * bar.
     */
    public void hideProgressBar() {
		progressbar.setVisibility(View.GONE);
		progressbar.setProgress(0);
		progressbarbottom.setVisibility(View.GONE);
	}

	/**
	 * Also resets progress, covering a run started while an earlier one had left progress set.
	 */
	public void showProgressBar() {
		progressbar.setVisibility(View.VISIBLE);
		progressbar.setProgress(0);
		progressbarbottom.setVisibility(View.VISIBLE);
	} 
}
