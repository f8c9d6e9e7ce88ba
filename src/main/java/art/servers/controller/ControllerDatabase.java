/*
 * Holds database persistences in a timeless group and a historical group, and runs as a thread
 * that watches them. Each constructor turns every parameter entry whose area is Timeless or
 * Historical into a PersistenceDatabase, adds it to its group and a combined list, applies the
 * PL/SQL scripts once and starts the thread. The thread checks each connection and reapplies
 * changed scripts about every five seconds, closing everything when it stops. The timeless_ and
 * historical_ methods forward to their group: reads answer from the first persistence that
 * succeeds, writes go to each in turn.
 */
package art.servers.controller;

import art.library.persistence.Persistence;
import art.library.persistence.PersistenceDatabase;
import art.library.persistence.PersistenceDatabaseParameters;
import art.library.utils.licence.Licence;
import art.library.utils.resources.Resources;
import art.servers.Shared;
import art.servers.configuration.Configuration;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

public class ControllerDatabase extends Controller {
    /**
     * Timeless-area persistences in parameter order; the timeless_ methods use only this list.
     */
    private List<Persistence> lpersistenceTimeless = new ArrayList<>();
    /**
     * Historical-area persistences in parameter order, used by the historical_ methods.
     */
    private List<Persistence> lpersistenceHistorical = new ArrayList<>();
    /**
     * Union of both area lists, walked by run and reloadPLSQL for polling, script loading and
     * closing.
     */
    private List<Persistence> lpersistence = new ArrayList<>();
    /**
     * Source label passed to traces; only the first constructor assigns it.
     */
    private String name = null;

    public ControllerDatabase(Configuration configuration) throws Exception {
        name = Shared.getMessage("Controller database");
        setName(name);

        // Area matching ignores case; entries with any other area create no persistence, and a
        // null area throws here and aborts construction.
        for (PersistenceDatabaseParameters persistenceDatabaseParameters : configuration.database) {
            if (persistenceDatabaseParameters.area.equalsIgnoreCase("Timeless")) {
                PersistenceDatabase persistenceTimeless = new PersistenceDatabase(persistenceDatabaseParameters);
                lpersistenceTimeless.add(persistenceTimeless);
                lpersistence.add(persistenceTimeless);
            } else if (persistenceDatabaseParameters.area.equalsIgnoreCase("Historical")) {
                PersistenceDatabase persistenceHistorical = new PersistenceDatabase(persistenceDatabaseParameters);
                lpersistenceHistorical.add(persistenceHistorical);
                lpersistence.add(persistenceHistorical);
            }
        }
        // Scripts are applied synchronously before the thread starts, so they have been tried by
        // the time the constructor returns.
        reloadPLSQL();
        start();
    }

    public ControllerDatabase(List<PersistenceDatabaseParameters> lparameters) throws Exception {
        // The thread name is built from the class name and the thread's current name; the name
        // field is not set here.
        setName(getClass().getName() + " : " + getName());

        for (PersistenceDatabaseParameters persistenceDatabaseParameters : lparameters) {
            if (persistenceDatabaseParameters.area.equalsIgnoreCase("Timeless")) {
                PersistenceDatabase persistenceTimeless = new PersistenceDatabase(persistenceDatabaseParameters);
                lpersistenceTimeless.add(persistenceTimeless);
                lpersistence.add(persistenceTimeless);
            } else if (persistenceDatabaseParameters.area.equalsIgnoreCase("Historical")) {
                PersistenceDatabase persistenceHistorical = new PersistenceDatabase(persistenceDatabaseParameters);
                lpersistenceHistorical.add(persistenceHistorical);
                lpersistence.add(persistenceHistorical);
            }
        }
        reloadPLSQL();
        start();
    }

    /**
     * Returns the live list itself, so a caller that changes it changes which persistences the
     * timeless_ methods reach.
     */
    public List<Persistence> getTimelessPersistance() {
        return lpersistenceTimeless;
    }

    public List<Persistence> getHistoricalPersistance() {
        return lpersistenceHistorical;
    }

