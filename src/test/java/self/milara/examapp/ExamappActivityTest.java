package self.milara.examapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.milara.equals.equationscalc.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ExamappActivityTest {
    static final Class<?>[] FRAGMENTS = {LimitFragment.class, IntegralFragment.class,
            DerivativeFragment.class, DifferentialEquationFragment.class, EquationFragment.class,
            SystemOfEquationsFragment.class, ComplexFragment.class, InequationFragment.class,
            SumofSeriesFragment.class, XYFragment.class, TaylorFragment.class, FourierFragment.class,
            PolyarFragment.class, ParameterFragment.class};

    /** Starts the launcher and follows its hand-off, as the host does. */
    static ActivityController<ExamappActivity> launch() {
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

    @Test
    public void startShowsDrawerInSortOrderAndFirstScreen() {
        ExamappActivity activity = launch().get();
        int[] sort = activity.getResources().getIntArray(R.array.services_sort);
        String[] titles = activity.getResources().getStringArray(R.array.services_array);
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        assertEquals(14, drawer.getAdapter().getCount());
        for (int i = 0; i < sort.length; i++) {
            assertEquals(titles[sort[i]], drawer.getAdapter().getItem(i));
        }
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(FRAGMENTS[sort[0]], current(activity).getClass());
    }

    @Test
    public void drawerOpensEachScreenAndRemembersIt() {
        ExamappActivity activity = launch().get();
        int[] sort = activity.getResources().getIntArray(R.array.services_sort);
        String[] titles = activity.getResources().getStringArray(R.array.services_array);
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < sort.length; i++) {
            drawer.performItemClick(drawer.getChildAt(0), i, i);
            ShadowLooper.idleMainLooper();
            assertEquals(FRAGMENTS[sort[i]], current(activity).getClass());
            assertEquals(titles[sort[i]], activity.getTitle().toString());
        }
        ExamappActivity again = launch().get();
        assertEquals(FRAGMENTS[sort[sort.length - 1]], current(again).getClass());
        assertEquals(titles[sort[sort.length - 1]], again.getTitle().toString());
    }

    @Test
    public void krapiIdsMatchGeneratedResources() throws Exception {
        for (Class<?> type : self.milara.krapi.R.class.getDeclaredClasses()) {
            Class<?> generated = Class.forName(R.class.getName() + "$" + type.getSimpleName());
            for (Field field : type.getDeclaredFields()) {
                assertEquals(type.getSimpleName() + "." + field.getName(),
                        field.getInt(null), generated.getField(field.getName()).getInt(null));
            }
        }
    }
}
