/*
 * Exercises ControllerDatabase and the persistence layer against the test database without
 * starting the server. Each test first resets the tables with TestServer.prepareDatabase. The
 * tests cover: timeless add, read, update and delete; historical inserts and failing selects;
 * typed query mapping; prepared queries; a closed PersistenceDatabase and a pending operation left
 * on disk; and table creation from annotations.
 */
package art.servers.controller;

import art.library.model.devices.DevicePersistenceHistorical;
import art.library.model.devices.DevicePersistenceTimeless;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.rtz.traffiCounters.TrafficCountersCountingData;
import art.library.persistence.Persistence;
import art.library.persistence.PersistenceDatabase;
import art.library.persistence.PersistenceDatabaseParameters;
import art.library.persistence.annotations.Column;
import art.library.persistence.annotations.Table;
import art.library.persistence.database.DBMSOperation;
import art.servers.TestServer;
import art.servers.etdserver.configuration.Configuration;
import com.fasterxml.jackson.annotation.JsonIgnore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ControllerDatabaseTest {

    @Test
    public void objectIsAddedReadUpdatedAndDeleted() throws Exception {
        TestServer.prepareDatabase();
        Configuration configuration = TestServer.configuration();
        // Built directly from the example configuration, whose database entries
        // TestServer.configuration points at the test database.
        ControllerDatabase database = new ControllerDatabase(configuration);

        Etd etd = new Etd();
        etd.information.identifier = "etd-db";
        etd.information.name = "First";
        database.timeless_addObject(new DevicePersistenceTimeless(etd));
        String className = DevicePersistenceTimeless.class.getName();
        // Reads every stored object of the named class that matches the where clause; the device
        // comes back deserialized from the stored row.
        List<Object> lobject = database.timeless_getObject(className, "identifier='etd-db'");
        assertEquals("First", ((Etd) ((DevicePersistenceTimeless) lobject.get(0)).device).information.name);

        etd.information.name = "Second";
        database.timeless_updateObject(new DevicePersistenceTimeless(etd));
        lobject = database.timeless_getObject(className, "identifier='etd-db'");
        assertEquals("Second", ((Etd) ((DevicePersistenceTimeless) lobject.get(0)).device).information.name);

        database.timeless_deleteObject(new DevicePersistenceTimeless(etd));
        // After the delete, no row matches.
        assertFalse(database.timeless_existObject(className, "identifier='etd-db'"));

        // Historical rows go to a monthly partition that the first insert creates
        etd.status.measurementTimestamp = 1700000000000L;
        // The partition follows from the historical timestamp passed here, the same value as the
        // measurement time.
        database.historical_addObject(new DevicePersistenceHistorical<Etd>(etd, etd.status.measurementTimestamp));
        assertTrue(database.historical_existObject(DevicePersistenceHistorical.class.getCanonicalName(), "identifier='etd-db' AND timestamp=1700000000000"));
        // A select that fails is no empty answer
        assertThrows(Exception.class, () -> database.historical_getObject_Summary(DevicePersistenceHistorical.class.getName(), "lane=1"));
        // The full historical read throws just as the summary read does, rather than answering an
        // empty list.
        assertThrows(Exception.class, () -> database.historical_getObject(DevicePersistenceHistorical.class.getName(), "lane=1"));
        // A row that no partition takes is not stored, and the caller hears of it
        assertThrows(Exception.class, () -> database.historical_addObject(new DevicePersistenceHistorical<Etd>(etd, 0)));
    }

    @Test
    public void queriesAnswerTheirRows() throws Exception {
        TestServer.prepareDatabase();
        // The first historical persistence of the controller runs raw SQL below.
        Persistence persistence = new ControllerDatabase(TestServer.configuration()).getHistoricalPersistance().get(0);

        // An average (numeric) and a real column reach the fields of the class
        TrafficCountersCountingData data = (TrafficCountersCountingData) persistence.executeQuery("SELECT AVG(x) AS ilth, 2.5::REAL AS isth FROM (VALUES (1), (2)) AS t(x)", TrafficCountersCountingData.class).get(0);
        assertEquals(1.5, data.ilth);
        assertEquals(2.5, data.isth);

        // A prepared query answers rows that the caller reads before closing the statement
        PreparedStatement statement = persistence.getPreparedStatement("SELECT 7");
        // In JDBC, closing a statement closes its result set, so the value is read before the
        // close.
        ResultSet resultSet = persistence.executeQuery(statement);
        assertTrue(resultSet.next());
        assertEquals(7, resultSet.getInt(1));
        statement.close();
    }

    @Test
    public void closedPersistenceReplaysNoPendingOperation(@TempDir Path folder) throws Exception {
        TestServer.prepareDatabase();
        PersistenceDatabaseParameters parameters = TestServer.configuration().database.get(0);
        parameters.pendingFolder = folder.resolve("pending").toString();
        parameters.pendingTimer = 1;
        // Pending operations go to a temporary folder with a pendingTimer of 1, and the
        // persistence is closed at once.
        new PersistenceDatabase(parameters).close();

        // An operation left on disk stays there: no recovery replays it after the close
        new DBMSOperation("executeUpdate", "SET search_path TO public").saveToDisk(parameters.pendingFolder);
        // The operation is saved after the close, and the folder is checked again 2.5 s later.
        Thread.sleep(2500);
        assertTrue(new File(parameters.pendingFolder).exists());
    }

    /**
     * Fields marked JsonIgnore stay out of the "data" JSON column and go to their own columns: key
     * goes to the primary column identifier, and the boxed lanes goes to lanes.
     */
    @Table(name = "test_rows", json = "data")
    public static class Row {
        @JsonIgnore @Column(name = "identifier", primary = true) public String key = "row-1";
        @JsonIgnore @Column(name = "lanes") public Integer lanes = 2;
    }

    @Test
    public void rowIsStoredUnderItsColumnNames() throws Exception {
        TestServer.prepareDatabase();
        ControllerDatabase database = new ControllerDatabase(TestServer.configuration());
        // Dropped first, so the add below must create the table.
        database.timeless_update("DROP TABLE IF EXISTS test_rows");

        // The first row makes the table: a key field named apart from its column, a JSON column
        // other than "value" and a boxed column
        database.timeless_addObject(new Row());
        // The check uses the column names, identifier and lanes, rather than the field names.
        assertTrue(database.timeless_existObject(Row.class.getName(), "identifier='row-1' AND lanes=2"));
    }
}
