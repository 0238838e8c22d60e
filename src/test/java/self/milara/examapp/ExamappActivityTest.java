/*
 * Robolectric tests of the main activity's drawer. The drawer lists titles in services_sort order,
 * each pick shows the matching fragment and title, and the next launch opens on the last pick. A
 * last test compares the library R ids with the app's generated R.
 */
package self.milara.examapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static self.milara.examapp.Harness.FRAGMENTS;
import static self.milara.examapp.Harness.current;
import static self.milara.examapp.Harness.launch;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ExamappActivityTest {
    @Test
    public void startShowsDrawerInSortOrderAndFirstScreen() {
        ExamappActivity activity = launch().get();
        int[] sort = activity.getResources().getIntArray(R.array.services_sort);
        String[] titles = activity.getResources().getStringArray(R.array.services_array);
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // There are 14 entries, one for each class in Harness.FRAGMENTS.
        assertEquals(14, drawer.getAdapter().getCount());
        for (int i = 0; i < sort.length; i++) {
            // Drawer row i shows titles[sort[i]], so sort maps a drawer position to both a title
            // and a screen index.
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
            // Position i chooses the screen, and the view passed is always the first child.
            drawer.performItemClick(drawer.getChildAt(0), i, i);
            ShadowLooper.idleMainLooper();
            assertEquals(FRAGMENTS[sort[i]], current(activity).getClass());
            assertEquals(titles[sort[i]], activity.getTitle().toString());
        }
        // A fresh launch must reopen the screen picked last, so that choice has to outlive the
        // activity.
        ExamappActivity again = launch().get();
        assertEquals(FRAGMENTS[sort[sort.length - 1]], current(again).getClass());
        assertEquals(titles[sort[sort.length - 1]], again.getTitle().toString());
    }

    @Test
    public void krapiIdsMatchGeneratedResources() throws Exception {
        // For each nested class of the library's R, each field must have the same int value in the
        // app's R class of the same name. A field missing from the app's R throws
        // NoSuchFieldException.
        for (Class<?> type : self.milara.krapi.R.class.getDeclaredClasses()) {
            Class<?> generated = Class.forName(R.class.getName() + "$" + type.getSimpleName());
            for (Field field : type.getDeclaredFields()) {
                assertEquals(type.getSimpleName() + "." + field.getName(),
                        field.getInt(null), generated.getField(field.getName()).getInt(null));
            }
        }
    }
}
