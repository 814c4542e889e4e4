/*
 * Exercises the palm library on pictures rendered by Host.palm, whose output depends only on palm
 * seed, offset and scale, so every capture is reproducible. Templates are extracted by an engine
 * set up per test, then passed through EnrollController's cache, best-template choice and mismatch
 * counter, the engine's identify, and TemplatesDao reading rows from the templates provider.
 */
package com.quanetia.palm.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quanetia.ai.ZkTestRunner;
import com.quanetia.biometric.ZKBioPalmVein;
import com.quanetia.host.Host;
import com.quanetia.palm.lib.dao.TemplatesDao;
import com.quanetia.palm.lib.utils.RoiUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The palm library's public calls, on the engine stand-in and the palm pictures. */
@RunWith(ZkTestRunner.class)
public class PalmLibraryTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own engine, initialised in
     * setUp and finished in tearDown.
     */
    private final ZKBioPalmVein engine = new ZKBioPalmVein();

    @Before
    public void setUp() {
        // The size matches the 480x640 pictures that Host.palm draws.
        engine.init(480, 640, ":memory:");
    }

    @After
    public void tearDown() {
        engine.finish();
    }

    private String capture(long palm, int dx, int dy, double scale) {
        return engine.extract(Host.palm(palm, dx, dy, scale), 0);
    }

    @Test
    public void threeBestOfNineCapturesEnrollAPalmThatIsThenIdentified() {
        EnrollController enroll = new EnrollController();
        for (int i = 0; i < 9; i++) {
            // The nine captures sweep the palm diagonally and in depth: i = 0 gives offset (-20,
            // 20) at scale 0.8, i = 4 the centre at 1.0, and i = 8 gives (20, -20) at 1.2. Each
            // must stay within the distance limits by its ROI area and match the cache.
            String template = capture(1, i * 5 - 20, 20 - i * 5, 0.8 + i * 0.05);
            int area = RoiUtils.calculateArea(engine.roi_x, engine.roi_y);
            assertFalse(RoiUtils.isDistanceTooFar(area) || RoiUtils.isDistanceTooNear(area));
            assertTrue(enroll.verifyTemplate(engine, template));
            enroll.saveTemplateToCache(template);
            // Each time the cache fills, its best template joins the enrolled set and the cache
            // starts empty again.
            if (enroll.getCacheCount() == EnrollController.MAX_ENROLL_TEMPLATE_TIMES) {
                enroll.addTemplate(enroll.getBestTemplate(engine));
                enroll.resetCache();
            }
        }
        assertEquals(EnrollController.MAX_ENROLL_TEMPLATE_COUNT, enroll.getEnrollTemplateCount());
        assertTrue(enroll.insertTemplate(engine, "5"));

        assertEquals("5", engine.dbIdentify(capture(1, 0, 0, 1), 65, 120));
        assertTrue(engine.identify_score >= 82);
        // A palm drawn from another seed must yield no pin at the same thresholds.
        assertNull(engine.dbIdentify(capture(2, 0, 0, 1), 65, 120));
    }

    @Test
    public void theBestTemplateIsNeverTheOddOneOut() {
        String a = capture(1, 0, 0, 1), b = capture(1, 10, -10, 0.9), other = capture(2, 0, 0, 1);
        EnrollController enroll = new EnrollController();
        // The other palm is placed first and then last, so the choice cannot rest on position in
        // the cache.
        for (String template : new String[]{a, b, other}) {
            enroll.saveTemplateToCache(template);
        }
        assertNotEquals(other, enroll.getBestTemplate(engine));
        enroll.resetCache();
        for (String template : new String[]{other, a, b}) {
            enroll.saveTemplateToCache(template);
        }
        assertNotEquals(other, enroll.getBestTemplate(engine));
    }

    @Test
    public void fiveMismatchesInARowEmptyTheCache() {
        String palm1 = capture(1, 0, 0, 1), palm2 = capture(2, 0, 0, 1);
        EnrollController enroll = new EnrollController();
        enroll.saveTemplateToCache(palm1);
        for (int i = 0; i < 4; i++) {
            assertFalse(enroll.verifyTemplate(engine, palm2));
        }
        // A match breaks the run of mismatches: after it, four more still leave the one cached
        // template, and only a fifth in a row empties the cache.
        assertTrue(enroll.verifyTemplate(engine, palm1));
        for (int i = 0; i < 4; i++) {
            assertFalse(enroll.verifyTemplate(engine, palm2));
        }
        assertEquals(1, enroll.getCacheCount());
        assertFalse(enroll.verifyTemplate(engine, palm2));
        assertEquals(0, enroll.getCacheCount());
    }

    @Test
    public void palmTemplatesAreReadFromTheProviderOnlyOnceEach() {
        Context context = RuntimeEnvironment.getApplication();
        // The provider must be registered before any row is stored or read through the content
        // resolver.
        Host.palmTemplatesProvider();
        String a = capture(1, 0, 0, 1), b = capture(1, 5, 5, 1), c = capture(2, 0, 0, 1);
        Host.storePalmTemplate("1", a);
        Host.storePalmTemplate("1", b);
        Host.storePalmTemplate("2", c);
        TemplatesDao dao = TemplatesDao.getInstance();
        Map<String, Set<String>> first = dao.getPalmTemplates(context);
        assertEquals(new HashSet<>(Arrays.asList(a, b)), first.get("1"));
        assertEquals(2, first.size());
        // Rows once returned are not handed out again, so an immediate second read is empty and a
        // later read holds only the new pin 3 row.
        assertTrue(dao.getPalmTemplates(context).isEmpty());

        String d = capture(3, 0, 0, 1);
        Host.storePalmTemplate("3", d);
        Map<String, Set<String>> next = dao.getPalmTemplates(context);
        assertEquals(1, next.size());
        assertEquals(new HashSet<>(Arrays.asList(d)), next.get("3"));
        assertEquals(3, dao.queryAll(context, TemplatesDao.TEMPLATE_TYPE_PALM).size());
    }
}
