/*
 * Inserts an object as a row, with one column per public Column-annotated field. When the Table
 * json attribute is non-empty, an extra JSONB column holds the whole object serialized. If
 * PostgreSQL rejects the row because no partition covers it, a monthly range partition is created
 * from the first field marked Column partition=true, and the insert is retried once. The parent
 * table name for that partition comes from the first command of the class's SQL annotation.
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

public class TableInsert extends TableOperations {

	public static void insert(Connection connection, Object serializable) throws java.lang.Exception {

		String json = "";
		Class clase = serializable.getClass();
		if (!existAnnotation(clase, "Table")) {
			throw new Exception("Not serializable object");
		}

		json = (String) getAnnotation(clase, "Table", "json");

		PreparedStatement statement = null;
		try {
			// The private insert builds the statement and binds it; executeUpdate runs it and
			// closes it.
			statement = insert(connection, serializable, json.length() > 0);

			executeUpdate(statement);
		} catch (PSQLException ex) {

			// The message test is case-insensitive and accepts either of the two wordings of the
			// missing-partition error.
			if ((ex.getMessage().toUpperCase()
					.indexOf("NO PARTITION OF RELATION") > -1)
					|| (ex.getMessage().toUpperCase().indexOf("NO SE ENCONTR\u00d3 UNA PARTICI\u00d3N") > -1)) {

				// Create the missing monthly partition and retry
				try {

					// Only the first partition field is used, in the order that getFields returns.
					List<Field> lfieldPartition = getFields(serializable.getClass(), "Column", "partition", true);
					if (lfieldPartition.size() > 0) {

						Field fieldPartition = lfieldPartition.get(0);

						String[] commands = (String[]) getAnnotation(serializable.getClass(), "SQL", "postgresql");

						// The parent name is the text between "CREATE TABLE IF NOT EXISTS" and the
						// first "(", so "CREATE TABLE IF NOT EXISTS events (id ..." gives
						// "events".
						String createtable = commands[0];

						int index1 = createtable.toUpperCase().indexOf("CREATE TABLE IF NOT EXISTS");
						int index2 = createtable.toUpperCase().indexOf("(");

						String tablename = createtable.substring(index1 + "CREATE TABLE IF NOT EXISTS".length(), index2)
								.trim();

						// The field must be readable as a long and is treated as epoch
						// milliseconds.
						long timestamp = fieldPartition.getLong(serializable);

						// A timestamp of zero or less cannot choose a month, so the original error
						// is rethrown.
						if (timestamp > 0) {
							// The value is truncated to the first day of its month at midnight, in
							// the default time zone.
							Calendar calendar1 = Calendar.getInstance();
							calendar1.setTimeInMillis(timestamp);
							calendar1.set(Calendar.DAY_OF_MONTH, 1);

							calendar1.set(Calendar.HOUR_OF_DAY, 0);
							calendar1.set(Calendar.MINUTE, 0);
							calendar1.set(Calendar.SECOND, 0);
							calendar1.set(Calendar.MILLISECOND, 0);

							SimpleDateFormat formato1 = new SimpleDateFormat("yyyy_MM");

							// A row in month MM of year yyyy gets the partition name
							// events_yyyy_MM.
							String partitiontablename = tablename + "_"
									+ formato1.format(calendar1.getTimeInMillis());

							// The bounds span exactly one calendar month in milliseconds, with an
							// exclusive upper bound, so adjacent months do not overlap.
							long startdate = calendar1.getTimeInMillis();
							calendar1.add(Calendar.MONTH, 1);
							long enddate = calendar1.getTimeInMillis();

							String query1 = "CREATE TABLE IF NOT EXISTS " + partitiontablename + " PARTITION OF " + tablename + " FOR VALUES FROM ("
									+ startdate + ") TO (" + enddate + ")";

							// When the class is not logged, the partition is created UNLOGGED to
							// match the table DDL.
							if (!(boolean)getAnnotation(clase, "Table", "log")) {
								query1 = "CREATE UNLOGGED TABLE IF NOT EXISTS " + partitiontablename + " PARTITION OF " + tablename + " FOR VALUES FROM ("
										+ startdate + ") TO (" + enddate + ")";
							}

							executeUpdate(connection, query1);

							// The statement is rebuilt because executeUpdate already closed the
							// first one; if the retry fails, the error propagates.
							statement = insert(connection, serializable, json.length() > 0);

							executeUpdate(statement);
						} else {
							throw ex;
						}
					} else {
						throw ex;
					}

				} catch (Exception ex2) {
					// Any failure while handling the partition, including the rethrown original
					// error, is printed and then propagated.
					ex2.printStackTrace();
					throw ex2;
				}
			} else {
				throw ex;
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			// statement is null if building it threw; the resulting exception is swallowed here.
			try {
				statement.close();
			} catch (Exception ex) {

			}
		}
	} // insert

	/**
	 * Column names and placeholders follow one field order, so binding position i + 1 matches
	 * column i.
	 */
	private static PreparedStatement insert(Connection connection, Object serializable, boolean json)
			throws java.lang.Exception {

		Class clase = serializable.getClass();

		String name = (String) getAnnotation(clase, "Table", "name");

		List<Field> lfield = getFields(clase, "Column");

		String command = new String();
		command += "INSERT INTO " + name + " (";
		for (int i = 0; i < lfield.size(); i++) {
			command += (String) getAnnotation(lfield.get(i), "Column", "name");
			if (i < lfield.size() - 1) {
				command += ",";
			}
		}

		// new char[n] is n NUL characters, each replaced by "?,"; 3 fields plus JSON give
		// "?,?,?,?,".
		if (json) {
			command += "," + getAnnotation(clase, "Table", "json") + ") VALUES (";
			// One placeholder per value
			command += new String(new char[lfield.size() + 1]).replace("\0", "?,");
		} else {
			command += ") VALUES (";
			// One placeholder per value
			command += new String(new char[lfield.size()]).replace("\0", "?,");
		}

		// The trailing comma is removed and the list closed, e.g. "VALUES (?,?,?,?)".
		command = command.substring(0, command.length() - 1) + ")";

		PreparedStatement statement = connection.prepareStatement(command);

		try {
			for (int i = 0; i < lfield.size(); i++) {
				addColumn(serializable, lfield.get(i), statement, (i + 1));
			}

			// Serialize the object.
			if (json) {
				// The PGobject of type jsonb makes the driver send the text as jsonb rather than
				// varchar; it is bound after the last field.
				PGobject jsonObject = new PGobject();
				jsonObject.setType("jsonb");
				jsonObject.setValue(Serialization.toString(serializable));

				statement.setObject((lfield.size() + 1), jsonObject);
			}
		} catch (Exception ex) {
			// A binding failure closes the statement before rethrowing, so no open statement leaks
			// to the caller.
			close(statement);
			throw ex;
		}

		return statement;

	}

}
