package com.atlassian.activeobjects.external;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.RawEntity;
import net.java.ao.schema.Default;
import net.java.ao.schema.Ignore;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

/**
 * Stand-in of the host: what the ActiveObjects stand-in reads from an entity interface: its table, its columns
 * (from the accessors and mutators and their annotations) and which method reads or writes which column.
 * <p>
 * Naming: the table is the host's prefix plus {@code @Table}'s value, else the interface's simple name in
 * upper case with underscores between words. A column is the value of {@code @Accessor}/{@code @Mutator},
 * else the accessor's name without get/is/set in upper case with underscores between words
 * ({@code getPageId} gives {@code PAGE_ID}). {@code getID()} reads the primary key {@code ID}.
 */
final class AoEntityType {

    /** The primary key column of every entity. */
    static final String ID = "ID";

    /** Length of a string column without {@code @StringLength}. */
    private static final int DEFAULT_STRING_LENGTH = 255;

    /** The kinds of SQL column the stand-in makes. */
    enum Kind { STRING, TEXT, INTEGER, BIGINT, BOOLEAN, TIMESTAMP, DOUBLE, REAL, ENUM }

    /** One column of an entity's table. */
    static final class Column {
        final String name;
        final Class<?> javaType;
        final Kind kind;
        final int length;
        boolean notNull;
        boolean indexed;
        boolean unique;
        String defaultValue;

        Column(String name, Class<?> javaType, int length) {
            this.name = name;
            this.javaType = javaType;
            this.kind = kindOf(name, javaType, length);
            this.length = length;
        }

        /** The column's SQL type and constraints, as in CREATE TABLE. */
        String sqlType() {
            switch (kind) {
                case STRING:
                case ENUM:
                    return "VARCHAR(" + length + ")";
                case TEXT:
                    return "CLOB";
                case INTEGER:
                    return "INTEGER";
                case BIGINT:
                    return "BIGINT";
                case BOOLEAN:
                    return "BOOLEAN";
                case TIMESTAMP:
                    return "TIMESTAMP";
                case DOUBLE:
                    return "DOUBLE PRECISION";
                default:
                    return "REAL";
            }
        }

        /** The SQL literal of {@code @Default}'s value for this column. */
        String defaultLiteral() {
            switch (kind) {
                case INTEGER:
                case BIGINT:
                case DOUBLE:
                case REAL:
                    return new java.math.BigDecimal(defaultValue.trim()).toPlainString();
                case BOOLEAN:
                    return Boolean.parseBoolean(defaultValue.trim()) ? "TRUE" : "FALSE";
                default:
                    return "'" + defaultValue.replace("'", "''") + "'";
            }
        }
    }

    final Class<? extends RawEntity<?>> type;
    final String table;
    /** Columns by name, in the order of the interface's methods; the ID is not among them. */
    final Map<String, Column> columns;
    final Map<Method, Column> getters;
    final Map<Method, Column> setters;

    @SuppressWarnings({"unchecked", "rawtypes"})
    AoEntityType(Class<?> type, String tablePrefix) {
        if (!type.isInterface() || !Entity.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("Not an ActiveObjects entity interface extending net.java.ao.Entity: "
                    + type.getName());
        }
        this.type = (Class) type;
        Table tableAnnotation = type.getAnnotation(Table.class);
        this.table = tablePrefix + (tableAnnotation != null ? tableAnnotation.value() : upperUnderscore(
                type.getSimpleName()));

        Map<String, Column> columns = new LinkedHashMap<>();
        Map<Method, Column> getters = new HashMap<>();
        Map<Method, Column> setters = new HashMap<>();
        List<Method> methods = new ArrayList<>();
        for (Method method : type.getMethods()) {
            Class<?> declaring = method.getDeclaringClass();
            if (declaring == RawEntity.class || declaring == Entity.class || method.isDefault()
                    || Modifier.isStatic(method.getModifiers()) || method.isAnnotationPresent(Ignore.class)) {
                continue;
            }
            methods.add(method);
        }
        // Accessors first, so that a column takes its Java type from its accessor.
        methods.sort((a, b) -> Boolean.compare(!isGetter(a), !isGetter(b)));
        for (Method method : methods) {
            boolean getter = isGetter(method);
            boolean setter = !getter && isSetter(method);
            if (!getter && !setter) {
                continue;
            }
            String name = columnName(method, getter);
            Column column = columns.get(name);
            if (column == null) {
                Class<?> javaType = getter ? method.getReturnType() : method.getParameterTypes()[0];
                StringLength length = method.getAnnotation(StringLength.class);
                column = new Column(name, javaType, length != null ? length.value() : DEFAULT_STRING_LENGTH);
                columns.put(name, column);
            }
            column.notNull |= method.isAnnotationPresent(NotNull.class);
            column.indexed |= method.isAnnotationPresent(Indexed.class);
            column.unique |= method.isAnnotationPresent(Unique.class);
            Default defaultValue = method.getAnnotation(Default.class);
            if (defaultValue != null) {
                column.defaultValue = defaultValue.value();
            }
            (getter ? getters : setters).put(method, column);
        }
        this.columns = Collections.unmodifiableMap(columns);
        this.getters = getters;
        this.setters = setters;
    }

