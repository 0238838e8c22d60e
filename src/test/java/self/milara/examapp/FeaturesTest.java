/*
 * Each test makes sure the local KrApi server is running and launches the app through Harness. It
 * then drives one screen and checks the fields, dialogs, started intents, view visibility and the
 * HTML the activity caches for the base pod. Asynchronous steps, such as a dialog appearing or a
 * result arriving, are waited on with Harness.until instead of a fixed idle.
 */
package self.milara.examapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static self.milara.examapp.Harness.current;
import static self.milara.examapp.Harness.field;
import static self.milara.examapp.Harness.launch;
import static self.milara.examapp.Harness.open;
import static self.milara.examapp.Harness.press;
import static self.milara.examapp.Harness.progress;
import static self.milara.examapp.Harness.results;
import static self.milara.examapp.Harness.server;
import static self.milara.examapp.Harness.solve;
import static self.milara.examapp.Harness.until;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridLayout;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

/** Examples, choicer, redirect, session actions, restore, blur and no-ads, ads, rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {
    private ExamappActivity activity;

    /**
     * Starts the server before launching so that any solve in the test has something to connect
     * to, and server() returns at once when one already answers.
     */
    @Before
    public void start() throws Exception {
        server();
        activity = launch().get();
    }

    /**
     * Returns the newest alert dialog once any dialog exists, and fails when until times out.
     */
    private AlertDialog dialog() throws Exception {
        until(activity, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Holds the full result HTML the activity caches for the base pod, or null while no result is
     * held, and serves as the solved output in these tests.
     */
    private String cache() {
        return activity.getFullHtmlCache(activity.krApiConf.getBasePod());
    }

    private View view(int id) {
        return current(activity).getView().findViewById(id);
    }

    @Test
    public void examplesFillTheFields() throws Exception {
        open(activity, LimitFragment.class);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_examples));
        AlertDialog examples = dialog();
        // The limit screen offers two examples, and item 1 fills both the function and the point.
        assertEquals(2, examples.getListView().getCount());
        shadowOf(examples).clickOnItem(1);
        assertEquals("(1 + 1/x)^x", field(activity, R.id.limit).getText().toString());
        assertEquals("oo", field(activity, R.id.x0).getText().toString());
    }

    @Test
    public void systemExamplesSetTheRows() throws Exception {
        open(activity, SystemOfEquationsFragment.class);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_examples));
        shadowOf(dialog()).clickOnItem(1);
        GridLayout rows = (GridLayout) view(R.id.solve_list);
        // Example 1 has three equations with one grid row each, and child 1 of a row is its text
        // field.
        assertEquals(3, rows.getChildCount());
        assertEquals("z = 2*x", ((EditText) ((ViewGroup) rows.getChildAt(2)).getChildAt(1)).getText().toString());
    }

    @Test
    public void choicerSolvesThePickedReading() throws Exception {
        open(activity, DerivativeFragment.class);
        field(activity, R.id.function).setText("2x + sin x");
        // Input such as "2x + sin x" brings up the choicer instead of being sent at once. Item 0
        // is the rewritten "2*x + sin(x)", which replaces the field's text before the solve.
        press(activity);
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("2*x + sin(x)", field(activity, R.id.function).getText().toString());
        until(activity, () -> cache() != null);
        assertTrue(cache(), cache().contains("= \\cos{\\left(x \\right)} + 2$"));
    }

    @Test
    public void choicerSolvesTheExpressionAsTyped() throws Exception {
        open(activity, DerivativeFragment.class);
        field(activity, R.id.function).setText("2x + sin x");
        press(activity);
        // The negative button keeps the text as typed but still solves, and gives the same
        // derivative.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        until(activity, () -> cache() != null);
        assertTrue(cache(), cache().contains("= \\cos{\\left(x \\right)} + 2$"));
    }

    @Test
    public void equationRedirectsAnInequality() throws Exception {
        // An inequality typed on the equation screen comes back as a solution set, so 2*x + 1 <= 5
        // gives (-oo, 2].
        String html = solve(activity, EquationFragment.class, R.id.solve, "2*x + 1 <= 5");
        assertTrue(html, html.contains("<h3>Solution set</h3>") && html.contains("\\left(-\\infty, 2\\right]"));
    }

    @Test
    public void sessionShareBrowserAndClose() throws Exception {
        solve(activity, DerivativeFragment.class, R.id.function, "x^3");
        // Share starts a chooser that wraps an ACTION_SEND. Its text carries the solve URL with
        // the function query-encoded, so "^" appears as %5E.
        view(R.id.share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://localhost/solve?function=x%5E3"));
        // Browser sends the same query as ACTION_VIEW, and decoding the parameter gives back x^3.
        view(R.id.browser_button).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("x^3", browser.getData().getQueryParameter("function"));

        // Closing empties the first child of the result container, clears the cached HTML and
        // hides the top ad and the banner panel.
        view(R.id.close_session).performClick();
        assertEquals(0, ((ViewGroup) results(activity).getChildAt(0)).getChildCount());
        assertNull(cache());
        assertEquals(View.GONE, view(R.id.adViewTop).getVisibility());
        assertEquals(View.GONE, view(R.id.banner_panel).getVisibility());
    }

    @Test
    public void closingASessionWhileItsResultsArriveKeepsItClosed() throws Exception {
        open(activity, DerivativeFragment.class);
        field(activity, R.id.function).setText("x^3");
        press(activity);
        // Closes the session as soon as its block is added and before the results finish, then
        // waits for the progress bar to go. Late results must neither refill the block nor the
        // cache.
        until(activity, () -> results(activity).getChildCount() == 1);
        view(R.id.close_session).performClick();
        until(activity, () -> progress(activity).getVisibility() == View.GONE);
        assertEquals(0, ((ViewGroup) results(activity).getChildAt(0)).getChildCount());
        assertNull(cache());
    }

    @Test
    public void reopeningAScreenRestoresItsResultAndField() throws Exception {
        String html = solve(activity, DerivativeFragment.class, R.id.function, "x^3");
        open(activity, LimitFragment.class);
        open(activity, DerivativeFragment.class);
        assertEquals("x^3", field(activity, R.id.function).getText().toString());
        // A single pass of until lets the restore that was posted when the screen reopened run.
        until(activity, () -> true);
        WebView restored = (WebView) results(activity).getChildAt(0).findViewById(R.id.latex_view);
        // The restored block is tagged "initial", and its WebView has had script evaluated and
        // page data loaded with https image sources. The cache holds the same HTML as before the
        // switch.
        assertEquals("initial", results(activity).getChildAt(0).getTag());
        assertTrue(shadowOf(restored).getLastEvaluatedJavascript() != null);
        assertTrue(shadowOf(restored).getLastLoadDataWithBaseURL().data.contains("src='https://"));
        assertEquals(html, cache());
    }

    @Test
    public void longResultIsBlurredForUnpaidUsers() throws Exception {
        String html = solve(activity, TaylorFragment.class, R.id.function, "exp(x)");
        // The text before the warning splits into 7 pieces on line breaks, and the x^6/720 term
        // sits inside the blurry span.
        String[] shown = html.substring(0, html.indexOf("warning-text")).split("<br/>\n");
        assertEquals(7, shown.length);
        assertTrue(html.contains("<span class=\"blurry-text\">$\\frac{x^{6}}{720}$"));
        assertEquals(View.VISIBLE, view(R.id.banner_panel).getVisibility());

        // back on the screen, the restored result's warning is clicked through the JS bridge,
        // on the bridge's own thread
        open(activity, LimitFragment.class);
        open(activity, TaylorFragment.class);
        until(activity, () -> true);
        assertEquals(View.VISIBLE, view(R.id.banner_panel).getVisibility());
        WebView webView = (WebView) results(activity).getChildAt(0).findViewById(R.id.latex_view);
        // Fetches the object registered under the name KrApi. Calling removeBlurred on a separate
        // thread acts like the page's script, and idling the main looper runs what it posts back.
        final Object bridge = shadowOf(webView).getJavascriptInterface("KrApi");
        Thread jsThread = new Thread(() -> ((self.milara.krapi.KrApiWebInterface) bridge).removeBlurred());
        jsThread.start();
        jsThread.join();
        ShadowLooper.idleMainLooper();
        // No billing service is bound in this test, so the purchase attempt ends in this toast,
        // and the no-ads button leads to the same toast.
        assertEquals("Purchase error #0", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        view(R.id.noads_button).performClick();
        assertEquals("Purchase error #0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPurchaseTurnsAdsAndBlurOff() throws Exception {
        // A billing service whose getPurchases reports response code 0 with one owned item,
        // "noads", and whose getBuyIntent gives null.
        IInAppBillingService.Stub billing = new IInAppBillingService.Stub() {
            public Bundle getPurchases(int version, String pkg, String type, String token) {
                Bundle owned = new Bundle();
                owned.putInt("RESPONSE_CODE", 0);
                owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Collections.singletonList("noads")));
                return owned;
            }

            public Bundle getBuyIntent(int version, String pkg, String sku, String type, String payload) {
                return null;
            }
        };
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Bind requests for the billing intent are now answered with the service above.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "Billing"), billing);
        // The app is launched, the main looper is idled so the binding and purchase query can run,
        // and the app is launched again, after which show_ads must be false.
        activity = launch().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity = launch().get();
        assertFalse(ExamappActivity.show_ads);

        String html = solve(activity, TaylorFragment.class, R.id.function, "exp(x)");
        // With the purchase, the same Taylor result has no blur, and the top ad, the no-ads button
        // and the banner panel are all gone.
        assertFalse(html, html.contains("blurry-text"));
        assertEquals(View.GONE, view(R.id.adViewTop).getVisibility());
        assertEquals(View.GONE, view(R.id.noads_button).getVisibility());
        assertEquals(View.GONE, view(R.id.banner_panel).getVisibility());
    }

    @Test
    public void adsShowAroundAResultForUnpaidUsers() throws Exception {
        open(activity, DerivativeFragment.class);
        // The top ad shows before any result, and after one result the top ad, the bottom ad and
        // the no-ads button all show.
        assertEquals(View.VISIBLE, view(R.id.adViewTop).getVisibility());
        solve(activity, DerivativeFragment.class, R.id.function, "x^3");
        assertEquals(View.VISIBLE, view(R.id.adViewTop).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.adViewBottom).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.noads_button).getVisibility());
    }

    @Test
    public void ratingPromptShowsOnTheFifthStart() {
        // The @Before launch was start 1, so starts 2 to 4 must show no prompt and the fifth must
        // show it.
        for (int start = 2; start <= 4; start++) {
            launch();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        launch();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(activity.getString(R.string.erd_title), shadowOf(prompt).getTitle().toString());
        // After the negative button, a sixth launch creates no new dialog, so the latest dialog is
        // still this prompt.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        launch();
        assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }
}
