/*
 * Test harness shared by the server tests. configuration and start prepare the test PostgreSQL
 * database, choose a free port and launch the server; request sends operations to that port; etd
 * reads the live model; and historicalRows and periodCounting query the database directly. start
 * must run first, because it sets the static port that request uses.
 */
package art.servers;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.DevicePersistenceTimeless;
import art.library.model.devices.etd.Etd;
import art.library.persistence.PersistenceDatabaseParameters;
import art.servers.etdserver.configuration.Configuration;
import art.servers.etdserver.controller.ADR5K.ADR5K_Utils;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.function.BooleanSupplier;

/**
 * Starts the ETD server in this JVM as a user starts it: the example configuration, pointed at the
 * test database and a free listener port, is written to the working folder, the given devices are
 * stored in the timeless table, and EtdServer.main runs. Each test class runs in its own JVM.
 */
public class TestServer {
    /**
     * Database name comes from the test.database system property and defaults to etdserver_test.
     */
    public static final String DATABASE = System.getProperty("test.database", "etdserver_test");
    /**
     * Example files are found relative to the basedir property, which defaults to two folders up.
     */
    public static final String EXAMPLES = System.getProperty("basedir", "../..") + "/examples/";
    /**
     * Set by start and read by request, it is 0 until a server is started.
     */
    public static int port;

    /**
     * The example configuration, its database the test database.
     */
    public static Configuration configuration() throws Exception {
        Configuration configuration = Serialization.deserialize(Configuration.class, new File(EXAMPLES + "art.servers.etdserver.json"));
        for (PersistenceDatabaseParameters parameters : configuration.database) {
            // Every database entry is pointed at the local test database on port 5432, whatever
            // the example names.
            parameters.connectionString = "jdbc:postgresql://127.0.0.1:5432/" + DATABASE;
        }
        return configuration;
    }

    public static void start(Configuration configuration, Device... devices) throws Exception {
        // The database is filled before the server runs, so the stored devices are there when it
        // starts.
        prepareDatabase(devices);
        port = freePort();
        configuration.listener.port = port;
        // Written to the working folder under the fixed file name that the server looks for,
        // replacing any earlier copy.
        Serialization.serialize(configuration, new File("art.servers.etdserver.json"));
        EtdServer.main(new String[0]);
    }

    public static void start(Device... devices) throws Exception {
        start(configuration(), devices);
    }

    public static Connection connection() throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DATABASE, "postgres", "");
    }

    public static void prepareDatabase(Device... devices) throws Exception {
        // The test database may not exist yet, so its presence is checked from the postgres
        // database, and it is created when pg_database has no row for it.
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT 1 FROM pg_database WHERE datname='" + DATABASE + "'")) {
            if (!resultSet.next()) statement.execute("CREATE DATABASE " + DATABASE);
        }
        try (Connection connection = connection(); Statement statement = connection.createStatement()) {
            // The schema script from the classpath resource /etdserver.sql runs as a single
            // statement.
            statement.execute(new String(TestServer.class.getResourceAsStream("/etdserver.sql").readAllBytes()));
            // Device tables are dropped so devices.sql remakes them empty, and the traffic tables
            // are truncated, so every test starts with no stored data.
            statement.execute("DROP TABLE IF EXISTS devices, devices_timeless CASCADE");
            statement.execute("TRUNCATE data_traffic_periods, data_traffic_periods_originals, data_traffic_raw, data_traffic_base_year, reconstructions");
            // The example devices are loaded when the test names none
            for (String sql : Files.readString(Path.of(EXAMPLES + "devices.sql")).split(";\n")) {
                // Statements are split at ";\n". Each CREATE TABLE runs, but the example INSERTs
                // run only when no devices are given, so passed devices replace the examples.
                if (sql.contains("CREATE TABLE") || (devices.length == 0 && sql.contains("INSERT"))) statement.execute(sql);
            }
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO devices_timeless (identifier, type, value) VALUES (?,?,?::jsonb)")) {
                for (Device device : devices) {
                    insert.setString(1, device.getIdentifier());
                    insert.setString(2, device.getClass().getName());
                    // The type column holds the device's class name, and the value column holds
                    // the serialized persistence wrapper cast to jsonb.
                    insert.setString(3, Serialization.toString(new DevicePersistenceTimeless(device)));
                    insert.executeUpdate();
                }
            }
        }
    }

    public static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket closes on return so the server can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * A request to the server's listener as a client sends it; parameters as name, value pairs.
     */
    public static InteropResponse request(String operation, Object body, String... parameters) throws Exception {
        InteropParameters interopParameters = parameters(operation, parameters);
        if (body != null) interopParameters.setBodyMessage(Serialization.toString(body));
        // Sent as a "get" call to the local listener on the port chosen by start, with a 30000
        // timeout.
        return (InteropResponse) Serialization.invoke("get", interopParameters, "127.0.0.1", port, 30000);
    }

    public static InteropParameters parameters(String operation, String... parameters) {
        InteropParameters interopParameters = new InteropParameters();
        interopParameters.addParameter("operation", operation);
        // Parameters are read in pairs, so "identifier", "etd-skp3" adds identifier=etd-skp3; an
        // odd count throws ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < parameters.length; i += 2) interopParameters.addParameter(parameters[i], parameters[i + 1]);
        return interopParameters;
    }

    /**
     * The device of examples/devices.sql.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Device> T example(String identifier) throws Exception {
        for (String sql : Files.readString(Path.of(EXAMPLES + "devices.sql")).split(";\n")) {
            int index = sql.indexOf("('" + identifier + "'");
            if (index >= 0) {
                // The JSON runs from the first "'{" after the identifier to the first "}'" after
                // it, with the quotes left out. When no statement holds "('identifier'", the
                // method returns null.
                String json = sql.substring(sql.indexOf("'{", index) + 1, sql.indexOf("}'", index) + 1);
                return (T) Serialization.deserialize(DevicePersistenceTimeless.class, json).device;
            }
        }
        return null;
    }

    /**
     * The model's own device.
     */
    public static Etd etd(String identifier) {
        for (Device device : Shared.model.getDevices()) {
            // Identifiers match without regard to case; a matching device that is not an Etd
            // throws ClassCastException.
            if (device.getIdentifier().equalsIgnoreCase(identifier)) return (Etd) device;
        }
        return null;
    }

    /**
     * Number of historical rows written for the device.
     */
    public static int historicalRows(String identifier) {
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM devices WHERE identifier=?")) {
            statement.setString(1, identifier);
            try (ResultSet resultSet = statement.executeQuery()) {
                resultSet.next();
                return resultSet.getInt(1);
            }
        } catch (Exception e) {
            // Any failure, including a missing table or database, counts as 0 rows, so waitFor
            // just keeps polling.
            return 0;
        }
    }

    /**
     * Vehicles counted in the stored period of the device's lane, -1 without that period.
     */
    public static int periodCounting(String etd, long timestamp, int lane) throws Exception {
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement("SELECT counting FROM data_traffic_periods WHERE etd=? AND datetime=? AND lane=?")) {
            statement.setString(1, etd);
            // The timestamp is converted with ADR5K_Utils.toUTC so that it matches the stored
            // datetime values.
            statement.setTimestamp(2, new Timestamp(ADR5K_Utils.toUTC(timestamp)));
            statement.setInt(3, lane);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getInt(1) : -1;
            }
        }
    }

    public static void waitFor(String what, int seconds, BooleanSupplier condition) throws Exception {
        // The condition is checked every 200 ms until the deadline, so 20 s gives about 100
        // checks; with 0 s the loop never runs and the error is thrown at once.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(200);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }
}
