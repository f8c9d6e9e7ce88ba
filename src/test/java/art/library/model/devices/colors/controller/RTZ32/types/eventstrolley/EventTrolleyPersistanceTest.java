/*
 * Round-trips an EventTrolley and an ApproachingTimes through their toString text and
 * Serialization, then stores the event in a local PostgreSQL test database wrapped in
 * EventTrolleyPersistance and reads it back by activation and controller. TestServer prepares the
 * database before a single-connection PersistenceDatabase is opened, and the connection is closed
 * in a finally block.
 */
package art.library.model.devices.colors.controller.RTZ32.types.eventstrolley;

import art.library.interop.serialization.Serialization;
import art.library.persistence.PersistenceDatabase;
import art.library.persistence.PersistenceDatabaseParameters;
import art.servers.TestServer;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class EventTrolleyPersistanceTest {

    @Test
    public void anEventIsStoredAndReadBackThroughThePersistenceLayer() throws Exception {
        EventTrolley event = new EventTrolley();
        // Cut to whole seconds, so 1700000000123 would become 1700000000000; this same value is
        // used in the query below.
        event.activation = System.currentTimeMillis() / 1000 * 1000;
        // Deactivation comes 12 seconds after activation.
        event.deactivation = event.activation + 12000;
        event.controller = "rtz-1";
        event.type = EventTrolley.TROLLEY_EVENT_TYPE_DETECTORES;
        event.detectorNumber = 4;
        event.approachingTime = 35;
        // toString gives the text that Serialization.deserialize reads back.
        assertEquals(event.getActivation(), Serialization.deserialize(EventTrolley.class, event.toString()).getActivation());
        ApproachingTimes times = new ApproachingTimes();
        times.times.add(12.5);
        assertEquals(12.5, Serialization.deserialize(ApproachingTimes.class, times.toString()).times.get(0));

        // The database is prepared before any connection is opened.
        TestServer.prepareDatabase();
        PersistenceDatabaseParameters parameters = new PersistenceDatabaseParameters();
        parameters.type = "postgresql";
        parameters.driver = "org.postgresql.Driver";
        parameters.connectionString = "jdbc:postgresql://127.0.0.1:5432/" + TestServer.DATABASE;
        parameters.user = "postgres";
        parameters.password = "";
        // A single connection is enough for one write and one read.
        parameters.connections = 1;
        PersistenceDatabase persistence = new PersistenceDatabase(parameters);
        try {
            persistence.addOrUpdateObject(new EventTrolleyPersistance(event));
            // The filter is a condition on activation and controller, so only this event's row is
            // returned.
            List<Object> lobject = persistence.getObject(EventTrolleyPersistance.class.getName(), "activation = " + event.activation + " AND controller = 'rtz-1'");
            assertEquals(1, lobject.size());
            // The row reads back as the wrapper, and the event is taken from its field.
            EventTrolley read = ((EventTrolleyPersistance) lobject.get(0)).event;
            assertEquals(event.deactivation, read.deactivation);
            assertEquals(4, read.detectorNumber);
            assertEquals(35, read.approachingTime);
        } finally {
            // Closed in finally so the connection is released even when an assertion fails.
            persistence.close();
        }
    }
}
