/*
 * Stand-in for Amazon Athena, an AWS service that can't be had here. This JDBC driver for jdbc:athena:
 * URLs keeps the data in an embedded H2 database in the folder named by the URL's StubPath setting
 * (jdbc:athena://StubPath=target/athena/source). The H2 database is named awsdatacatalog, so that its
 * catalog is Athena's default catalog whichever folder holds it. It does itself only what Athena does and H2 doesn't:
 * it reports the product name Athena, folds unquoted names to lower case, runs Athena's Hive
 * CREATE TABLE DDL and keeps its text, and answers SHOW CREATE TABLE and SHOW TBLPROPERTIES. All other
 * SQL goes to H2 as it is. It is compiled with the tests and is not part of the extension's jar.
 */
package com.amazon.athena.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AthenaDriver implements Driver {
    private static final Pattern STUB_PATH = Pattern.compile("StubPath=([^;]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CREATE_TABLE = Pattern.compile("\\s*CREATE\\s+(EXTERNAL\\s+)?TABLE\\s.*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern SHOW = Pattern.compile(
            "\\s*SHOW\\s+(CREATE\\s+TABLE|TBLPROPERTIES)\\s+(.+?)\\s*(\\(\\s*'comment'\\s*\\))?\\s*;?\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    static {
        try {
            DriverManager.registerDriver(new AthenaDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Matcher path = STUB_PATH.matcher(url);
        if (!path.find()) {
            throw new SQLException("The Athena stand-in needs StubPath=<folder> in " + url);
        }
        Connection h2 = DriverManager.getConnection("jdbc:h2:file:" + Path.of(path.group(1), "awsdatacatalog").toAbsolutePath()
                + ";DATABASE_TO_LOWER=TRUE");
        try (Statement statement = h2.createStatement()) {
            statement.execute("CREATE SCHEMA IF NOT EXISTS athena_stub");
            statement.execute("CREATE TABLE IF NOT EXISTS athena_stub.ddl(schema_name VARCHAR, table_name VARCHAR,"
                    + " line_no INT, line VARCHAR)");
        }
        Connection[] connection = new Connection[1];
        DatabaseMetaData metaData = proxy(DatabaseMetaData.class, (self, method, args) -> switch (method.getName()) {
            case "getDatabaseProductName" -> "Athena";
            case "getURL" -> url;
            case "getConnection" -> connection[0];
            default -> method.invoke(h2.getMetaData(), args);
        });
        connection[0] = proxy(Connection.class, (self, method, args) -> switch (method.getName()) {
            case "getMetaData" -> metaData;
            case "createStatement" -> statement(h2, (Statement) method.invoke(h2, args), null);
            case "prepareStatement" -> athenaOnly((String) args[0])
                    ? statement(h2, h2.createStatement(), (String) args[0]) : method.invoke(h2, args);
            default -> method.invoke(h2, args);
        });
        return connection[0];
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:athena:");
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger(AthenaDriver.class.getName());
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(AthenaDriver.class.getClassLoader(), new Class<?>[]{type},
                (self, method, args) -> {
                    try {
                        return handler.invoke(self, method, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
    }

    private static boolean athenaOnly(String sql) {
        return CREATE_TABLE.matcher(sql).matches() || SHOW.matcher(sql).matches();
    }

    /**
     * A statement whose execute calls run Athena-only SQL here and pass the rest to H2; prepared is
     * the SQL of a prepared statement.
     */
    private static Statement statement(Connection h2, Statement target, String prepared) {
        return proxy(PreparedStatement.class, (self, method, args) -> {
            String sql = !method.getName().startsWith("execute") ? null
                    : args == null ? prepared : args[0] instanceof String text ? text : null;
            if (sql == null || !athenaOnly(sql)) {
                return method.invoke(target, args);
            }
            ResultSet result = CREATE_TABLE.matcher(sql).matches() ? createTable(h2, target, sql) : show(h2, sql);
            return switch (method.getName()) {
                case "execute" -> result != null;
                case "executeQuery" -> result;
                case "executeLargeUpdate" -> 0L;
                default -> 0;
            };
        });
    }

    /**
     * SHOW CREATE TABLE answers the kept DDL text, one row a line; SHOW TBLPROPERTIES name('comment')
     * answers the table's comment.
     */
    private static ResultSet show(Connection h2, String sql) throws SQLException {
        Matcher show = SHOW.matcher(sql);
        show.matches();
        List<String> name = name(h2, new Hive(show.group(2)));
        PreparedStatement query = h2.prepareStatement(show.group(1).toUpperCase(Locale.ROOT).startsWith("CREATE")
                ? "SELECT line AS createtab_stmt FROM athena_stub.ddl WHERE schema_name = ? AND table_name = ?"
                        + " ORDER BY line_no"
                : "SELECT remarks AS prpt_value FROM information_schema.tables WHERE table_schema = ?"
                        + " AND table_name = ? AND remarks <> ''");
        query.setString(1, name.get(0));
        query.setString(2, name.get(1));
        query.closeOnCompletion();
        return query.executeQuery();
    }

    /**
     * CREATE [EXTERNAL] TABLE [IF NOT EXISTS] name (columns) [COMMENT '...'] [PARTITIONED BY (columns)]
     * [...]: creates the H2 table with the columns and partition columns, and the comments as remarks.
     * The storage clauses after them are kept in the text only.
     */
    private static ResultSet createTable(Connection h2, Statement target, String sql) throws SQLException {
        Hive ddl = new Hive(sql);
        ddl.word("CREATE");
        ddl.word("EXTERNAL");
        ddl.word("TABLE");
        boolean ifNotExists = ddl.word("IF") && ddl.word("NOT") && ddl.word("EXISTS");
        List<String> name = name(h2, ddl);
        if (ifNotExists && h2.getMetaData().getTables(null, name.get(0), name.get(1), null).next()) {
            return null;
        }
        List<String[]> columns = new ArrayList<>();
        columns(ddl, columns);
        String comment = ddl.word("COMMENT") ? ddl.literal() : null;
        if (ddl.word("PARTITIONED") && ddl.word("BY")) {
            columns(ddl, columns);
        }
        String table = quote(name.get(0)) + "." + quote(name.get(1));
        StringBuilder create = new StringBuilder("CREATE TABLE " + table + " (");
        for (String[] column : columns) {
            create.append(create.charAt(create.length() - 1) == '(' ? "" : ", ")
                    .append(quote(column[0])).append(' ').append(h2Type(column[1]));
        }
        target.execute(create.append(")").toString());
        execute(h2, "COMMENT ON TABLE " + table + " IS ?", comment);
        for (String[] column : columns) {
            execute(h2, "COMMENT ON COLUMN " + table + "." + quote(column[0]) + " IS ?", column[2]);
        }
        execute(h2, "DELETE FROM athena_stub.ddl WHERE schema_name = ? AND table_name = ?", name.get(0), name.get(1));
        String[] lines = sql.strip().split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            execute(h2, "INSERT INTO athena_stub.ddl VALUES (?, ?, ?, ?)", name.get(0), name.get(1), i, lines[i]);
        }
        return null;
    }

    // Reads "(name type [COMMENT '...'], ...)" into {name, type, comment} entries
    private static void columns(Hive ddl, List<String[]> columns) throws SQLException {
        ddl.expect('(');
        do {
            String column = ddl.name();
            String type = ddl.type();
            columns.add(new String[]{column, type, ddl.word("COMMENT") ? ddl.literal() : null});
        } while (ddl.next(','));
        ddl.expect(')');
    }

    // A Hive type that H2 lacks gets an H2 type that holds it
    private static String h2Type(String hive) {
        String type = hive.toLowerCase(Locale.ROOT).replaceAll("\\s", "");
        if (type.startsWith("array<")) {
            return h2Type(type.substring(6, type.length() - 1)) + " ARRAY";
        }
        if (type.startsWith("map<") || type.startsWith("struct<")) {
            return "JSON";
        }
        return switch (type) {
            case "string" -> "VARCHAR";
            case "binary" -> "VARBINARY";
            case "float" -> "REAL";
            default -> type;
        };
    }

    private static void execute(Connection h2, String sql, Object... values) throws SQLException {
        if (values[0] == null) {
            return;
        }
        try (PreparedStatement statement = h2.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.execute();
        }
    }

    // [schema.]table, with the connection's schema when none is written
    private static List<String> name(Connection h2, Hive text) throws SQLException {
        List<String> name = new ArrayList<>(List.of(text.name()));
        while (text.next('.')) {
            name.add(text.name());
        }
        if (name.size() == 1) {
            name.add(0, h2.getSchema());
        }
        return name.subList(name.size() - 2, name.size());
    }

    private static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    /**
     * Reads Hive DDL text: names bare, backquoted or double-quoted, folded to lower case as Athena
     * folds them; string literals with backslash escapes.
     */
    private static final class Hive {
        private final String text;
        private int at;

        Hive(String text) {
            this.text = text;
        }

        private char peek() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
            return at < text.length() ? text.charAt(at) : 0;
        }

        boolean next(char c) {
            if (peek() != c) {
                return false;
            }
            at++;
            return true;
        }

        void expect(char c) throws SQLException {
            if (!next(c)) {
                throw new SQLException("Expected " + c + " at offset " + at + " of " + text);
            }
        }

        boolean word(String word) {
            peek();
            if (!text.regionMatches(true, at, word, 0, word.length()) || (at + word.length() < text.length()
                    && Character.isLetterOrDigit(text.charAt(at + word.length())))) {
                return false;
            }
            at += word.length();
            return true;
        }

        String name() throws SQLException {
            char quote = peek();
            if (quote == '`' || quote == '"') {
                StringBuilder name = new StringBuilder();
                // A doubled quote stands for one quote inside the name
                for (int close = text.indexOf(quote, at + 1); ; close = text.indexOf(quote, close + 2)) {
                    if (close < 0) {
                        throw new SQLException("Unterminated name at offset " + at + " of " + text);
                    }
                    name.append(text, at + 1, close);
                    at = close + 1;
                    if (!text.startsWith(String.valueOf(quote), at)) {
                        return name.toString().toLowerCase(Locale.ROOT);
                    }
                    name.append(quote);
                }
            }
            int start = at;
            while (at < text.length() && (Character.isLetterOrDigit(text.charAt(at)) || "_$-".indexOf(text.charAt(at)) >= 0)) {
                at++;
            }
            if (start == at) {
                throw new SQLException("Expected a name at offset " + at + " of " + text);
            }
            return text.substring(start, at).toLowerCase(Locale.ROOT);
        }

        // A type ends at a space, "," or ")" outside its own brackets
        String type() {
            peek();
            int start = at;
            for (int depth = 0; at < text.length(); at++) {
                char c = text.charAt(at);
                if (depth == 0 && ",) \t\r\n".indexOf(c) >= 0) {
                    break;
                }
                depth += "<(".indexOf(c) >= 0 ? 1 : ">)".indexOf(c) >= 0 ? -1 : 0;
            }
            return text.substring(start, at);
        }

        String literal() throws SQLException {
            char quote = peek();
            if (quote != '\'' && quote != '"') {
                throw new SQLException("Expected a string at offset " + at + " of " + text);
            }
            StringBuilder value = new StringBuilder();
            for (at++; at < text.length() && text.charAt(at) != quote; at++) {
                value.append(text.charAt(at) == '\\' && at + 1 < text.length() ? text.charAt(++at) : text.charAt(at));
            }
            if (!next(quote)) {
                throw new SQLException("Unterminated string in " + text);
            }
            return value.toString();
        }
    }
}
