/*
 * Exercises FingerVeinService on templates that real captures from the opened sensor produce. Each
 * test opens the sensor in setUp and closes it in tearDown. The first test registers people, then
 * matches, verifies and identifies them by print, by vein and by the hybrid modes. It then deletes
 * them, clears the service, and reopens the sensor. The second test checks threshold setting. id
 * and score are one-element arrays that the hybrid identify calls fill, so a test resets id to
 * null before a call whose answer it reads.
 */
package com.quanetia.android.biometric.module.fingervein;

import static com.quanetia.android.biometric.module.fingervein.FingerVeinService.ERR_FAIL;
import static com.quanetia.android.biometric.module.fingervein.FingerVeinService.ERR_INVALID_PARAM;
import static com.quanetia.android.biometric.module.fingervein.FingerVeinService.ERR_OK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanetia.ai.ZkTestRunner;
import com.quanetia.host.Fingers;
import com.quanetia.host.Fingers.Templates;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** FingerVeinService on the templates the sensor's captures give. */
@RunWith(ZkTestRunner.class)
public class FingerVeinServiceTest {

    /**
     * The answer the hybrid identify calls give when nobody matches, as these tests assert.
     */
    private static final int NO_MATCH = 0xFFFFFFEF;

    private FingerVeinSensor sensor;
    private final String[] id = new String[1];
    private final int[] score = new int[1];

    @Before
    public void setUp() throws Exception {
        sensor = Fingers.openSensor();
    }

    @After
    public void tearDown() throws Exception {
        Fingers.closeSensor(sensor);
    }

    /**
     * Keeps the text up to the first tab, which is the first id found.
     */
    private static String identified(byte[] ids) {
        return new String(ids).split("\t")[0];
    }

