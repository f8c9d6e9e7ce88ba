/*
 * Writes an object back to its table as one UPDATE that sets the JSON column and each non-primary
 * Column field, matching the row on the primary Column fields. update insists that exactly one row
 * changes. When PostgreSQL reports that no partition fits the row, in its English or Spanish
 * message, update creates a monthly range partition and retries once. It covers the month of the
 * object's partition timestamp and takes the parent table name from the first SQL postgresql
 * command. updateJSON builds and binds the statement, and update closes it in finally.
 */
package art.library.persistence.database.function;

import art.library.interop.serialization.Serialization;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.postgresql.util.PGobject;
import org.postgresql.util.PSQLException;

public class TableUpdate extends TableOperations{

    public static void update(Connection connection, Object object) throws Exception {

        Class clazz = object.getClass();

        if (!existAnnotation(clazz, "Table"))
            throw new Exception("Not serializable object");

        String json = (String) getAnnotation(clazz, "Table", "json");

        // break jsonUpdate leaves this block and skips the return, so those paths end at the "Not
        // implemented yet" throw.
        jsonUpdate:
        if (json.length() > 0) {

            PreparedStatement statement = null;

            try {

                statement = updateJSON(connection, object);

                int rows = executeUpdate(statement);

                // Both zero matched rows and several matched rows raise this exception.
                if (rows != 1)
                    throw new Exception("No rows updated");

            } catch (PSQLException e) {

                // no partition matches the row: create the monthly partition and retry

                if (e.getMessage().toUpperCase().indexOf("NO PARTITION OF RELATION") > -1 ||
                        e.getMessage().toUpperCase().indexOf("NO SE ENCONTRÓ UNA PARTICIÓN") > -1) {

                    // crear partition

                    try {

                        // get partitions field
                        List<Field> partitionFields = getFields(object.getClass(), "Column", "partition", true);

                        // Requires a field whose Column annotation has partition set to true; only
                        // the first one found is used.
                        if (partitionFields.size() <= 0)
                            break jsonUpdate;

                        Field partitionField = partitionFields.get(0);

                        // sql
                        String[] commands = (String[]) getAnnotation(object.getClass(), "SQL", "postgresql");

                        String createTable = commands[0];

                        // The parent name is the text between that phrase and the first "(". For
                        // example, "CREATE TABLE IF NOT EXISTS events (id bigint)" gives "events".
                        int createStart = createTable.toUpperCase().indexOf("CREATE TABLE IF NOT EXISTS");
                        int parenStart = createTable.toUpperCase().indexOf("(");

                        String tableName = createTable.substring(createStart + "CREATE TABLE IF NOT EXISTS".length(), parenStart).trim();

                        // get column value

                        long timestamp = partitionField.getLong(object);

                        if (timestamp <= 0)
                            break jsonUpdate;

                        // The timestamp is truncated to midnight on the first day of its month in
                        // the JVM default time zone. So a time anywhere in month 03 gives suffix
                        // yyyy_03 and a range from that month's start up to, not including, the
                        // next month's start.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(timestamp);
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);

                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM");
                        String partitionTableName = tableName + "_" + formatter.format(calendar.getTimeInMillis());

                        long startDate = calendar.getTimeInMillis();
                        // Calendar rolls the year over, so December partitions end at January 1 of
                        // the next year.
                        calendar.add(Calendar.MONTH, 1);
                        long endDate = calendar.getTimeInMillis();

                        String query = "CREATE TABLE IF NOT EXISTS " + partitionTableName + " PARTITION OF " + tableName +
                                " FOR VALUES FROM (" + startDate + ") TO (" + endDate + ")";

                        // When the Table log attribute is false, the partition is created
                        // UNLOGGED.
                        if(! (boolean) getAnnotation(clazz, "Table", "log"))
                            query = "CREATE UNLOGGED TABLE IF NOT EXISTS " + partitionTableName + " PARTITION OF " + tableName +
                                    " FOR VALUES FROM (" + startDate + ") TO (" + endDate + ")";

                        executeUpdate(connection, query);

                        // execute update
                        statement = updateJSON(connection, object);

                        // The retry happens once; a second failure propagates through the catch
                        // below.
                        int rows = executeUpdate(statement);

                        if (rows != 1)
                            throw new Exception("No rows updated");

                    } catch (Exception exception) {

                        // Prints the stack trace, then rethrows so the caller still sees the
                        // failure.
                        exception.printStackTrace();

                        throw exception;

                    }

                } else
                    throw e;

            }

            finally {

                // Any exception from close is swallowed, including the NullPointerException when
                // updateJSON failed before returning a statement.
                try {
                    statement.close();
                } catch (Exception e){}

            }

            return;

        }
             // TODO - implement normal persistence where each field is a column

        throw new Exception("Not implemented yet");

    }

    /**
     * Parameter 1 is the JSON column, then the non-primary columns, then the primary columns. For
     * example, non-primary status and primary id and site give "UPDATE t SET data = ?, status = ?
     * WHERE id = ? AND site = ?", bound at 1, 2, 3 and 4.
     */
    private static PreparedStatement updateJSON(Connection connection, Object object) throws Exception {

        Class clazz = object.getClass();
        String name = (String) getAnnotation(clazz, "Table", "name");
        String json = (String) getAnnotation(clazz, "Table", "json");

        List<Field> nonPrimaryFields = getFields(clazz, "Column", "primary", false);
        List<Field> primaryFields = getFields(clazz, "Column", "primary", true);

        // prepare Statement

        String command = "UPDATE " + name + " SET " + json + " = ?";

        for (int i = 0; i < nonPrimaryFields.size(); i++) {

            String fieldName = (String) getAnnotation(nonPrimaryFields.get(i), "Column", "name");
            command += ", " + fieldName + " = ?";

        }

        command += " WHERE ";

        for (int i = 0; i < primaryFields.size(); i++) {

            String fieldName = (String) getAnnotation(primaryFields.get(i), "Column", "name");

            if (i > 0)
                command += " AND";

            command += " " + fieldName + " = ?";

        }

        PreparedStatement statement = connection.prepareStatement(command);

        // add json object

        PGobject jsonObject = new PGobject();
        // The jsonb type makes the driver send the serialized text as a jsonb value rather than
        // plain text.
        jsonObject.setType("jsonb");
        jsonObject.setValue(Serialization.toString(object));
        statement.setObject(1, jsonObject);

        // add other columns

        for (int i = 0; i < nonPrimaryFields.size(); i++)
            addColumn(object, nonPrimaryFields.get(i), statement, i + 2);

        // add primary columns

        for (int i = 0; i < primaryFields.size(); i++)
            addColumn(object, primaryFields.get(i), statement, i + 2 + nonPrimaryFields.size());

        return statement;

    }

}
