/*
 * Reads database rows into Java objects by reflection, in three ways. select(connection,
 * className, where) accepts only classes with a Table annotation whose json attribute is
 * non-empty, and hands them to selectJSON, which reads that one column per row and deserializes it
 * into the class. selectSummary builds a SELECT from the names in the Column annotations on the
 * declared fields and copies each result column into its field by position and Java type. The
 * select(connection, sql, clazz) overload runs caller-supplied SQL and matches each result column
 * to the declared field of the same name, converting by the column's SQL type. Each query method
 * closes its statement and result set in a finally block.
 */
package art.library.persistence.database.function;

import art.library.interop.serialization.Serialization;
import art.library.persistence.annotations.Column;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.postgresql.util.PSQLException;

public class TableSelect extends TableOperations{

    /**
     * A class whose Table json attribute is empty passes the annotation check but reaches the
     * final throw, so only JSON-stored classes can be read here.
     */
    public static List<Object> select(Connection connection, String className, String where) throws Exception {

        Class clazz = Class.forName(className);

        if (!existAnnotation(clazz, "Table"))
            throw new Exception("Not serializable object");

        String json = (String) getAnnotation(clazz, "Table", "json");

        if (json.length() > 0)
            return selectJSON(connection, clazz, where);

        // TODO - implement normal persistence where each field is a column

        throw new Exception("Not implemented yet");

    }

    /**
     * Does not check for a Table annotation. The SELECT list and the reading loop both use the
     * order of the fields list, so result column i + 1 always goes to field i.
     */
    public static List<Object> selectSummary(Connection connection, String className, String where) throws Exception {

        List<Object> resultList = new ArrayList();

        Class clazz = Class.forName(className);

        PreparedStatement statement = null;
        ResultSet resultSet = null;
        String name = (String) getAnnotation(clazz, "Table", "name");

        List<Field> fields = getFieldsWithAnnotationsColumn(clazz);
        // A comma follows every name except the last, so Column names id, label and ts give "id,
        // label, ts".
        String columns = "";

        for (int i = 0; i < fields.size(); i++) {

            Column column = fields.get(i).getDeclaredAnnotation(Column.class);
            columns += column.name();

            if (i < fields.size() - 1)
                columns += ", ";

        }

        try {

            // An empty where drops the WHERE clause and returns every row; any other text is
            // placed verbatim after WHERE.
            String command = "SELECT " + columns + " FROM " + name + " WHERE " + where;

            if (where.length() == 0)
                command  = "SELECT " + columns + " FROM " + name;

            statement = connection.prepareStatement(command);
            resultSet = statement.executeQuery();

            while (resultSet.next()){

                // Each row gets a new instance from the no-argument constructor, so the class must
                // declare one.
                Object object = clazz.getDeclaredConstructor().newInstance();

                for (int i = 0; i < fields.size(); i++){

                    Class classType = fields.get(i).getType();
                    // The chain picks the first listed type assignable to the field's type. Date
                    // fields receive the Timestamp subclass. For types not listed, value stays
                    // null, and setting null on a primitive field throws IllegalArgumentException.
                    // The getInt and similar getters return 0 or false for SQL NULL, so wrapper
                    // fields such as Integer get 0, not null.
                    Object value = null;

                    // FIXME add enum support

                    if (classType.isAssignableFrom(String.class))
                        value = resultSet.getString(i + 1);
                    else if (classType.isAssignableFrom(int.class))
                        value = resultSet.getInt(i + 1);
                    else if (classType.isAssignableFrom(long.class))
                        value = resultSet.getLong(i + 1);
                    else if (classType.isAssignableFrom(double.class))
                        value = resultSet.getDouble(i + 1);
                    else if (classType.isAssignableFrom(float.class))
                        value = resultSet.getFloat(i + 1);
                    else if (classType.isAssignableFrom(byte.class))
                        value = resultSet.getByte(i + 1);
                    else if (classType.isAssignableFrom(short.class))
                        value = resultSet.getShort(i + 1);
                    else if (classType.isAssignableFrom(boolean.class))
                        value = resultSet.getBoolean(i + 1);
                    else if (classType.isAssignableFrom(Integer.class))
                        value = resultSet.getInt(i + 1);
                    else if (classType.isAssignableFrom(Long.class))
                        value = resultSet.getLong(i + 1);
                    else if (classType.isAssignableFrom(Double.class))
                        value = resultSet.getDouble(i + 1);
                    else if (classType.isAssignableFrom(Float.class))
                        value = resultSet.getFloat(i + 1);
                    else if (classType.isAssignableFrom(Date.class))
                        value = resultSet.getTimestamp(i + 1);
                    else if (classType.isAssignableFrom(Boolean.class))
                        value = resultSet.getBoolean(i + 1);
                    else if (classType.isAssignableFrom(Byte.class))
                        value = resultSet.getByte(i + 1);
                    else if (classType.isAssignableFrom(Short.class))
                        value = resultSet.getShort(i + 1);

                    // Lets private fields be written.
                    fields.get(i).setAccessible(true);
                    fields.get(i).set(object, value);

                }

                resultList.add(object);

            }

        } catch (PSQLException e) {

            throw e;

        } finally {

            close(statement, resultSet);

        }

        return resultList;

    }