    @Test
    public void registeredFingersAreMatchedVerifiedAndIdentifiedByPrintAndVein() throws Exception {
        // a1 to a4 are four captures of finger 1; b and c are single captures of fingers 2 and 3.
        Templates a1 = Fingers.capture(sensor, 1, 1), a2 = Fingers.capture(sensor, 1, 2), a3 = Fingers.capture(sensor, 1, 3);
        Templates a4 = Fingers.capture(sensor, 1, 4), b = Fingers.capture(sensor, 2, 1), c = Fingers.capture(sensor, 3, 1);
        byte[] merged = new byte[2048];
        // Merges three captures of one finger into one registration template and answers its
        // length.
        int length = FingerVeinService.mergeFPRegTemplate(a1.print, a2.print, a3.print, merged);
        assertTrue(length > 0);
        // a capture hands on the extracted template alone, as long as the merged one
        assertEquals(length, a1.print.length);
        assertEquals(ERR_OK, FingerVeinService.addRegTemplate("alice", merged, new String[]{a1.vein, a2.vein, a3.vein}));
        // bob registers one print and a single vein template.
        assertEquals(ERR_OK, FingerVeinService.addRegTemplate("bob", b.print, new String[]{b.vein}));
        int[] prints = new int[1], veins = new int[1];
        FingerVeinService.getRegTemplateCount(prints, veins);
        // Counts registrations, not templates: alice's three veins count once, so both counts are
        // 2.
        assertArrayEquals(new int[]{2, 2}, new int[]{prints[0], veins[0]});

        assertTrue(FingerVeinService.matchFinger(a1.print, a4.print) > 0);
        // Different fingers score 0, while the same finger scores above 0.
        assertEquals(0, FingerVeinService.matchFinger(a4.print, b.print));
        assertTrue(FingerVeinService.matchFingerVein(a1.vein, a4.vein) > 0);
        assertEquals(0, FingerVeinService.matchFingerVein(a4.vein, b.vein));
        assertTrue(FingerVeinService.verifyFingerByID("alice", a4.print) > 0);
        assertTrue(FingerVeinService.verifyFingerVeinByID("alice", a4.vein) > 0);
        assertEquals(0, FingerVeinService.verifyFingerVeinByID("bob", a4.vein));
        byte[] ids = new byte[1024];
        // identifyFinger answers the number found, here 1, whereas identifyFingerVein below
        // answers ERR_OK.
        assertEquals(1, FingerVeinService.identifyFinger(a4.print, ids, 1));
        assertEquals("alice", identified(ids));
        ids = new byte[1024];
        assertEquals(ERR_OK, FingerVeinService.identifyFingerVein(a4.vein, ids, 1));
        assertEquals("alice", identified(ids));

        assertEquals(ERR_OK, FingerVeinService.normalHybridIdentify(a4.print, a4.vein, id, score));
        assertEquals("alice", id[0]);
        // c's print is no one's: the vein alone finds alice, where the security identify wants both
        id[0] = null;
        // c's print belongs to no one, yet the normal and fake hybrid modes both still name alice
        // from the vein.
        assertEquals(ERR_OK, FingerVeinService.normalHybridIdentify(c.print, a4.vein, id, score));
        assertEquals("alice", id[0]);
        id[0] = null;
        assertEquals(ERR_OK, FingerVeinService.fakeHybridIdentify(c.print, a4.vein, id, score));
        assertEquals("alice", id[0]);
        assertEquals(NO_MATCH, FingerVeinService.securityHybridIdentify(c.print, a4.vein, id, score));
        id[0] = null;
        assertEquals(ERR_OK, FingerVeinService.securityHybridIdentify(a4.print, a4.vein, id, score));
        assertEquals("alice", id[0]);

        assertEquals(ERR_OK, FingerVeinService.delRegTemplate("alice"));
        // After alice is deleted, each identify call fails in its own way: 0, ERR_FAIL, and
        // NO_MATCH.
        assertEquals(0, FingerVeinService.identifyFinger(a4.print, new byte[1024], 1));
        assertEquals(ERR_FAIL, FingerVeinService.identifyFingerVein(a4.vein, new byte[1024], 1));
        assertEquals(NO_MATCH, FingerVeinService.normalHybridIdentify(a4.print, a4.vein, id, score));
        assertEquals(ERR_OK, FingerVeinService.clearRegTemplates());
        assertEquals(0, FingerVeinService.identifyFinger(b.print, new byte[1024], 1));
        FingerVeinService.getRegTemplateCount(prints, veins);
        assertArrayEquals(new int[]{0, 0}, new int[]{prints[0], veins[0]});

        // opened again, the sensor starts the service empty
        FingerVeinService.addRegTemplate("bob", b.print, new String[]{b.vein});
        // The service was left holding bob; closing and reopening the sensor must empty it.
        sensor.close(0);
        sensor.open(0);
        assertEquals(0, FingerVeinService.identifyFinger(b.print, new byte[1024], 1));
        FingerVeinService.getRegTemplateCount(prints, veins);
        assertArrayEquals(new int[]{0, 0}, new int[]{prints[0], veins[0]});
    }

    @Test
    public void thresholdsOutOfRangeAreRefusedAndAVeinBelowTheThresholdDoesNotMatch() throws Exception {
        Templates a1 = Fingers.capture(sensor, 1, 1), a2 = Fingers.capture(sensor, 1, 2);
        // A third value of 101 is refused, and the thresholds stay as they were.
        assertEquals(ERR_INVALID_PARAM, FingerVeinService.setThreshold(35, 55, 101, 60));
        int same = FingerVeinService.matchFingerVein(a1.vein, a2.vein);
        assertTrue(same > 0);
        // Sets the vein threshold one above the score this pair got, for example 81 for a score of
        // 80, so the same pair now scores 0.
        assertEquals(ERR_OK, FingerVeinService.setThreshold(35, 55, same + 1, 60));
        assertEquals(0, FingerVeinService.matchFingerVein(a1.vein, a2.vein));
    }
}
