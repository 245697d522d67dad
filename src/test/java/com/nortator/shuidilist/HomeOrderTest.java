/*
 * Checks how home orders tasks: a long-press drag that moves a row and stores the new order, and
 * shake-to-sort, which acts only when the member's features include the 105 token. setUp seeds
 * three tasks with expiry times in seconds (ten minutes ahead, a day ahead, and 0 for none). It
 * also registers a shadow accelerometer, and shake() feeds one reading straight to the listeners
 * registered on it.
 */
package com.nortator.shuidilist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.nortator.base.util.AppPreferences;
import com.nortator.shuidilist.activity.home.HomeIndexMainActivity;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.dialog.InformationDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeOrderTest {

    /**
     * The repository is a singleton; tests seed it before HomeScreen.open() so home loads the
     * tasks when it starts.
     */
    private final TaskRepository repository = TaskRepository.getInstance();
    private SensorManager sensors;
    private Sensor accelerometer;

    @Before
    public void setUp() {
        HomeScreen.fresh();
        repository.createSimpleTask("Soon", (int) (System.currentTimeMillis() / 1000) + 600, null);
        repository.createSimpleTask("Later", (int) (System.currentTimeMillis() / 1000) + 86400, null);
        repository.createSimpleTask("Someday", 0, null);
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added in setUp, before any test opens home.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
    }

    private void shake() {
        // One reading of 30 on each axis is sent; idling 100 ms lets any dialog the shake posts be
        // attached before the test looks.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{30f, 30f, 30f}).build());
        HomeScreen.idle(100);
    }

    @Test
    public void draggingARowDownStoresTheNewOrder() {
        repository.createSimpleTask("Anytime", 0, null);
        HomeIndexMainActivity home = HomeScreen.open();
        // With no stored order the newest task comes first, so Anytime, created in this test, sits
        // above the three from setUp.
        assertEquals(Arrays.asList("Anytime", "Someday", "Later", "Soon"), HomeScreen.titles(home));

        // A long press on the first row, then the finger moves down two and a half rows and lifts.
        View row = HomeScreen.row(home, "Anytime");
        // The 700 ms hold makes this a long press; moving 2.5 rows in 20 px steps, with the list
        // settling after each step, carries the row past Someday and Later, so it lands third.
        HomeScreen.drag(home.findViewById(R.id.base_recycler), row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f,
                0, 2.5f * row.getHeight(), 700);

        List<String> dragged = Arrays.asList("Someday", "Later", "Anytime", "Soon");
        assertEquals(dragged, HomeScreen.titles(home));
        home.finish();
        // Reopening home reloads the tasks, so the dragged order must have been stored.
        assertEquals(dragged, HomeScreen.titles(HomeScreen.open()));
    }

    @Test
    public void shakeSortsOnlyWithLabFeature105() {
        HomeIndexMainActivity home = HomeScreen.open();
        // Without the feature, a shake must show no InformationDialog.
        shake();
        assertFalse(dialogShown(home));

        home.finish();
        // The feature token is enabled by saving it on the member before home is opened again.
        UserSession.getInstance().saveMember(JSON.parseObject(
                "{\"features\":[{\"token\":\"in_funpin_shuidilist_105\",\"enabled\":1}]}"), home);
        home = HomeScreen.open();
        shake();
        InformationDialog dialog = (InformationDialog) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof InformationDialog).findFirst().get();
        // adapter_bottom confirms the dialog; the choice is kept in AppPreferences and the stored
        // order becomes soonest expiry first, with the task that has no expiry last.
        dialog.getView().findViewById(R.id.adapter_bottom).performClick();
        HomeScreen.idle(100);

        assertTrue(AppPreferences.getInstance().isShakingSort());
        assertEquals(Arrays.asList("Soon", "Later", "Someday"), repositoryTitles());
        assertEquals(repositoryTitles(), HomeScreen.titles(home));
    }

    private static boolean dialogShown(HomeIndexMainActivity home) {
        return home.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof InformationDialog);
    }

    private List<String> repositoryTitles() {
        List<String> titles = new ArrayList<>();
        // getTasksByPosition(30) reads the stored order, so comparing it with the list checks that
        // home shows what was saved.
        for (MainTask task : repository.getTasksByPosition(30)) titles.add(task.getTitle());
        return titles;
    }
}