    /**
     * Reads only column 1 of each row, the JSON column named by the Table annotation, and turns
     * each value into an instance of clazz.
     */
    private static List<Object> selectJSON(Connection connection, Class clazz, String where) throws  Exception {

        List<Object> resultList = new ArrayList<>();

        PreparedStatement statement = null;
        ResultSet resultSet = null;
        String name = (String) getAnnotation(clazz, "Table", "name");
        String json = (String) getAnnotation(clazz, "Table", "json");

        try {

            String command = "SELECT " + json + " FROM " + name + " WHERE " + where;

            if (where.length() == 0)
                command  = "SELECT " + json + " FROM " + name;

            statement = connection.prepareStatement(command);
            resultSet = statement.executeQuery();

            while (resultSet.next()){
                String value = resultSet.getString(1);
                resultList.add(Serialization.deserialize(clazz, value));
            }

        } catch (PSQLException e) {

            throw e;

        } finally {

            close(statement, resultSet);

        }

        return resultList;

    }

    /**
     * Result column names must equal declared field names exactly; any column without a same-named
     * field in clazz throws NoSuchFieldException. The class needs a public no-argument constructor
     * because getConstructor finds only public ones.
     */
    @SuppressWarnings("unchecked")
    public static List<Object> select(Connection connection, String sql, Class clazz) throws Exception {

        java.sql.PreparedStatement statement = null;
        java.sql.ResultSet resultSet = null;

        List<Object> objects = new ArrayList<>();

        try {

            statement = connection.prepareStatement(sql);
            resultSet = statement.executeQuery();

            ResultSetMetaData meta = resultSet.getMetaData();
            int columns = meta.getColumnCount();

            while (resultSet.next()){

                Constructor<?> ctor = clazz.getConstructor();
                Object object = ctor.newInstance();

                for (int i = 1; i <= columns; i ++){

                    String columnName = meta.getColumnName(i);
                    java.lang.reflect.Field field = clazz.getDeclaredField(columnName);
                    field.setAccessible(true);

                    // CHAR is read as a single byte, so such fields must be byte or Byte. NUMERIC,
                    // DECIMAL and DOUBLE all become double. DATE and TIMESTAMP both arrive as a
                    // Timestamp. OTHER is read as text. Columns of any other type are skipped, so
                    // the field keeps the value the constructor gave it.
                    switch(meta.getColumnType(i))
                    {
                        case java.sql.Types.BIGINT:
                            field.set(object, resultSet.getLong(i));
                            break;
                        case java.sql.Types.CHAR:
                            field.set(object, resultSet.getByte(i));
                            break;
                        case java.sql.Types.INTEGER:
                            field.set(object, resultSet.getInt(i));
                            break;
                        case java.sql.Types.SMALLINT:
                            field.set(object, resultSet.getShort(i));
                            break;
                        case java.sql.Types.NUMERIC:
                        case java.sql.Types.DECIMAL:
                        case java.sql.Types.DOUBLE:
                            field.set(object, resultSet.getDouble(i));
                            break;
                        case java.sql.Types.REAL:
                            field.set(object, resultSet.getFloat(i));
                            break;
                        case java.sql.Types.VARCHAR:
                            field.set(object, resultSet.getString(i));
                            break;
                        case java.sql.Types.BOOLEAN:
                            field.set(object, resultSet.getBoolean(i));
                            break;
                        case java.sql.Types.DATE:
                            field.set(object, resultSet.getTimestamp(i));
                            break;
                        case java.sql.Types.TIMESTAMP:
                            field.set(object, resultSet.getTimestamp(i));
                            break;
                        case java.sql.Types.OTHER:
                            field.set(object, resultSet.getString(i));
                            break;
                        default:
                            break;
                    }

                }

                objects.add(object);

            }

        } finally {
            close(statement, resultSet);
        }

        return objects;

    }

    /**
     * Only fields declared on clazz itself are seen, not inherited ones. They come in
     * getDeclaredFields order, which the JVM does not guarantee, so the column order of
     * selectSummary follows it.
     */
    private static List<Field> getFieldsWithAnnotationsColumn(Class clazz) throws Exception {

        List<Field> result = new ArrayList<>();

        for (Field field : clazz.getDeclaredFields()){

            Column column = field.getDeclaredAnnotation(Column.class);

            if (column != null)
                result.add(field);

        }

        return result;

    }

}
