/*
 * Main screen: a navigation drawer picks one of fourteen fragments, and the activity sets up the
 * calculator keyboard, the KrApi helpers, ads, analytics and a one-off "no ads" in-app purchase.
 * Startup reads preferences to decide whether ads and blurring apply. It then binds the Play
 * billing service, whose connection callback can turn both off when a purchase exists. The
 * activity's private SharedPreferences hold the last drawer position, the no-ads flag and per-pod
 * HTML and field text, exposed through public get and set methods. The purchase flow starts in
 * noAdsClicked and ends in onActivityResult with request code 1001.
 */
package self.milara.examapp;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.github.fernandodev.easyratingdialog.library.EasyRatingDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import self.milara.krapi.KrApiConf;
import self.milara.krapi.KrApiExamples;
import self.milara.krapi.KrApiRendering;
import self.philbrown.droidQuery.$;
import self.philbrown.droidQuery.Function;

public class ExamappActivity extends AppCompatActivity {
    /**
     * Static, so code holding no activity reference can reach the keyboard; each onCreate replaces
     * it with one bound to the new activity.
     */
    public static CalculatorKeyboard calculatorKeyboard;
    public KrApiConf krApiConf;
    public KrApiExamples krApiExamples;
    public KrApiRendering krApiRendering;

    private InterstitialAd interstitial;
    private EasyRatingDialog easyRatingDialog;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;

    private SharedPreferences sharedPref;

    private ListView mDrawerList;
    private String[] mServiceTitles;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Overwritten from R.bool.show_ads in onCreate, so the initializer only applies before that.
     */
    private static boolean default_show_ads = true;
    /**
     * Static and mutable: true means ads should be shown. It is set from the cache in onCreate and
     * cleared once a purchase is found or completed.
     */
    public static boolean show_ads;
    /**
     * Cleared by the no-ads purchase as well, and each change is pushed into krApiConf with
     * setUseBlurred.
     */
    public boolean use_blurred = true;

    public Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        easyRatingDialog = new EasyRatingDialog(this);

        // Private preferences of this activity; every cache method below reads and writes this one
        // store.
        sharedPref = getPreferences(Context.MODE_PRIVATE);
        default_show_ads = getResources().getBoolean(R.bool.show_ads);
        // The stored flag means "no ads bought", so the default is inverted twice. With the key
        // absent, show_ads equals the resource default; once setNoAdsCache has written true,
        // show_ads is false whatever the resource says.
        show_ads = !(sharedPref.getBoolean(getString(R.string.noads_cache_key), !default_show_ads));

        final Boolean default_use_blurred = getResources().getBoolean(R.bool.use_blurred);
        // Reads the same no-ads key, so a purchase turns off blurring as well as ads; without it
        // the value follows R.bool.use_blurred.
        use_blurred = !(sharedPref.getBoolean(getString(R.string.noads_cache_key), !default_use_blurred));

        krApiConf = new KrApiConf(this);
        krApiConf.setDefaultRule();

