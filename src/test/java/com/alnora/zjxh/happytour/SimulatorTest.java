/*
 * Tests the location simulator, which reads a route file under DefinitionAdv.AUDIOTOUR_PATH whose
 * first line is an interval and whose other lines are "latitude,longitude" points. simulator.txt
 * is expected to drive the tour as soon as the guide starts. startSimulator and stopSimulator are
 * expected to set and clear the rough location and the simulator flag. resetLocation picks the
 * start point and advances along the route.
 */
package com.alnora.zjxh.happytour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alnora.zjxh.TestSupport;
import com.alnora.zjxh.floatwindow.FloatWindowService;
import com.alnora.zjxh.happytour.utils.DefinitionAdv;
import com.alnora.zjxh.happytour.utils.GenLocationSimulator;
import com.alnora.zjxh.service.GlobalParam;
import com.alnora.zjxh.util.GuideManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The location simulator route that stands in for GPS. */
@RunWith(RobolectricTestRunner.class)
public class SimulatorTest {
    /**
     * One route line at the Broken Bridge coordinates used by the tour data.
     */
    private static final String BROKEN_BRIDGE = "30.2590,120.1520\n";

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.install("hangzhou.json", 1, 0);
    }

    private static String route(String name, String points) throws Exception {
        String path = DefinitionAdv.AUDIOTOUR_PATH + name;
        // Prefixes an interval of 1 before the points.
        Files.write(Paths.get(path), ("1\n" + points).getBytes());
        return path;
    }

    @Test
    public void routeInTheDataFolderDrivesTheTourFromTheServiceStart() throws Exception {
        // Eight repeats hold the position at Broken Bridge before one move further south.
        // Narrations for both places are expected.
        route("simulator.txt", BROKEN_BRIDGE.repeat(8) + "30.2310,120.1490\n");
        TestSupport.startGuide();
        assertTrue(GuideManager.getInstance().getIsSimulator());
        TestSupport.waitFor("Broken Bridge", () -> TestSupport.spoken().stream().anyMatch(s -> s.startsWith("Broken Bridge")));
        TestSupport.waitFor("Leifeng Pagoda", () -> TestSupport.spoken().stream().anyMatch(s -> s.startsWith("Leifeng Pagoda")));
    }

    @Test
    public void anotherFileStartsAtItsStartPointAndStopClearsTheLocation() throws Exception {
        // A file that does not exist returns false and leaves no rough location and no simulator
        // flag.
        assertFalse(FloatWindowService.startSimulator(DefinitionAdv.AUDIOTOUR_PATH + "none.txt", true, -1, "test"));
        assertFalse(GlobalParam.getInstance().locationReady_rough());
        assertFalse(GuideManager.getInstance().getIsSimulator());

        String path = route("walk.txt", "30.1,120.1\n30.2,120.2\n30.3,120.3\n");
        // Start index 1 picks the second point, so the rough latitude is expected to be 30.2.
        assertTrue(FloatWindowService.startSimulator(path, false, 1, "test"));
        assertEquals(30.2, GlobalParam.getInstance().getLocationRough().getLatitude(), 1e-9);
        FloatWindowService.stopSimulator("test");
        assertFalse(GlobalParam.getInstance().locationReady_rough());
        assertFalse(GuideManager.getInstance().getIsSimulator());
    }

    @Test
    public void routeReadsItsIntervalMovesOnAndStaysOnTheLastPoint() throws Exception {
        // Before simulator.txt is written, no simulator is expected.
        assertNull(DefinitionAdv.getLocationSimulator(""));
        Files.write(Paths.get(DefinitionAdv.AUDIOTOUR_PATH + "simulator.txt"), "3\n30.1,120.1\n30.2,120.2\n".getBytes());
        GenLocationSimulator simulator = DefinitionAdv.getLocationSimulator("");
        // The first line, 3, is read as the interval.
        assertEquals(3, simulator.getInterval());
        // Starting at index 1 of two points lands on the last point, and repeated reads are
        // expected to stay there.
        simulator.resetLocation(false, 1);
        assertEquals(30.2, simulator.getCurrentLocation().getLatitude(), 1e-9);
        assertEquals(30.2, simulator.getCurrentLocation().getLatitude(), 1e-9);
        simulator.resetLocation(false, -1);
        assertEquals(30.2, simulator.getCurrentLocation().getLatitude(), 1e-9);
        // true with -1 restarts from the first point, latitude 30.1.
        simulator.resetLocation(true, -1);
        assertEquals(30.1, simulator.getCurrentLocation().getLatitude(), 1e-9);
        assertEquals(120.2, simulator.getCurrentLocation().getLongitude(), 1e-9);
    }
}
