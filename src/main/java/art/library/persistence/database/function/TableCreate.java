/*
 * Builds and runs the DDL for a class from its annotations. A class-level SQL annotation takes
 * precedence: its postgresql commands run one by one, and any that fail are ignored. Otherwise a
 * CREATE TABLE statement is built from the Table annotation and the public Column-annotated
 * fields. The per-field index commands run next, then the commands in the Index annotation. Every
 * fragment of the built statement ends in a comma, which create(Class, boolean) trims before
 * closing the parenthesis.
 */
package art.library.persistence.database.function;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TableCreate extends TableOperations {

	/**
	 * Delegates with the object's runtime class, so the annotations are read from the concrete
	 * type.
	 */
	public static void create(Connection connection, Object serializable) throws Exception {
		create(connection, serializable.getClass());
	}

	public static void create(Connection connection, Class serializable) throws Exception {

		// When the SQL annotation is present, the Table annotation is not consulted at all.
		if (existAnnotation(serializable, "SQL")) {

			String[] commands = (String[]) getAnnotation(serializable, "SQL", "postgresql");
			for (String command : commands) {
				// Each command is tried on its own and failures are swallowed, so one failing
				// command does not stop the rest.
				try {
					System.out.println("Create: " + command);
					executeUpdate(connection, command);
				} catch (Exception ex) {
					// Do nothing
				}
			} // for (String command : commands) {

		} else {

			if (!existAnnotation(serializable, "Table")) {
				throw new Exception("Not serializable object");
			}

			// A non-empty json attribute adds a JSONB column named by that attribute.
			String json = (String) getAnnotation(serializable, "Table", "json");
			executeUpdate(connection, create(serializable, json.length() > 0));

			// Add index
			List<String> createindex = indexes(serializable);
			// Index commands run only after the table exists, because they refer to it.
			for (String command : createindex) {
				executeUpdate(connection, command);
			}

			// The try also covers a class with no Index annotation, since getAnnotation throws in
			// that case; a failing command ends the loop and skips the remaining ones silently.
			try {
				String indexes = (String) getAnnotation(serializable, "Index", "command");
				// The character class splits on '{', '|' and '}', so "{cmd1}{cmd2}" yields cmd1
				// and cmd2 plus empty pieces, which the trim check skips.
				for (String index : indexes.split("[\\{||\\}]")) {
					if (index.trim().length() > 0) {
						executeUpdate(connection, index.trim());
					}
				}
			} catch (java.lang.Exception ex) {
				// Do nothing
			}

		} // if (existAnnotation(serializable, "SQL")) {

	} // create

	/**
	 * Concatenates the header, the columns, the optional JSON column and the primary key, then
	 * appends the partition clause.
	 */
	private static String create(Class clase, boolean json) throws Exception {

		String result = new String();

		result += getName(clase);

		result += getColumns(clase);

		// JSON information
		if (json) {
			result += "\n\t" + getAnnotation(clase, "Table", "json") + " JSONB,";
		}

		result += getPrimaryKey(clase);

		// Drops the last fragment's trailing comma and closes the list, e.g. "\n\tPRIMARY KEY
		// (id)," becomes "\n\tPRIMARY KEY (id)\n)"; the partition attribute is then appended after
		// a space.
		result = result.substring(0, result.length() - 1) + "\n)";

		// Partition information
		result += " " + (String) getAnnotation(clase, "Table", "partition");

		return result;

	} // private static String create(Class clase, boolean json) throws Exception {

	/**
	 * Fields without a Column annotation make getAnnotation throw; the catch skips them, and empty
	 * index values are ignored.
	 */
	private static List<String> indexes(Class clase) throws Exception {

		List<String> result = new ArrayList<String>();

		Field[] fields = clase.getFields();
		for (Field field : fields) {
			try {
				String index = (String) getAnnotation(field, "Column", "index");
				if ((index != null) && (index.length() > 0)) {
					result.add(index);
				}
			} catch (java.lang.Exception ex) {
				// Do nothing
			}
		}

		return result;
	}

	private static String getName(Class clase) throws Exception {

		// A false log attribute produces an UNLOGGED table.
		if ((boolean) getAnnotation(clase, "Table", "log")) {
			return "CREATE TABLE IF NOT EXISTS " + (String) getAnnotation(clase, "Table", "name") + "\n(";
		} else {
			return "CREATE UNLOGGED TABLE IF NOT EXISTS " + (String) getAnnotation(clase, "Table", "name") + "\n(";
		}
	}

	private static String getPrimaryKey(Class clase) throws Exception {

		String result = new String();

		// Key columns follow the order that Class.getFields returns, which reflection does not
		// guarantee.
		List<Field> lfield = getFields(clase, "Column", "primary", true);
		// With no primary fields, the empty string adds no PRIMARY KEY clause.
		if (lfield.size() == 0) {
			return result;
		}

		for (Field field : lfield) {
			result += (String) getAnnotation(field, "Column", "name") + ",";
		} // for

		// Key columns id and ts give "\n\tPRIMARY KEY (id,ts),".
		return "\n\t" + "PRIMARY KEY (" + result.substring(0, result.length() - 1) + ")" + ",";

	} // private static String getPrimaryKey(Class clase) throws Exception {

	private static String getColumns(Class clase) throws Exception {

		String result = new String();

		List<Field> lfield = getFields(clase, "Column");
		for (Field field : lfield) {

			result += getColumn(field);

		} // for (Field field : lfield) {

		return result;

	} // private static String getColumns(Class clase) throws Exception {

	private static String getColumn(Field field) throws Exception {

		String name = (String) getAnnotation(field, "Column", "name");
		boolean notnull = (boolean) getAnnotation(field, "Column", "notnull");

		String result = new String();
		result = name;

		Class classType = field.getType();

		// Only primitives, String, Date, Number subtypes and Boolean pass; any other field type
		// throws.
		if (classType.isPrimitive() || classType.isAssignableFrom(String.class)
				|| classType.isAssignableFrom(Date.class) || Number.class.isAssignableFrom(classType)
				|| classType.isAssignableFrom(Boolean.class)) {
			result += getColumnPrimitive(field);
		} else {
			throw new Exception("Not implemented yet " + classType.getName());
		}

		// NOT NULL
		if (notnull) {
			result += " NOT NULL";
		}

		// A notnull int field named count yields "\n\tcount INTEGER NOT NULL,".
		return "\n\t" + result + ",";
	} // private static String getColumn(Field field) throws Exception {

	private static String getColumnPrimitive(Field field) throws Exception {

		Class classType = field.getType();

		// Both byte and short map to SMALLINT; a Number subtype with no branch below still reaches
		// the final throw.
		if (classType.isAssignableFrom(Boolean.class) || classType.isAssignableFrom(boolean.class)) {
			return " BOOLEAN";
		} else if (classType.isAssignableFrom(Byte.class) || classType.isAssignableFrom(byte.class)) {
			return " SMALLINT";
		} else if (classType.isAssignableFrom(Short.class) || classType.isAssignableFrom(short.class)) {
			return " SMALLINT";
		} else if (classType.isAssignableFrom(Integer.class) || classType.isAssignableFrom(int.class)) {
			return " INTEGER";
		} else if (classType.isAssignableFrom(Long.class) || classType.isAssignableFrom(long.class)) {
			return " BIGINT";
		} else if (classType.isAssignableFrom(Float.class) || classType.isAssignableFrom(float.class)) {
			return " FLOAT";
		} else if (classType.isAssignableFrom(Double.class) || classType.isAssignableFrom(double.class)) {
			return " DOUBLE PRECISION";
		} else if (classType.isAssignableFrom(String.class)) {
			int length = (int) getAnnotation(field, "Column", "length");
			// Length 32 gives " VARCHAR(32)"; length 0 or less gives unbounded TEXT.
			if (length > 0) {
				return " " + "VARCHAR" + "(" + length + ")";
			} else {
				return " " + "TEXT";
			}
		} else if (classType.isAssignableFrom(Date.class)) {
			// The column keeps microsecond precision; addColumnPrimitive binds these fields as
			// java.sql.Timestamp.
			return " " + "TIMESTAMP(6)";
		} else {
			throw new Exception("Not implemented yet " + classType.getName());
		}
	}

}