    @Override
    public void run() {
        long lastTimestamp = System.currentTimeMillis();

        for (Persistence persistence : lpersistence) {
            Shared.traceInformation(name, "Disconnecting", persistence.getName());
        }

        // Repeats until the thread is interrupted or the inherited exit flag is set; each pass
        // polls every persistence and then reloads scripts.
        while (!isInterrupted() && !exit) {
            lastTimestamp = System.currentTimeMillis();
            for (Persistence persistence : lpersistence) {
                status(persistence);
            }

            // Keeps passes about five seconds apart: if polling took 1200 ms the thread sleeps
            // 3800 ms; if it took 6000 ms, timetowait is negative and the next pass starts at
            // once.
            long timetowait = 5000 - (System.currentTimeMillis() - lastTimestamp);
            if (timetowait > 0) {
                try {
                    sleep(timetowait);
                } catch (Exception e) {
                }
            }
            try {
                // reloadPLSQL traces its own failures per path, so anything that still escapes is
                // dropped to keep the loop alive.
                reloadPLSQL();
            } catch (Exception exception) {
            }
        }

        // Reached only after the loop ends, closing every persistence from both areas.
        for (Persistence persistence : lpersistence) {
            persistence.close();
            Shared.traceInformation(name, "Finishing");
        }
    }

