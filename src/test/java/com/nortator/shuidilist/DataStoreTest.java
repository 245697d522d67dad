/*
 * Checks the ActiveAndroid storage of MainTask, DeleteTask, WidgetConfig and WealthChange rows
 * through DbUtils. It covers saving and reloading, parameterised where clauses with ordering and
 * limits, deletion, and how rows that share a key compare. Before each test, setUp registers the
 * model classes; rows are built with the task helper, and uuids turns query results into ordered
 * uuid lists for direct comparison.
 */
package com.nortator.shuidilist;

import com.activeandroid.ActiveAndroid;
import com.nortator.base.util.DbUtils;
import com.nortator.shuidilist.database.index.DeleteTask;
import com.nortator.shuidilist.database.index.MainTag;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.WidgetConfig;
import com.nortator.shuidilist.database.person.PunchinResource;
import com.nortator.shuidilist.wealth.WealthChange;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    /**
     * Runs before every test so each model class used below has its table.
     */
    @Before
    public void setUp() {
        // The same initialisation as the app's Application class.
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication(), MainTask.class, MainTag.class,
                DeleteTask.class, WidgetConfig.class, WealthChange.class, PunchinResource.class);
    }

    private static MainTask task(String uuid, int position, boolean finished, boolean removed) {
        // Builds a row with a fixed tag and expire; only uuid, position, finished and removed
        // vary, and the title is derived from the uuid.
        MainTask task = new MainTask();
        task.setUuid(uuid);
        task.setTitle("title " + uuid);
        task.setTagName("#work");
        task.setPosition(position);
        task.setFinished(finished);
        task.setRemoved(removed);
        task.setExpire(1700000000);
        return task;
    }

    @Test
    public void savedTaskLoadsBackAndSavingAgainUpdatesTheRow() {
        MainTask task = task("a", 3, true, false);
        task.save();
        // save assigns the id, which the reloaded row must match.
        assertNotNull(task.getId());

        MainTask loaded = DbUtils.findFirst(MainTask.class, "Uuid=?", new Object[]{"a"});
        assertEquals(task.getId(), loaded.getId());
        assertEquals("title a", loaded.getTitle());
        assertEquals("#work", loaded.getTagName());
        assertEquals(1700000000, loaded.getExpire());
        assertTrue(loaded.isFinished());
        // A field that was never set reads back as null.
        assertNull(loaded.getEvernoteID());

        loaded.setTitle("renamed");
        // Saving a loaded row updates it in place, so the table still holds one row.
        loaded.save();
        List<MainTask> all = DbUtils.findAll(MainTask.class);
        assertEquals(1, all.size());
        assertEquals("renamed", all.get(0).getTitle());
        // DeleteTask keeps its own table ("MainTask"), apart from MainTask's "NewTask".
        assertTrue(DbUtils.findAll(DeleteTask.class).isEmpty());
    }

    @Test
    public void whereBindsBooleansOrdersAndLimits() {
        DbUtils.saveAll(Arrays.asList(task("low", 1, false, false), task("high", 9, false, false),
                task("mid", 5, false, false), task("done", 7, true, false), task("trash", 8, false, true)));

        // Expunged is never set, so its default must read as false for these rows to match;
        // finished "done" and removed "trash" drop out, and the rest come in descending position
        // 9, 5, 1.
        List<MainTask> open = DbUtils.findAllWhereOrdered(MainTask.class, "Expunged=? AND Removed=? AND Finished=?",
                new Boolean[]{false, false, false}, "Position desc");
        assertEquals(Arrays.asList("high", "mid", "low"), uuids(open));

        List<MainTask> firstTwo = DbUtils.findAllWhereOrderedLimit(MainTask.class, "Removed=?",
                new Object[]{false}, "Position desc", 2);
        // Removed=false keeps low, high, mid and done; descending position gives high (9), done
        // (7), mid (5), low (1), and the limit keeps the first two.
        assertEquals(Arrays.asList("high", "done"), uuids(firstTwo));

        // Parameters passed as varargs; the one removed row, trash, has expire 1700000000, which
        // is above 0.
        assertEquals(Arrays.asList("trash"), uuids(DbUtils.findAllWhere(MainTask.class, "Removed=? AND Expire>?", true, 0)));
        // Two of the five saved rows have an id below 3.
        assertEquals(2, DbUtils.findAllWhere(MainTask.class, "id<?", new Integer[]{3}).size());

        WidgetConfig config = new WidgetConfig();
        config.setType("customWidget");
        config.setKey("shuidi_widget_config7");
        config.save();
        // Type and Key are matched as column names with two string parameters.
        assertEquals(1, DbUtils.findAllWhere(WidgetConfig.class, "Type=? AND Key=?",
                "customWidget", "shuidi_widget_config7").size());
    }

    @Test
    public void deletedTasksLeaveTheTable() {
        MainTask kept = task("kept", 1, false, false);
        MainTask gone = task("gone", 2, false, false);
        MainTask alsoGone = task("also", 3, false, false);
        DbUtils.saveAll(Arrays.asList(kept, gone, alsoGone));

        // delete on an instance removes its row; the rest come back by ascending position, 1 then
        // 3.
        gone.delete();
        assertEquals(Arrays.asList("kept", "also"), uuids(DbUtils.findAllOrdered(MainTask.class, "Position")));

        DbUtils.deleteAll(Arrays.asList(alsoGone));
        assertEquals(Arrays.asList("kept"), uuids(DbUtils.findAll(MainTask.class)));

        // deleteAllFrom empties the whole table.
        DbUtils.deleteAllFrom(MainTask.class);
        assertTrue(DbUtils.findAll(MainTask.class).isEmpty());
    }

    @Test
    public void rowsWithTheSameKeyAreOneEntryInAHashSet() {
        // Two rows carrying one key, as a restore or sync can leave them.
        DbUtils.saveAll(Arrays.asList(task("a", 1, false, false), task("a", 2, false, false)));
        // Two rows sharing uuid a collapse to one HashSet entry, so MainTask's equality and hash
        // follow the uuid rather than the row id.
        assertEquals(1, new HashSet<>(DbUtils.findAll(MainTask.class)).size());

        for (int i = 0; i < 2; i++) {
            DeleteTask deleted = new DeleteTask();
            deleted.setUuid("a");
            deleted.save();
            WealthChange change = new WealthChange();
            change.setChangeId("c1");
            change.save();
        }
        // The same holds for DeleteTask rows keyed by uuid and WealthChange rows keyed by change
        // id.
        assertEquals(1, new HashSet<>(DbUtils.findAll(DeleteTask.class)).size());
        assertEquals(1, new HashSet<>(DbUtils.findAll(WealthChange.class)).size());
    }

    private static List<String> uuids(List<MainTask> tasks) {
        // Keeps list order, so assertions check order as well as content.
        String[] uuids = new String[tasks.size()];
        for (int i = 0; i < uuids.length; i++) {
            uuids[i] = tasks.get(i).getUuid();
        }
        return Arrays.asList(uuids);
    }
}