        Log.i("Initial UseBlurred", String.valueOf(use_blurred));
        krApiConf.setUseBlurred(use_blurred);

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Purchases are only queried while ads or blurring are still on.
                if (use_blurred || show_ads) {
                    if (mService == null) return;
                    Bundle ownedItems = null;
                    try {
                        // Billing API version 3, in-app item type, null continuation token; a
                        // RemoteException leaves ownedItems null and the check is skipped.
                        ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    if (ownedItems != null) {
                        int response = ownedItems.getInt("RESPONSE_CODE");
                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            // Any non-empty purchase list counts as the no-ads purchase. The flag
                            // is cached so the next start reads it, and the live fields are
                            // switched off now.
                            if (ownedSkus.size() != 0) {
                                setNoAdsCache();
                                show_ads = false;
                                use_blurred = false;
                                krApiConf.setUseBlurred(use_blurred);
                            }
                        }
                    }
                }
            }
        };
        // The binding result arrives asynchronously in mServiceConn, so show_ads and use_blurred
        // may still change after onCreate returns.
        checkShowAds();

        setContentView(R.layout.activity_main);

        ExamappApplication application = (ExamappApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("MainActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().setNewSession().build());

        // services_sort[i] gives the services_array index for drawer row i, so with a sort of {2,
        // 0, 1} row 0 shows title 2. Titles past the sort array's length are skipped, since the
        // result is sized by the sort array.
        final int[] servicesSort = getResources().getIntArray(R.array.services_sort);
        mServiceTitles = getResources().getStringArray(R.array.services_array);
        String[] sortedServiceTitles = new String[servicesSort.length];
        for (int i = 0; i < mServiceTitles.length; i++) {
            if (i < servicesSort.length) {
                int sortNum = servicesSort[i];
                sortedServiceTitles[i] = mServiceTitles[sortNum];
            }
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, sortedServiceTitles));

        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // The layout name is the config's short name plus "_keyboard", e.g. "abc" looks up layout
        // abc_keyboard; getIdentifier returns 0 when no such layout exists.
        int keyboard_layout_id = getResources().getIdentifier(krApiConf.getShortName()+"_keyboard", "layout", getPackageName());

        setLauncherIcon(krApiConf.getShortName());

        calculatorKeyboard = new CalculatorKeyboard(this, R.id.keyboardview, keyboard_layout_id);

        krApiExamples = new KrApiExamples(this, getString(R.string.krapi_base_pod));

        Bundle bundleFragment = new Bundle();
        FragmentManager fragmentManager = getFragmentManager();
        // -1 means no drawer item has been chosen before.
        int savedFragmentPosition = getFragmentPositionCache();

        if (savedFragmentPosition != -1) {
            // selectItem also rewrites the cache, sets the title and closes the drawer.
            selectItem(savedFragmentPosition);
        } else {
            // The first start shows the fragment mapped to drawer row 0, with an empty argument
            // bundle.
            Fragment fragment = selectFragment(servicesSort[0]);
            fragment.setArguments(bundleFragment);
            // Insert the fragment by replacing any existing fragment
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment);
            fragmentTransaction.commit();
            mDrawerList.setItemChecked(0, true);
        }

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.ads_interstitial));
        // Loading starts here so that displayInterstitial can find an ad ready; the listener below
        // loads a fresh one after each close.
        requestInterstitial();
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestInterstitial();
            }
        });

        final String long_err_try_again = getString(R.string.long_err_try_again);
        // Global droidQuery error handler: any failed ajax call shows a short toast. The message
        // is read once above, so the callback needn't touch resources.
        $.ajaxError(new Function() {
            public void invoke($ droidQuery, Object... params) {
                $.with(ExamappActivity.this).toast(long_err_try_again, Toast.LENGTH_SHORT);
            }
        });
    }

    public void setLauncherIcon(String prefixname) {
        // Resolves mipmap "ic_<prefix>_launcher", e.g. prefix "abc" gives ic_abc_launcher.
        int launcherIconId = getResources().getIdentifier("ic_" + prefixname + "_launcher", "mipmap", getPackageName());
        getSupportActionBar().setIcon(launcherIconId);
    }

    public void requestInterstitial() {
        // The emulator and the device id from resources receive test ads instead of live ones.
        AdRequest adRequestForInterstitial = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice(getString(R.string.ads_device_id)).build();
        interstitial.loadAd(adRequestForInterstitial);
    }

    public void displayInterstitial() {
        // Does nothing while the ad is still loading or has failed to load.
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    private void selectItem(int position) {
        // Cached before switching, so the next start reopens this item.
        setFragmentPositionCache(position);
        // position is the drawer row; the sort array maps it to the fragment and title index, so
        // the title matches the row's label.
        int currentPosition = getResources().getIntArray(R.array.services_sort)[position];
        Fragment fragment = selectFragment(currentPosition);
        // Null only for an index without a case in selectFragment. The current fragment then
        // stays, but the row is still checked and the drawer closed.
        if (fragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
        }

        mDrawerList.setItemChecked(position, true);
        setTitle(mServiceTitles[currentPosition]);
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    /**
     * Takes a services_array index, not a drawer row, and returns null for any value outside 0 to
     * 13.
     */
    private Fragment selectFragment(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0: fragment = new LimitFragment(); break;
            case 1: fragment = new IntegralFragment(); break;
            case 2: fragment = new DerivativeFragment(); break;
            case 3: fragment = new DifferentialEquationFragment(); break;
            case 4: fragment = new EquationFragment(); break;
            case 5: fragment = new SystemOfEquationsFragment(); break;
            case 6: fragment = new ComplexFragment(); break;
            case 7: fragment = new InequationFragment(); break;
            case 8: fragment = new SumofSeriesFragment(); break;
            case 9: fragment = new XYFragment(); break;
            case 10: fragment = new TaylorFragment(); break;
            case 11: fragment = new FourierFragment(); break;
            case 12: fragment = new PolyarFragment(); break;
            case 13: fragment = new ParameterFragment(); break;
        }
        return fragment;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The rating dialog library receives the start here and is asked in onResume whether to
        // show.
        easyRatingDialog.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        easyRatingDialog.showIfNeeded();

    }

    @Override
    public void onBackPressed() {
        // Back first closes the calculator keyboard; only a back press with it hidden finishes the
        // activity.
        if(calculatorKeyboard.isCalculatorKeyboardVisible()) {
            calculatorKeyboard.hideCalculatorKeyboard();

        } else { // exit
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the drawer toggle consume the home/up button before the menu items are handled.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch(item.getItemId()) {
            case R.id.action_examples:
                krApiExamples.run();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator after the restored state is applied, so it reflects whether
        // the drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    public void noAdsClicked(View view) {
        noAdsHitEvent("click");
        noAdsClickedBase();
    }

    public void noAdsClickedBase() {
        // mService is null until the billing connection is made, or after it drops. Each failure
        // below shows a numbered toast and sends the matching analytics label, error0 to error4,
        // so a report tells where the flow stopped.
        if (mService == null) {
            Toast.makeText(this, "Purchase error #0", Toast.LENGTH_SHORT).show();
            noAdsHitEvent("error0");
            return;
        }
        Bundle buyIntentBundle;
        try {
            // Version 3 buy intent for the SKU taken from resources, with no developer payload.
            buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                    getString(R.string.noads_purchase_key), "inapp", null);
        } catch (RemoteException e) {
            Toast.makeText(this, "Purchase error #1", Toast.LENGTH_SHORT).show();
            noAdsHitEvent("error1");
            return;
        }
        if (buyIntentBundle == null) {
            Toast.makeText(this, "Purchase error #2", Toast.LENGTH_SHORT).show();
            noAdsHitEvent("error2");
            return;
        }
        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        if (pendingIntent == null) {
            Toast.makeText(this, "Purchase error #3", Toast.LENGTH_SHORT).show();
            noAdsHitEvent("error3");
        } else {
            try {
                // Request code 1001 is what onActivityResult checks to recognise this purchase
                // result.
                startIntentSenderForResult(pendingIntent.getIntentSender(),
                        1001, new Intent(), 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                Toast.makeText(this, "Purchase error #4", Toast.LENGTH_SHORT).show();
                noAdsHitEvent("error4");
            }
        }
    }

    /**
     * All purchase events share one category and action; only the label varies.
     */
    private void noAdsHitEvent(String labelName) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ExamappActivity")
                .setAction("NoAds")
                .setLabel(labelName)
                .build());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            // -1 if the extra is missing, which then counts as a failure.
            int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
            // Both the activity result and the billing code must succeed. Otherwise the label
            // records both, e.g. RESULT_OK (-1) with billing code 1 gives "error5_-1_1".
            if (resultCode == RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
                // The same steps as the connection check: persist the flag, then switch off ads
                // and blurring for this session.
                setNoAdsCache();
                show_ads = false;
                use_blurred = false;
                krApiConf.setUseBlurred(use_blurred);
                Toast.makeText(this, "Purchase is complete! Please, restart app", Toast.LENGTH_SHORT).show();
                noAdsHitEvent("buy");
            } else {
                noAdsHitEvent("error5_" + String.valueOf(resultCode) + "_" + String.valueOf(responseCode));
            }
        } else {
            // Any other request code is logged as error6.
            noAdsHitEvent("error6");
        }
    }

    public void checkShowAds() {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, which bindService requires on newer
        // Android versions.
        serviceIntent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE starts the service if needed; the connection result goes to
        // mServiceConn.
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void setFragmentPositionCache(int position) {
        // commit writes synchronously, so the position is stored before the fragment switch
        // continues.
        sharedPref.edit().putInt("fragment_position", position).commit();
    }

    public int getFragmentPositionCache() {
        return sharedPref.getInt("fragment_position", -1);
    }

    public void setNoAdsCache() {
        Log.i("UseBlurred setCache", "true");
        // Only ever writes true; the flag is read back in onCreate to derive show_ads and
        // use_blurred.
        sharedPref.edit().putBoolean(getString(R.string.noads_cache_key), true).commit();
    }

    /**
     * Keys carry the pod as a suffix, so each basePod has its own cached HTML; the getter returns
     * null when none is stored.
     */
    public void setFullHtmlCache(String basePod, String full_html) {
        sharedPref.edit().putString("full_html_" + basePod, full_html).commit();
    }

    public void clearFullHtmlCache(String basePod) {
        sharedPref.edit().remove("full_html_" + basePod).commit();
    }

    public String getFullHtmlCache(String basePod) {
        return sharedPref.getString("full_html_" + basePod, null);
    }

    /**
     * Same per-pod keying with the "field_" prefix, and again null when nothing is stored.
     */
    public void setFieldCache(String basePod, String value) {
        sharedPref.edit().putString("field_" + basePod, value).commit();
    }

    public String getFieldCache(String basePod) {
        return sharedPref.getString("field_" + basePod, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only while a service connection is held.
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Unlocks the drawer before switching, so it can be opened again after any earlier
            // lock.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            selectItem(position);
        }
    }
}
