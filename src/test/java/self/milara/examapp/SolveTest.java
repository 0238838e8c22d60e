/*
 * Robolectric tests that solve one input on each screen through the app's KrApi classes and the
 * local server, and match pieces of the returned LaTeX HTML. Further tests cover blank input, a
 * server error, the checker's time limit, a checker with no listener, and a session whose create
 * requests all fail.
 */
package self.milara.examapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static self.milara.examapp.Harness.current;
import static self.milara.examapp.Harness.press;
import static self.milara.examapp.Harness.progress;
import static self.milara.examapp.Harness.result;
import static self.milara.examapp.Harness.results;
import static self.milara.examapp.Harness.solve;
import static self.milara.examapp.Harness.field;
import static self.milara.examapp.Harness.launch;
import static self.milara.examapp.Harness.open;
import static self.milara.examapp.Harness.server;
import static self.milara.examapp.Harness.until;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import self.milara.krapi.KrApiChecker;
import self.milara.krapi.KrApiInput;
import self.milara.krapi.KrApiSession;

/** Each screen solves through the app's own classes against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SolveTest {
    private ExamappActivity activity;

    @Before
    public void start() throws Exception {
        server();
        activity = launch().get();
    }

    @Test
    public void limit() throws Exception {
        // The limit of sin(x)/x as x goes to 0 is 1.
        String html = solve(activity, LimitFragment.class, R.id.limit, "sin(x)/x", R.id.x0, "0");
        assertTrue(html, html.contains("= 1$"));
    }

    @Test
    public void integral() throws Exception {
        String html = solve(activity, IntegralFragment.class, R.id.function, "x*sin(x)");
        assertTrue(html, html.contains("C - x \\cos{\\left(x \\right)} + \\sin{\\left(x \\right)}"));
    }

    @Test
    public void derivative() throws Exception {
        String html = solve(activity, DerivativeFragment.class, R.id.function, "x^3");
        assertTrue(html, html.contains("= 3 x^{2}$"));
    }

    @Test
    public void differentialEquation() throws Exception {
        String html = solve(activity, DifferentialEquationFragment.class, R.id.solve, "y' + y = x");
        // Solving y' + y = x gives C1 e^{-x} + x - 1.
        assertTrue(html, html.contains("y{\\left(x \\right)} = C_{1} e^{- x} + x - 1"));
    }

    @Test
    public void equation() throws Exception {
        String html = solve(activity, EquationFragment.class, R.id.solve, "x^2 - 5*x + 6 = 0");
        // The roots 2 and 3 of x^2 - 5x + 6 appear as separate $...$ blocks joined by <br>.
        assertTrue(html, html.contains("$x = 2$<br>$x = 3$"));
    }

    @Test
    public void systemOfEquations() throws Exception {
        open(activity, SystemOfEquationsFragment.class);
        // After plus, rows 0 and 1 exist, and child 1 of each row is its equation field.
        current(activity).getView().findViewById(R.id.plus_button).performClick();
        GridLayout rows = (GridLayout) current(activity).getView().findViewById(R.id.solve_list);
        ((EditText) ((android.view.ViewGroup) rows.getChildAt(0)).getChildAt(1)).setText("x + y = 3");
        ((EditText) ((android.view.ViewGroup) rows.getChildAt(1)).getChildAt(1)).setText("x - y = 1");
        // Uses result instead of solve because the fields were filled by hand, so it only presses
        // Solve and waits.
        String html = result(activity);
        assertTrue(html, html.contains("$x = 2$<br>$y = 1$"));
    }

    @Test
    public void complexNumber() throws Exception {
        String html = solve(activity, ComplexFragment.class, R.id.function, "(1 + 2*i)*(3 - i)");
        // (1+2i)(3-i) = 5+5i, whose modulus is 5√2.
        assertTrue(html, html.contains("z = 5 + 5 i$<br>$|z| = 5 \\sqrt{2}$"));
    }

    @Test
    public void inequation() throws Exception {
        String html = solve(activity, InequationFragment.class, R.id.solve, "x^2 - 4 > 0");
        // x^2 - 4 > 0 gives the union of (-oo, -2) and (2, oo).
        assertTrue(html, html.contains("\\left(-\\infty, -2\\right) \\cup \\left(2, \\infty\\right)"));
    }

    @Test
    public void sumOfSeries() throws Exception {
        String html = solve(activity, SumofSeriesFragment.class, R.id.function, "1/n^2");
        // The sum of 1/n^2 is pi^2/6.
        assertTrue(html, html.contains("= \\frac{\\pi^{2}}{6}$"));
    }

    @Test
    public void graph() throws Exception {
        String html = solve(activity, XYFragment.class, R.id.function, "x^2 - 1");
        // The graph is an image under the server's krcore-images path with a word-character name,
        // shown next to the function's LaTeX.
        assertTrue(html, html.matches("(?s).*<img width=\"100%\" src=\"http://localhost/v1/krcore-images/\\w+\\.png\".*"));
        assertTrue(html, html.contains("y = x^{2} - 1"));
    }

    @Test
    public void taylorInItsOwnVariable() throws Exception {
        // Variable t with order 4 gives four terms in t: 1, t, t^2/2 and t^3/6.
        String html = solve(activity, TaylorFragment.class, R.id.function, "exp(t)", R.id.x, "t", R.id.n, "4");
        assertTrue(html, html.contains("$1$<br>$t$<br>$\\frac{t^{2}}{2}$<br>$\\frac{t^{3}}{6}$"));
    }

    @Test
    public void fourier() throws Exception {
        String html = solve(activity, FourierFragment.class, R.id.function, "x");
        // The Fourier series of x begins 2 sin x - sin 2x.
        assertTrue(html, html.contains("$2 \\sin{\\left(x \\right)}$<br>$- \\sin{\\left(2 x \\right)}$"));
    }

    @Test
    public void polarGraph() throws Exception {
        String html = solve(activity, PolyarFragment.class, R.id.function, "1 + cos(p)");
        assertTrue(html, html.contains("krcore-images/") && html.contains("r = \\cos{\\left(p \\right)} + 1"));
    }

    @Test
    public void parametricGraph() throws Exception {
        String html = solve(activity, ParameterFragment.class, R.id.x, "cos(t)", R.id.y, "sin(t)");
        assertTrue(html, html.contains("krcore-images/") && html.contains("\\cos{\\left(t \\right)}, \\  \\sin{\\left(t \\right)}"));
    }

    @Test
    public void emptyMainFieldSendsNothing() throws Exception {
        open(activity, DerivativeFragment.class);
        // Whitespace-only input counts as empty, so Solve shows no progress bar, no toast and no
        // result block.
        field(activity, R.id.function).setText("  ");
        press(activity);
        assertEquals(View.GONE, progress(activity).getVisibility());
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, results(activity).getChildCount());
    }

    @Test
    public void serverErrorIsToasted() throws Exception {
        open(activity, DerivativeFragment.class);
        field(activity, R.id.function).setText("x^^2");
        press(activity);
        // The server's reply for unreadable input is shown as a toast that quotes the input.
        until(activity, () -> "Could not read \"x^^2\"".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void checkerGivesUpWhenNoAnswerComesInTime() throws Exception {
        open(activity, IntegralFragment.class);
        // For this integral the test waits until the server_error toast appears, then expects the
        // progress bar hidden and nothing cached.
        field(activity, R.id.function).setText("exp(x^x)*sin(x)^3");
        press(activity);
        until(activity, () -> activity.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, progress(activity).getVisibility());
        assertNull(activity.getFullHtmlCache(activity.krApiConf.getBasePod()));
    }

    @Test
    public void checkerWithoutAListenerKeepsPolling() {
        // The checker gets a session and no listener, and a minute of looper time must pass
        // without an exception.
        KrApiSession session = new KrApiSession(activity, new KrApiInput(activity, activity.krApiConf), activity.krApiConf);
        new KrApiChecker().runChecker(activity, session);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    }

    @Test
    public void failedCreateRequestsStillCompleteTheSession() throws Exception {
        solve(activity, DerivativeFragment.class, R.id.function, "x^3");
        // Reuses the static input left by the solve above, so this session carries the same
        // request.
        final KrApiSession session = new KrApiSession(activity, KrApiSession.input, activity.krApiConf);
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext trustsNothing = SSLContext.getInstance("TLS");
        // A TLS context with an empty trust manager array trusts no certificate, so every create
        // request fails its handshake.
        trustsNothing.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(trustsNothing.getSocketFactory());
        try {
            session.createAll();
            until(activity, session::isComplete);
        } finally {
            // Restored in finally so later tests in this JVM get the previous default factory
            // back.
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
        }
        // Failed creates still leave the session complete, with no pods.
        assertEquals(0, session.getPods().size());
    }
}