    /** The column of a parameter name (a column name, in any case), or an IllegalArgumentException. */
    Column column(String name) {
        Column column = columns.get(name.toUpperCase(Locale.ROOT));
        if (column == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no column " + name);
        }
        return column;
    }

    private static boolean isGetter(Method method) {
        String name = method.getName();
        return method.getParameterCount() == 0 && method.getReturnType() != void.class
                && (method.isAnnotationPresent(Accessor.class) || (name.startsWith("get") && name.length() > 3)
                        || (name.startsWith("is") && name.length() > 2));
    }

    private static boolean isSetter(Method method) {
        String name = method.getName();
        return method.getParameterCount() == 1 && method.getReturnType() == void.class
                && (method.isAnnotationPresent(Mutator.class) || (name.startsWith("set") && name.length() > 3));
    }

    private static String columnName(Method method, boolean getter) {
        if (getter && method.isAnnotationPresent(Accessor.class)) {
            return method.getAnnotation(Accessor.class).value().toUpperCase(Locale.ROOT);
        }
        if (!getter && method.isAnnotationPresent(Mutator.class)) {
            return method.getAnnotation(Mutator.class).value().toUpperCase(Locale.ROOT);
        }
        String name = method.getName();
        return upperUnderscore(name.substring(name.startsWith("is") ? 2 : 3));
    }

    /** "pageId" and "PageId" give "PAGE_ID", "URLPath" gives "URL_PATH". */
    static String upperUnderscore(String name) {
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("([A-Z])([A-Z][a-z])", "$1_$2")
                .toUpperCase(Locale.ROOT);
    }

    private static Kind kindOf(String name, Class<?> javaType, int length) {
        if (javaType == String.class) {
            if (length == StringLength.UNLIMITED) {
                return Kind.TEXT;
            }
            if (length < 1) {
                throw new IllegalArgumentException("Bad @StringLength " + length + " of column " + name);
            }
            return Kind.STRING;
        }
        if (javaType == int.class || javaType == Integer.class || javaType == short.class
                || javaType == Short.class || javaType == byte.class || javaType == Byte.class) {
            return Kind.INTEGER;
        }
        if (javaType == long.class || javaType == Long.class) {
            return Kind.BIGINT;
        }
        if (javaType == boolean.class || javaType == Boolean.class) {
            return Kind.BOOLEAN;
        }
        if (Date.class.isAssignableFrom(javaType)) {
            return Kind.TIMESTAMP;
        }
        if (javaType == double.class || javaType == Double.class) {
            return Kind.DOUBLE;
        }
        if (javaType == float.class || javaType == Float.class) {
            return Kind.REAL;
        }
        if (javaType.isEnum()) {
            return Kind.ENUM;
        }
        throw new IllegalArgumentException("Column " + name + " has a type the stand-in does not store: "
                + javaType.getName());
    }

    /** A value as the database stores it: enums by name, dates as timestamps, entities by their ID. */
    static Object toDatabase(Object value) {
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Entity) {
            return ((Entity) value).getID();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    /** A stored value as an accessor of that Java type returns it (zero or false for a primitive and null). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object toJava(Object value, Class<?> target) {
        if (value == null) {
            if (!target.isPrimitive()) {
                return null;
            }
            if (target == boolean.class) {
                return false;
            }
            value = 0;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (target == int.class || target == Integer.class) {
                return number.intValue();
            }
            if (target == long.class || target == Long.class) {
                return number.longValue();
            }
            if (target == short.class || target == Short.class) {
                return number.shortValue();
            }
            if (target == byte.class || target == Byte.class) {
                return number.byteValue();
            }
            if (target == double.class || target == Double.class) {
                return number.doubleValue();
            }
            if (target == float.class || target == Float.class) {
                return number.floatValue();
            }
        }
        if (value instanceof Timestamp && target == Date.class) {
            return new Date(((Timestamp) value).getTime());
        }
        if (value instanceof String && target.isEnum()) {
            return Enum.valueOf((Class) target, (String) value);
        }
        return value;
    }
}
