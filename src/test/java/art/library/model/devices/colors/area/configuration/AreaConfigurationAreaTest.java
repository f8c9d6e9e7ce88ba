/*
 * Exercises AreaConfigurationArea's lookups and edits on a three-junction area built by area():
 * junctions by identifier and by position, accesses, movements, strategies, subareas, measurement
 * points, calendar strategies and routes. The tests fill the public lists directly and then call
 * the finders, several of which match identifiers without regard to case. Removing a junction is
 * checked to also drop accesses coming from it, and sortRoute to order a route's junctions and
 * drop unknown ones.
 */
package art.library.model.devices.colors.area.configuration;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class AreaConfigurationAreaTest {

    @Test
    public void junctionsAccessesMovementsAndTheOtherLookups() {
        AreaConfigurationArea area = area();
        // J1 already exists, so the count below stays at 3.
        area.addJunction("J1", "other", 9);
        assertEquals(3, area.ljunction.size());
        // Lower-case j1 still finds J1, and its controller is still c1, so the repeated add
        // replaced nothing.
        assertEquals("c1", area.getJunction("j1").controller);
        // area() places J2 at x = 2 * 10 = 20, y = 5, so the position lookup must return the same
        // object.
        assertSame(area.getJunction("J2"), area.getJunction(20.0, 5.0));
        assertTrue(area.existsJunction(20.0, 5.0));
        assertEquals(Arrays.asList("J1", "J2", "J3"), area.getJunctionsIdentifiers());
        AreaConfigurationAccess access = area.getJunction("J3").laccess.get(0);
        // Finds the junction that owns the given access object.
        assertSame(area.getJunction("J3"), area.getJunctionAccess(access));
        // Movement numbers are 11, 21 and 31, so 31 belongs to J3 and 99 finds none.
        assertEquals(31, area.getMovement(31).number);
        assertNull(area.getMovement(99));

        AreaConfigurationStrategy strategy = new AreaConfigurationStrategy();
        strategy.number = 4;
        area.lstrategy.add(strategy);
        assertSame(strategy, area.getStrategy(4));
        assertFalse(area.existsStrategy(5));
        AreaConfigurationSubarea subarea = new AreaConfigurationSubarea();
        subarea.identifier = "S1";
        subarea.ljunction.add("J2");
        area.lsubarea.add(subarea);
        // Looked up in lower case, as with junctions.
        assertSame(subarea, area.getSubarea("s1"));
        // Finds the subarea whose junction list holds J2, matched here as j2.
        assertSame(subarea, area.getSubareaJunction("j2"));
        AreaConfigurationMeasurementPoint point = new AreaConfigurationMeasurementPoint();
        point.identifier = "MP1";
        area.lmeasurementPoint.add(point);
        assertSame(point, area.getMeasurementPoint("mp1"));

        // J2 goes, and with it the access of J3 coming from J2
        area.removeJunction("J2");
        assertFalse(area.existsJunction("J2"));
        // J3's only access came from J2, so J3 is left with none.
        assertEquals(0, area.getJunction("J3").laccess.size());
    }

    @Test
    public void calendarStrategiesByDayAndYear() {
        AreaConfigurationArea area = new AreaConfigurationArea();
        AreaConfigurationCalendarStrategy strategy = new AreaConfigurationCalendarStrategy();
        // A timestamp within 2024, as the year lookups below show.
        strategy.timestamp = 1719835200000L;
        area.addCalendarStrategy(strategy);
        // A time one second later still finds the strategy, so the lookup does not need the exact
        // timestamp.
        assertSame(strategy, area.getCalendarStrategy(strategy.timestamp + 1000));
        assertEquals(List.of(strategy), area.getCalendarsStrategies(2024));
        // The same strategy is not returned for another year.
        assertEquals(0, area.getCalendarsStrategies(2023).size());
        area.removeCalendarStrategy(strategy.timestamp);
        // Once removed, even the exact timestamp finds nothing.
        assertNull(area.getCalendarStrategy(strategy.timestamp));
    }

    @Test
    public void sortRoutePutsTheJunctionsInDrivingOrder() {
        AreaConfigurationArea area = area();
        AreaConfigurationRoute route = new AreaConfigurationRoute();
        route.identifier = "R1";
        route.initialJunction = "J1";
        route.ljunction.addAll(Arrays.asList("J3", "J1", "J2"));
        area.lroute.add(route);
        assertSame(route, area.getRoute("r1"));
        // The expected J1, J2, J3 order is the chain area() builds, starting from the initial
        // junction J1.
        area.sortRoute(route);
        assertEquals(Arrays.asList("J1", "J2", "J3"), route.ljunction);
        // A junction the area does not hold is passed over
        route.ljunction.add(0, "J9");
        area.sortRoute(route);
        // The list is back to three entries, so J9 is dropped rather than kept in place.
        assertEquals(Arrays.asList("J1", "J2", "J3"), route.ljunction);
    }

    /**
     * J1 -> J2 -> J3: each junction's access comes from the one before.
     */
    private static AreaConfigurationArea area() {
        AreaConfigurationArea area = new AreaConfigurationArea();
        for (int i = 1; i <= 3; i++) {
            area.addJunction("J" + i, "c" + i, i);
            AreaConfigurationJunction junction = area.getJunction("J" + i);
            // x runs 10, 20, 30 with a shared y of 5.
            junction.x = i * 10;
            junction.y = 5;
            AreaConfigurationAccess access = new AreaConfigurationAccess();
            // J1's access has no source junction; J2 and J3 come from the junction before them.
            access.junctionFrom = i > 1 ? "J" + (i - 1) : null;
            AreaConfigurationMovement movement = new AreaConfigurationMovement();
            // Gives movements 11, 21 and 31, one per junction.
            movement.number = i * 10 + 1;
            access.lmovement.add(movement);
            junction.laccess.add(access);
        }
        return area;
    }
}