    /**
     * Runs each PL/SQL path under the decrypted super user. A path that is not a file on disk is
     * read as an embedded resource and runs only while lastTimestampPlsqlUpdate holds no run of
     * it, so once per path. A file on disk runs again whenever its modification time is newer than
     * its last run.
     */
    private void reloadPLSQL() {
        for (Persistence persistence : lpersistence) {
            PersistenceDatabaseParameters persistenceDatabaseParameters = persistence.parameters;
            if (persistenceDatabaseParameters.PLSQL != null) {
                for (String path : persistenceDatabaseParameters.PLSQL) {
                    Connection connection = null;
                    PreparedStatement statement = null;
                    try {
                        // Credentials are decrypted for each path; a decrypt failure lands in the
                        // outer catch and skips that path without a trace.
                        String superUser = Licence.decrypt(persistenceDatabaseParameters.superUser);
                        String superPassword = Licence.decrypt(persistenceDatabaseParameters.superPassword);
                        File file = new File(path);
                        if (file.exists() == false) {
                            try {
                                // Embedded resource: executed only once
                                String plsql = new String(Resources.getResourceBytes(path));
                                if (!persistenceDatabaseParameters.lastTimestampPlsqlUpdate.containsKey(path)) {
                                    connection = DriverManager.getConnection(persistenceDatabaseParameters.connectionString, superUser, superPassword);
                                    connection.setAutoCommit(true);
                                    statement = connection.prepareStatement(plsql);
                                    statement.executeUpdate();
                                    // The stored clock time only marks the resource as done;
                                    // nothing compares it later.
                                    persistenceDatabaseParameters.lastTimestampPlsqlUpdate.put(path, System.currentTimeMillis());
                                }
                            } catch (Exception f) {
                                Shared.traceError(name, "Reloading PL/SQL", path, f);
                            }
                        } else {
                            try {
                                // A path with no entry compares against 0, so an existing file
                                // runs on the first pass. The file's own modification time is
                                // stored, not the clock: if it ran at 1000 and the file is saved
                                // again at 2000, the next pass sees 2000 > 1000 and runs it again.
                                if (file.lastModified() > persistenceDatabaseParameters.lastTimestampPlsqlUpdate.getOrDefault(path, 0L)) {
                                    String plsql = new String(Files.readAllBytes(file.toPath()));
                                    connection = DriverManager.getConnection(persistenceDatabaseParameters.connectionString, superUser, superPassword);
                                    connection.setAutoCommit(true);
                                    statement = connection.prepareStatement(plsql);
                                    statement.executeUpdate();
                                    persistenceDatabaseParameters.lastTimestampPlsqlUpdate.put(path, file.lastModified());
                                }
                            } catch (Exception f) {
                                Shared.traceError(name, "Reloading PL/SQL", path, f);
                            }
                        }
                    } catch (Exception e) {
                    }
                    // Each path gets its own connection, closed here; when nothing ran, statement
                    // and connection are still null and the catches absorb the resulting
                    // exception.
                    try {
                        statement.close();
                    } catch (Exception e) {
                    }
                    try {
                        connection.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    private void status(Persistence persistence) {
        try {
            // Only a thrown exception is reported; the boolean result is not used.
            persistence.isConnected();
        } catch (Exception exception) {
            Shared.traceError(name, "Connecting", persistence.getName(), exception);
        }
    }

// TIMELESS

    public boolean timeless_existObject(Object object) throws Exception {
        // Tries the timeless persistences in order and returns the first answer; a failure moves
        // on to the next one, and if all fail the last exception is thrown.
        Exception exception = null;

        for (Persistence persistence : lpersistenceTimeless) {
            try {
                return persistence.existObject(object);
            } catch (Exception e) {
                exception = e;
            }
        }
        throw exception;
    }

    public boolean timeless_existObject(String className, String where) throws Exception {
        Exception exception = null;

        for (Persistence persistence : lpersistenceTimeless) {
            try {
                return persistence.existObject(className, where);
            } catch (Exception e) {
                exception = e;
            }
        }
        throw exception;
    }

    /**
     * Unlike the reads, every persistence receives the object even after one fails; only the last
     * exception is thrown, after all have been tried.
     */
    public void timeless_addObject(Object object) throws Exception {
        Exception exception = null;

        for (Persistence persistence : lpersistenceTimeless) {
            try {
                persistence.addObject(object);
            } catch (Exception e) {
                exception = e;
            }
        }

        if (exception != null) {
            throw exception;
        }
    }

    /**
     * No per-persistence catch here, so the first exception stops the loop and later persistences
     * stay unchanged.
     */
    public void timeless_updateObject(Object object) throws Exception {
        for (Persistence persistence : lpersistenceTimeless) {
            persistence.updateObject(object);
        }
    }

    public void timeless_updateOrAddObject(Object object) throws Exception {
        for (Persistence persistence : lpersistenceTimeless) {
            persistence.updateOrAddObject(object);
        }
    }

    public List<Object> timeless_getObject(String className) throws Exception {
        Exception exception = null;

        for (Persistence persistence : lpersistenceTimeless) {
            try {
                return persistence.getObject(className);
            } catch (Exception e) {
                exception = e;
            }
        }
        throw exception;
    }

    public List<Object> timeless_getObject(String className, String where) throws Exception {
        Exception exception = null;

        for (Persistence persistence : lpersistenceTimeless) {
            try {
                return persistence.getObject(className, where);
            } catch (Exception e) {
                // Each failing persistence prints its stack trace before the next one is tried.
                e.printStackTrace();
                exception = e;
            }
        }
        throw exception;
    }

    public void timeless_deleteObject(Object object) throws Exception {
        for (Persistence persistence : lpersistenceTimeless) {
            persistence.deleteObject(object);
        }
    }

    public void timeless_deleteObject(String className, String where) throws Exception {
        for (Persistence persistence : lpersistenceTimeless) {
            persistence.deleteObject(className, where);
        }
    }

    public void timeless_update(String sql) throws Exception {
        for (Persistence persistence : lpersistenceTimeless) {
            persistence.update(sql);
        }
    }

    /**
     * Forwards to each persistence's asynchronous add in order; an exception thrown by a call
     * stops the remaining ones.
     */
    public void timeless_addObject_asynchronous(Object object) throws Exception {
        for (Persistence persistence : lpersistenceTimeless) {
            persistence.addObject_asynchronous(object);
        }
    }

    public void timeless_updateObject_asynchronous(Object object) throws Exception {
        for (Persistence persistence : lpersistenceTimeless) {
            persistence.updateObject_asynchronous(object);
        }
    }

    public void timeless_updateOrAddObject_asynchronous(Object object) throws Exception {
        for (Persistence persistence : lpersistenceTimeless) {
            persistence.updateOrAddObject_asynchronous(object);
        }
    }

    public void timeless_update_asynchronous(String sql) throws Exception {
        for (Persistence persistence : lpersistenceTimeless) {
            persistence.update_asynchronous(sql);
        }
    }

// HISTORICAL

    public boolean historical_existObject(Object object) throws Exception {
        // Same first-success rule as the timeless reads, applied to the historical group.
        Exception exception = null;

        for (Persistence persistence : lpersistenceHistorical) {
            try {
                return persistence.existObject(object);
            } catch (Exception e) {
                exception = e;
            }
        }
        throw exception;
    }

    public boolean historical_existObject(String className, String where) throws Exception {
        Exception exception = null;

        for (Persistence persistence : lpersistenceHistorical) {
            try {
                return persistence.existObject(className, where);
            } catch (Exception e) {
                exception = e;
            }
        }

        throw exception;
    }

    /**
     * Adds to every historical persistence, then rethrows the last failure if any occurred.
     */
    public void historical_addObject(Object object) throws Exception {
        Exception exception = null;

        for (Persistence persistence : lpersistenceHistorical) {
            try {
                persistence.addObject(object);
            } catch (Exception e) {
                exception = e;
            }
        }

        if (exception != null) {
            throw exception;
        }
    }

    public void historical_updateObject(Object object) throws Exception {
        for (Persistence persistence : lpersistenceHistorical) {
            persistence.updateObject(object);
        }
    }

    /**
     * addOrUpdateObject and updateOrAddObject are separate Persistence calls; this method forwards
     * the former and the next one the latter.
     */
    public void historical_addOrUpdateObject(Object object) throws Exception {
        for (Persistence persistence : lpersistenceHistorical) {
            persistence.addOrUpdateObject(object);
        }
    }
    
    public void historical_updateOrAddObject(Object object) throws Exception {
        for (Persistence persistence : lpersistenceHistorical) {
            persistence.updateOrAddObject(object);
        }
    }

    public List<Object> historical_getObject(String className) throws Exception {
        Exception exception = null;

        for (Persistence persistence : lpersistenceHistorical) {
            try {
                return persistence.getObject(className);
            } catch (Exception e) {
                exception = e;
            }
        }

        throw exception;
    }

    public List<Object> historical_getObject(String className, String where) throws Exception {
        // Delegates with top set to 0.
        return historical_getObject(className, where, 0);
    }

    /**
     * Returns the result of the first historical persistence that answers getObject with the class
     * name and where clause, falling back in list order.
     */
    public List<Object> historical_getObject(String className, String where, int top) throws Exception {
        Exception exception = null;

        for (Persistence persistence : lpersistenceHistorical) {
            try {
                return persistence.getObject(className, where);
            } catch (Exception e) {
                exception = e;
            }
        }

        throw exception;
    }

    public List<Object> historical_getObject_Summary(String className, String where) throws Exception {
        return historical_getObject_Summary(className, where, 0);
    }

    /**
     * Same fallback as historical_getObject, but each persistence is asked for getObjectSummary.
     */
    public List<Object> historical_getObject_Summary(String className, String where, int top) throws Exception {
        Exception exception = null;

        for (Persistence persistence : lpersistenceHistorical) {
            try {
                return persistence.getObjectSummary(className, where);
            } catch (Exception e) {
                exception = e;
            }
        }
        
        throw exception;
    }
    /**
     * Deletes from each historical persistence in order; the first exception stops the loop.
     */
    public void historical_deleteObject(Object object) throws Exception {
        for (Persistence persistence : lpersistenceHistorical) {
            persistence.deleteObject(object);
        }
    }

    public void historical_deleteObject(String className, String where) throws Exception {
        for (Persistence persistence : lpersistenceHistorical) {
            persistence.deleteObject(className, where);
        }
    }

    /**
     * Runs the SQL text on each historical persistence in order, stopping at the first exception.
     */
    public void historical_update(String sql) throws Exception {
        for (Persistence persistence : lpersistenceHistorical) {
            persistence.update(sql);
        }
    }

    public void historical_addObject_asynchronous(Object object) throws Exception {
        for (Persistence persistence : lpersistenceHistorical) {
            persistence.addObject_asynchronous(object);
        }
    }

    public void historical_updateObject_asynchronous(Object object) throws Exception {
        for (Persistence persistence : lpersistenceHistorical) {
            persistence.updateObject_asynchronous(object);
        }
    }

    public void historical_addOrUpdateObject_asynchronous(Object object) throws Exception {
        for (Persistence persistence : lpersistenceHistorical) {
            persistence.addOrUpdateObject_asynchronous(object);
        }
    }
    
    public void historical_updateOrAddObject_asynchronous(Object object) throws Exception {
        for (Persistence persistence : lpersistenceHistorical) {
            persistence.updateOrAddObject_asynchronous(object);
        }
    }

    public void historical_update_asynchronous(String sql) throws Exception {
        for (Persistence persistence : lpersistenceHistorical) {
            persistence.update_asynchronous(sql);
        }
    }
}
