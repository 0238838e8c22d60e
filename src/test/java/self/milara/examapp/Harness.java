/*
 * Drives ExamappActivity as a user and the system would. launch follows the launcher's hand-off,
 * open and field reach a screen and its inputs through the drawer, and solve and result press
 * Solve and wait. until advances the main looper and its clock in 50 ms steps while the server
 * process answers in real time. server keeps one process for each JVM, shared by all the test
 * classes.
 */
package self.milara.examapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ProgressBar;
import android.widget.ListView;

import org.milara.equals.equationscalc.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.Callable;

/** Starts the app as its host does, and plays the host's part while it talks to the server. */
final class Harness {
    /**
     * Indexed by the values in services_sort, so FRAGMENTS[sort[i]] is the screen at drawer
     * position i, and this order must match the app's own screen numbers.
     */
    static final Class<?>[] FRAGMENTS = {LimitFragment.class, IntegralFragment.class,
            DerivativeFragment.class, DifferentialEquationFragment.class, EquationFragment.class,
            SystemOfEquationsFragment.class, ComplexFragment.class, InequationFragment.class,
            SumofSeriesFragment.class, XYFragment.class, TaylorFragment.class, FourierFragment.class,
            PolyarFragment.class, ParameterFragment.class};
    /**
     * Null until server() starts a process, and stays null when another server already answers.
     */
    private static Process server;
    /**
     * Holds the WebViews whose page-finished callback has already fired, compared by identity so
     * that each view fires only once.
     */
    private static final Set<WebView> loaded = Collections.newSetFromMap(new IdentityHashMap<WebView, Boolean>());

    private Harness() {
    }

    /** Starts the launcher and follows its hand-off to ExamappActivity. */
    static ActivityController<ExamappActivity> launch() {
        // setup takes the launcher through to resumed, and on the way it starts ExamappActivity,
        // whose intent is then replayed here.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ExamappActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<ExamappActivity> controller =
                Robolectric.buildActivity(ExamappActivity.class, next).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static Fragment current(ExamappActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Picks the screen from the drawer. */
    static Fragment open(ExamappActivity activity, Class<?> screen) {
        int[] sort = activity.getResources().getIntArray(R.array.services_sort);
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < sort.length; i++) {
            // Finds the drawer position whose screen is the requested class, and a class that is
            // not listed fails the test.
            if (FRAGMENTS[sort[i]] == screen) {
                drawer.performItemClick(drawer.getChildAt(0), i, i);
                ShadowLooper.idleMainLooper();
                return current(activity);
            }
        }
        throw new AssertionError(screen.getName());
    }

    static EditText field(ExamappActivity activity, int id) {
        return (EditText) current(activity).getView().findViewById(id);
    }

    /** Opens the screen, types the fields (id, text pairs), presses Solve and waits for the result. */
    static String solve(final ExamappActivity activity, Class<?> screen, Object... fields) throws Exception {
        open(activity, screen);
        // Fields alternate between id and text, so (R.id.limit, "sin(x)/x", R.id.x0, "0") fills
        // two fields.
        for (int i = 0; i < fields.length; i += 2) {
            field(activity, (Integer) fields[i]).setText((String) fields[i + 1]);
        }
        return result(activity);
    }

    /** Presses Solve and waits for the result. */
    static String result(final ExamappActivity activity) throws Exception {
        press(activity);
        final String pod = activity.krApiConf.getBasePod();
        // Finishes when the base pod's HTML is cached and the progress bar is hidden.
        until(activity, () -> activity.getFullHtmlCache(pod) != null
                && progress(activity).getVisibility() == View.GONE);
        // Exactly one result block must exist, so an earlier result on this screen would fail the
        // check.
        assertEquals(1, results(activity).getChildCount());
        return activity.getFullHtmlCache(pod);
    }

    static void press(ExamappActivity activity) {
        View root = current(activity).getView();
        Button button = (Button) root.findViewById(R.id.go_button);
        (button != null ? button : (Button) root.findViewById(R.id.solve_button)).performClick();
    }

    static ProgressBar progress(ExamappActivity activity) {
        return (ProgressBar) current(activity).getView().findViewById(R.id.progressbar);
    }

    static GridLayout results(ExamappActivity activity) {
        return (GridLayout) current(activity).getView().findViewById(R.id.grid_container);
    }

    /** Starts the stand-in KrApi server once for this JVM, unless one already answers. */
    static synchronized void server() throws Exception {
        // A server already listening on port 443, for example one started outside this JVM, is
        // reused.
        if (server != null || answers()) {
            return;
        }
        String dir = System.getProperty("krapi.dir", "target/krapi");
        // Runs the script on ports 80 and 443 with cert.pem, key.pem and the absolute path of
        // krapi.dir (target/krapi by default), and sends its stderr to server.log there.
        server = new ProcessBuilder("/usr/bin/python3", "stubs/krapi/server.py", "80,443",
                dir + "/cert.pem", dir + "/key.pem", new File(dir).getAbsolutePath())
                .redirectError(new File(dir, "server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroyForcibly()));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // The first stdout line must be READY, and anything else, including end of stream, fails
        // with the log path.
        if (!"READY".equals(out.readLine())) {
            fail("the KrApi server did not start; see " + dir + "/server.log");
        }
    }

    private static boolean answers() {
        // Only tries a TCP connect to localhost:443, and any exception means no server.
        try (Socket socket = new Socket("localhost", 443)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs the main looper, its clock and the WebViews' page loads until done() holds, while the
     * server answers in real time.
     */
    static void until(ExamappActivity activity, Callable<Boolean> done) throws Exception {
        // Gives up after 60 s of wall-clock time. Each pass runs the ready main-looper tasks,
        // finishes new page loads and then checks done.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            finishPageLoads(activity.getWindow().getDecorView());
            if (done.call()) {
                return;
            }
            // the app's clock keeps pace with the server's
            Thread.sleep(50);
            // Moves the looper clock forward by the same 50 ms just slept, so the app's delays and
            // timeouts keep step with the server's real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        fail("timed out");
    }

    /** The host's part of a WebView: its page finishes loading. */
    private static void finishPageLoads(View view) {
        if (view instanceof WebView && loaded.add((WebView) view)) {
            WebView webView = (WebView) view;
            if (shadowOf(webView).getWebViewClient() != null) {
                shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
            } else {
                // A view with no client yet is forgotten, so a later pass fires its callback once
                // a client is set.
                loaded.remove(webView);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                finishPageLoads(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
