/*
 * Checks FingerprintDao and FingerVeinDao against the app's database. setUp builds a
 * FingerprintDao and registers an observer that writes each change notice as "table:type" into a
 * shared list. The tests then compare that list with the writes they made. tearDown unregisters
 * the observer before Host closes the database, so no notice from one test reaches the next test's
 * list. The finger vein test also opens the sensor, because stored vein records only count once
 * they are loaded into FingerVeinService and can be identified there.
 */
package com.quanetia.ai.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quanetia.ai.ZkTestRunner;
import com.quanetia.ai.db.bean.FingerVein;
import com.quanetia.ai.db.bean.Fingerprint;
import com.quanetia.ai.db.dao.BaseDao;
import com.quanetia.ai.db.dao.FingerVeinDao;
import com.quanetia.ai.db.dao.FingerprintDao;
import com.quanetia.android.biometric.module.fingervein.FingerVeinSensor;
import com.quanetia.android.biometric.module.fingervein.FingerVeinService;
import com.quanetia.host.Fingers;
import com.quanetia.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The DAOs on the app's SQLite database. */
@RunWith(ZkTestRunner.class)
public class DaoTest {

    private FingerprintDao dao;
    /**
     * Collects every notice in the order it arrives; the tests assert on its contents and, in one
     * case, on its exact sequence.
     */
    private final List<String> changes = new ArrayList<>();
    /**
     * Joins table and type with a colon, so a delete on the fingerprint table reads "fingerprint:"
     * followed by BaseDao.DELETE.
     */
    private final BaseDao.ContentObserver observer = (table, type) -> changes.add(table + ":" + type);

    @Before
    public void setUp() {
        dao = new FingerprintDao(RuntimeEnvironment.getApplication());
        dao.registerObserver(observer);
    }

    @After
    public void tearDown() {
        dao.unregisterObserver(observer);
        Host.closeDatabase();
    }

    /**
     * Builds an unsaved row with the given uid and a fixed three-byte template; only the uid
     * differs between rows.
     */
    private static Fingerprint fingerprint(String uid) {
        Fingerprint fingerprint = new Fingerprint();
        fingerprint.setUid(uid);
        fingerprint.setTemplate(new byte[]{1, 2, 3});
        return fingerprint;
    }

    @Test
    public void rowsAreWrittenReadAndRemovedWithObserversTold() throws SQLException {
        dao.insert(fingerprint("a"));
        Fingerprint b = fingerprint("b");
        dao.insert(b);
        assertEquals(2, dao.count());
        // The test expects getAllFingerprint to list the most recently inserted row first: "b" was
        // inserted after "a".
        assertEquals("b", dao.getAllFingerprint().get(0).getUid());
        assertEquals(1, dao.query("uid", "a").size());
        // Columns and values pair up by position, here uid=b and id=b's id; this relies on insert
        // having written the new row's id back into the bean.
        assertEquals(1, dao.query(new String[]{"uid", "id"}, new String[]{"b", String.valueOf(b.getId())}).size());

        b.setUid("c");
        dao.update(b);
        assertEquals(b.getId(), dao.filterByUid("c").getId());
        // After the update no row has uid "b", and filterByUid answers null rather than throwing.
        assertNull(dao.filterByUid("b"));

        dao.delete(b);
        assertEquals(1, dao.queryAll().size());
        // deleteAll answers true because one row, "a", was still there to remove.
        assertTrue(dao.deleteAll());
        assertEquals(0, dao.count());
        // These checks only ask whether each kind of notice appeared;
        // eachDeleteTellsTheObserversOnce checks the counts.
        assertTrue(changes.contains("fingerprint:" + BaseDao.INSERT));
        assertTrue(changes.contains("fingerprint:" + BaseDao.UPDATE));
        assertTrue(changes.contains("fingerprint:" + BaseDao.DELETE));
    }

    @Test
    public void nothingChangedTellsNobodyAndMismatchedColumnsAreRefused() throws SQLException {
        // On an empty table deleteAll answers false, and delete by column answers a count of 0
        // rows.
        assertFalse(dao.deleteAll());
        assertEquals(0, dao.delete("uid", "none"));
        // A write that changes no row sends no notice at all.
        assertTrue(changes.isEmpty());
        try {
            // One column with two values cannot be paired, so the query is refused with
            // SQLException before anything runs.
            dao.query(new String[]{"uid"}, new String[]{"a", "b"});
            fail();
        } catch (SQLException expected) {
        }
    }

    @Test
    public void eachDeleteTellsTheObserversOnce() throws SQLException {
        dao.insert(fingerprint("a"));
        dao.insert(fingerprint("b"));
        dao.insert(fingerprint("c"));
        // Drops the three insert notices so that only the deletes are compared below.
        changes.clear();
        dao.delete("uid", "a");
        dao.delete(new String[]{"uid"}, new String[]{"b"});
        assertTrue(dao.deleteAll());
        String delete = "fingerprint:" + BaseDao.DELETE;
        // Three calls give three notices: a, then b, then deleteAll removing the one remaining row
        // c, each told once.
        assertEquals(Arrays.asList(delete, delete, delete), changes);
    }

    private static FingerVein fingerVein(String name, String idNumber, Fingers.Templates templates) {
        FingerVein fingerVein = new FingerVein();
        fingerVein.setName(name);
        fingerVein.setIdNumber(idNumber);
        fingerVein.setFingerTemplate(templates.print);
        // The same vein template is stored three times, the form saveFingervein takes.
        fingerVein.setVeinTemplates(new String[]{templates.vein, templates.vein, templates.vein});
        return fingerVein;
    }

    @Test
    public void fingerVeinIdNumbersAreUniqueAndTheStoredRecordsLoadIntoTheService() throws Exception {
        FingerVeinDao veins = new FingerVeinDao(RuntimeEnvironment.getApplication());
        FingerVeinSensor sensor = Fingers.openSensor();
        try {
            Fingers.Templates templates = Fingers.capture(sensor, 1, 1);
            assertTrue(veins.saveFingervein(fingerVein("Alice", "1001", templates)));
            // The same id number under another name and finger is refused, so the first record
            // stays.
            assertFalse(veins.saveFingervein(fingerVein("Bob", "1001", Fingers.capture(sensor, 2, 1))));
            assertTrue(veins.hasFingerVeinWithIdNum("1001"));
            assertEquals("Alice", veins.getFingerVeinByIdNum("1001").getName());

            // Loads the stored records into FingerVeinService; without this, identifying finds
            // nobody.
            veins.loadAllTemplte();
            byte[] ids = new byte[1024];
            // A second capture of finger 1, not the one saved, still matches the one record.
            assertEquals(1, FingerVeinService.identifyFinger(Fingers.capture(sensor, 1, 2).print, ids, 1));
            // The ids buffer holds each match's id number followed by a tab.
            assertTrue(new String(ids).startsWith("1001\t"));
        } finally {
            Fingers.closeSensor(sensor);
        }
    }
}
