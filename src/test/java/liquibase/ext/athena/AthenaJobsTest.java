/*
 * Runs each job of the Athena extension end to end through Liquibase's command line, against JDBC
 * URLs built from the test's temporary directory, then checks the outcome by querying those
 * databases over JDBC. The helpers build on one another. update writes a one-changeset changelog
 * and hands it to liquibase, which prepends the search path. failure wraps update to capture
 * standard error. query returns the first column of every row. JUnit gives each test method an
 * empty directory, so the databases a test names exist only for that test.
 */
package liquibase.ext.athena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.diff.output.DiffOutputControl;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.ext.athena.change.CreateAthenaTableChange;
import liquibase.ext.athena.database.AthenaDatabase;
import liquibase.ext.athena.diff.AthenaMissingTableChangeGenerator;
import liquibase.integration.commandline.LiquibaseCommandLine;
import liquibase.structure.core.Column;
import liquibase.structure.core.DataType;
import liquibase.structure.core.Table;

/**
 * Each job of the extension, run through Liquibase's command line on the Athena stand-in.
 */
class AthenaJobsTest {
    /**
     * Holds the changelog, the output files and the database paths that url builds.
     */
    @TempDir
    Path dir;

    /**
     * Each name resolves to its own path inside dir. Within one test, url("db") and url("other")
     * therefore address separate databases, and a failing update is run against a fresh name so
     * nothing else is already in it.
     */
    private String url(String name) {
        return "jdbc:athena://StubPath=" + dir.resolve(name);
    }

    /**
     * The search path goes first so that relative changelog names such as "changelog.xml" and
     * "diff.xml" resolve inside dir. The result is the command line's exit code, which the tests
     * compare with 0.
     */
    private int liquibase(String... args) {
        List<String> all = new ArrayList<>(List.of(args));
        all.add(0, "--search-path=" + dir);
        return new LiquibaseCommandLine().execute(all.toArray(String[]::new));
    }

    /**
     * Overwrites changelog.xml on every call with one changeset, id 1 by author test, around the
     * given change XML. The ext prefix is bound to the extension namespace so that
     * ext:createAthenaTable and ext:createAthenaView parse.
     */
    private int update(String url, String changes, String... more) throws Exception {
        Files.writeString(dir.resolve("changelog.xml"), "<databaseChangeLog"
                + " xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\""
                + " xmlns:ext=\"http://www.liquibase.org/xml/ns/dbchangelog-ext\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\""
                + "http://www.liquibase.org/xml/ns/dbchangelog http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-latest.xsd\">"
                + "<changeSet id=\"1\" author=\"test\">" + changes + "</changeSet></databaseChangeLog>");
        List<String> args = new ArrayList<>(List.of("--url=" + url, "--changelog-file=changelog.xml"));
        args.addAll(List.of(more));
        // When an --output-file argument is present, the command becomes update-sql, which writes
        // the SQL to that file instead of applying it. Otherwise update runs the changeset.
        args.add(args.stream().anyMatch(arg -> arg.startsWith("--output-file")) ? "update-sql" : "update");
        return liquibase(args.toArray(String[]::new));
    }

    /**
     * Returns what Liquibase wrote to standard error during an update that must fail, so the test
     * can search it for a message. System.err is swapped for the whole JVM, so it is restored in
     * finally even when the assertion throws.
     */
    private String failure(String url, String changes) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errors, true));
        try {
            assertNotEquals(0, update(url, changes));
        } finally {
            System.setErr(err);
        }
        return errors.toString();
    }

    /**
     * Opens a new connection on every call and returns column 1 of each row as a string, in the
     * order the rows arrive.
     */
    private List<String> query(String url, String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection(url);
                Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery(sql)) {
            List<String> values = new ArrayList<>();
            while (rows.next()) {
                values.add(rows.getString(1));
            }
            return values;
        }
    }

    @Test
    void updatePicksAthenaAndRecordsChangesets() throws Exception {
        assertEquals(0, update(url("db"), "<sql>CREATE VIEW one AS SELECT 1 AS x</sql>"));
        // The changelog table records changeset 1, and the factory must choose AthenaDatabase for
        // a connection to the same URL.
        assertEquals(List.of("1"), query(url("db"), "SELECT id FROM databasechangelog"));
        try (Connection connection = DriverManager.getConnection(url("db"))) {
            assertInstanceOf(AthenaDatabase.class, DatabaseFactory.getInstance()
                    .findCorrectDatabaseImplementation(new JdbcConnection(connection)));
        }
    }

    @Test
    void createTableIsWrittenAsAthenaDdl() throws Exception {
        String table = "<createTable tableName=\"orders\" remarks=\"Customer's orders\">"
                + "<column name=\"id\" type=\"int\" remarks=\"order id\"/>"
                + "<column name=\"note\" type=\"varchar(20)\" remarks=\"it's\"/></createTable>";
        // update-sql only writes the DDL. Names are backquoted and types upper-cased. A single
        // quote in a remark becomes \' (the remark it's becomes 'it\'s'), and the table COMMENT
        // goes on its own line.
        assertEquals(0, update(url("db"), table, "--output-file=" + dir.resolve("update.sql")));
        assertTrue(Files.readString(dir.resolve("update.sql")).contains("CREATE EXTERNAL TABLE `orders`"
                + " (`id` INT COMMENT 'order id', `note` VARCHAR(20) COMMENT 'it\\'s')\nCOMMENT 'Customer\\'s orders';"));
        // The same changelog is then applied for real. Reading the remarks back yields the
        // unescaped text, so the escaping round-trips.
        assertEquals(0, update(url("db"), table));
        assertEquals(List.of("order id", "it's"), query(url("db"),
                "SELECT remarks FROM information_schema.columns WHERE table_name = 'orders' ORDER BY ordinal_position"));
        // This is the same SHOW TBLPROPERTIES form that AthenaDatabase.getTableRemarks sends.
        assertEquals(List.of("Customer's orders"), query(url("db"), "SHOW TBLPROPERTIES orders('comment')"));
    }

    @Test
    void createAthenaTableCopiesTheDefinition() throws Exception {
        // Written the way SHOW CREATE TABLE answers, for src.old with a LOCATION and an empty
        // TBLPROPERTIES block. In the Java source, 'it\\'s' is it\'s and 'a\\b' is a\b.
        String definition = "CREATE EXTERNAL TABLE `src`.`old`(\n  `id` int COMMENT 'it\\'s', \n"
                + "  `path` string COMMENT 'a\\b')\nLOCATION\n  'it\\'s'\nTBLPROPERTIES (\n)";
        // Newlines become &#10; so the definition can travel inside an XML attribute.
        String change = "<ext:createAthenaTable tableName=\"copy\" ifNotExists=\"true\" tableDefinition=\""
                + definition.replace("\n", "&#10;") + "\">"
                + "<column name=\"id\" type=\"int\" remarks=\"it's\"/><column name=\"path\" type=\"string\" remarks=\"a\\b\"/>"
                + "</ext:createAthenaTable>";
        assertEquals(0, update(url("db"), change));
        // The stored definition takes the change's table name and ifNotExists and keeps LOCATION.
        // It loses the empty TBLPROPERTIES block. The path comment now reads 'a\\b', the escaped
        // form of the column remark a\b, yet the remarks read back below are unescaped.
        assertEquals(List.of("CREATE EXTERNAL TABLE IF NOT EXISTS `copy` (", "  `id` int COMMENT 'it\\'s', ",
                "  `path` string COMMENT 'a\\\\b')", "LOCATION", "  'it\\'s'"), query(url("db"), "SHOW CREATE TABLE copy"));
        assertEquals(List.of("it's", "a\\b"), query(url("db"),
                "SELECT remarks FROM information_schema.columns WHERE table_name = 'copy' ORDER BY ordinal_position"));

        // Text that is not a CREATE TABLE makes the change fail with the table name in the
        // message. The changeset therefore never gets recorded in this database's changelog table.
        assertTrue(failure(url("other"), "<ext:createAthenaTable tableName=\"broken\" tableDefinition=\"SELECT 1\">"
                + "<column name=\"id\" type=\"int\"/></ext:createAthenaTable>")
                .contains("Cannot read Athena CREATE TABLE definition for broken"));
        assertTrue(query(url("other"), "SELECT id FROM databasechangelog").isEmpty());
        // Not supported elsewhere: the change fails on H2 and creates nothing
        failure("jdbc:h2:file:" + dir.resolve("h2"), "<ext:createAthenaTable tableName=\"t\""
                + " tableDefinition=\"CREATE TABLE t (id int)\"><column name=\"id\" type=\"int\"/></ext:createAthenaTable>");
        // H2 folds unquoted names to upper case, hence the lookup of 'T'.
        assertTrue(query("jdbc:h2:file:" + dir.resolve("h2"), "SELECT table_name FROM information_schema.tables"
                + " WHERE table_name = 'T'").isEmpty());
    }

    @Test
    void createAthenaViewRunsAsCreateViewUnlessRejected() throws Exception {
        assertEquals(0, update(url("db"), "<ext:createAthenaView viewName=\"v\">SELECT 1 AS x</ext:createAthenaView>"));
        assertEquals(List.of("1"), query(url("db"), "SELECT x FROM v"));
        // A referenceError attribute makes validation fail with exactly that text, and the view is
        // then absent from the other database.
        assertTrue(failure(url("other"), "<ext:createAthenaView viewName=\"v\" referenceError=\"no way\">"
                + "SELECT 1 AS x</ext:createAthenaView>").contains("Validation Failed:\n     1 changes have validation failures\n          no way"));
        assertTrue(query(url("other"), "SELECT table_name FROM information_schema.views WHERE table_name = 'v'").isEmpty());
    }

    @Test
    void diffChangelogRecreatesMissingTablesAndViews() throws Exception {
        // The reference holds a table with remarks plus views b and a, where a reads b, so the
        // target can only get a after b.
        update(url("source"), "<createTable tableName=\"orders\" remarks=\"all orders\">"
                + "<column name=\"id\" type=\"int\" remarks=\"order id\"/>"
                + "<column name=\"note\" type=\"varchar(20)\" remarks=\"a\\b\"/></createTable>"
                + "<createView viewName=\"b\">SELECT id FROM orders</createView>"
                + "<createView viewName=\"a\">SELECT id FROM b</createView>");
        String diff = dir.resolve("diff.xml").toString();
        // The target starts empty. diff-changelog compares it with source and writes the needed
        // changes into diff.xml.
        assertEquals(0, liquibase("--url=" + url("target"), "--reference-url=" + url("source"),
                "--changelog-file=" + diff, "diff-changelog"));
        // The missing table comes out as ext:createAthenaTable carrying generated DDL, with &#10;
        // for the newline and the backslash in the remark doubled.
        assertTrue(Files.readString(Path.of(diff)).contains("<ext:createAthenaTable remarks=\"all orders\""
                + " tableDefinition=\"CREATE EXTERNAL TABLE `orders` (`id` INT COMMENT 'order id',"
                + " `note` VARCHAR(20) COMMENT 'a\\\\b')&#10;COMMENT 'all orders'\""));
        assertEquals(0, liquibase("--url=" + url("target"), "--changelog-file=diff.xml", "update"));
        assertEquals(List.of("order id", "a\\b"), query(url("target"),
                "SELECT remarks FROM information_schema.columns WHERE table_name = 'orders' ORDER BY ordinal_position"));
        assertEquals(List.of("all orders"), query(url("target"), "SHOW TBLPROPERTIES orders('comment')"));
        // Both views must be present in the target's public schema after the update.
        assertEquals(List.of("a", "b"), query(url("target"), "SELECT table_name FROM information_schema.views"
                + " WHERE table_schema = 'public' ORDER BY table_name"));
    }

    @Test
    void missingTableReadsTheRemarkOnlyWhenTheSnapshotLacksIt() throws Exception {
        // The remark "stored" lives only in the database; the Table built below starts without
        // remarks.
        update(url("db"), "<createTable tableName=\"t\" remarks=\"stored\"><column name=\"id\" type=\"int\"/></createTable>");
        try (Connection connection = DriverManager.getConnection(url("db"))) {
            Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(
                    new JdbcConnection(connection));
            Table table = new Table(null, "public", "t");
            table.addColumn(new Column("id").setType(new DataType("int")));
            AthenaMissingTableChangeGenerator generator = new AthenaMissingTableChangeGenerator();
            // With no remark in the snapshot, the generator's change carries the stored comment
            // read from the database.
            Change[] changes = generator.fixMissing(table, new DiffOutputControl(), database, database, null);
            assertEquals("stored", ((CreateAthenaTableChange) changes[0]).getRemarks());
            // Once the snapshot carries a remark, that remark wins over the stored one.
            table.setRemarks("snapshot");
            changes = generator.fixMissing(table, new DiffOutputControl(), database, database, null);
            assertEquals("snapshot", ((CreateAthenaTableChange) changes[0]).getRemarks());
            // Closing the connection makes the next call fail even though the snapshot now has a
            // remark. The definition is still read in that case, and its failure surfaces as
            // UnexpectedLiquibaseException naming the table.
            connection.close();
            UnexpectedLiquibaseException failure = assertThrows(UnexpectedLiquibaseException.class,
                    () -> generator.fixMissing(table, new DiffOutputControl(), database, database, null));
            assertEquals("Cannot read Athena table definition for t", failure.getMessage());
        }
    }

    @Test
    void diffChangelogPlansViewsInDependencyOrder() throws Exception {
        // b reads t and a reads b. same matches tgt.same once src becomes tgt, and changed differs
        // only by id + 1. x reads tgt.y while src.y reads src.x, so after mapping src to tgt, y
        // and x form a cycle.
        update(url("db"), "<sql>CREATE SCHEMA src; CREATE SCHEMA tgt</sql>"
                + "<createTable schemaName=\"src\" tableName=\"t\"><column name=\"id\" type=\"int\"/></createTable>"
                + "<createTable schemaName=\"tgt\" tableName=\"t\"><column name=\"id\" type=\"int\"/></createTable>"
                + "<createView schemaName=\"src\" viewName=\"b\">SELECT id FROM src.t</createView>"
                + "<createView schemaName=\"src\" viewName=\"a\">SELECT id FROM src.b</createView>"
                + "<createView schemaName=\"src\" viewName=\"same\">SELECT id FROM src.t</createView>"
                + "<createView schemaName=\"tgt\" viewName=\"same\">SELECT id FROM tgt.t</createView>"
                + "<createView schemaName=\"src\" viewName=\"changed\">SELECT id + 1 AS id FROM src.t</createView>"
                + "<createView schemaName=\"tgt\" viewName=\"changed\">SELECT id FROM tgt.t</createView>"
                + "<createView schemaName=\"tgt\" viewName=\"y\">SELECT id FROM tgt.t</createView>"
                + "<createView schemaName=\"src\" viewName=\"x\">SELECT id FROM tgt.y</createView>"
                + "<createView schemaName=\"src\" viewName=\"y\">SELECT id FROM src.x</createView>");
        String diff = dir.resolve("diff.xml").toString();
        // One database serves as both reference and target, with --reference-schemas and --schemas
        // pairing src with tgt.
        assertEquals(0, liquibase("--url=" + url("db"), "--reference-url=" + url("db"), "--reference-schemas=src",
                "--schemas=tgt", "--changelog-file=" + diff, "diff-changelog"));
        String changelog = Files.readString(Path.of(diff)).replaceAll("\\s+", " ");
        // Views come out in dependency order, b before a, then changed. Their src names are
        // rewritten to tgt, and names appear in double quotes.
        assertTrue(changelog.matches(".*<createView fullDefinition=\"false\" viewName=\"b\">SELECT \"id\" FROM \"tgt\".\"t\""
                + "</createView>.*<createView fullDefinition=\"false\" viewName=\"a\">SELECT \"id\" FROM \"tgt\".\"b\""
                + "</createView>.*viewName=\"changed\">.*"), changelog);
        assertTrue(changelog.contains("referenceError=\"Cannot create Athena view x: it depends on itself"), changelog);
        // changed already exists in tgt with another query, so it is replaced rather than created.
        // same matches after remapping and gets no change at all.
        assertTrue(changelog.contains("replaceIfExists=\"true\" viewName=\"changed\""), changelog);
        assertFalse(changelog.contains("viewName=\"same\""), changelog);
        // The rejected views fail validation, so they are left out before applying the rest
        Files.writeString(Path.of(diff), Files.readString(Path.of(diff))
                .replaceAll("(?s)<changeSet[^>]*>\\s*<ext:createAthenaView.*?</changeSet>", ""));
        // --default-schema-name=tgt makes the unqualified view names in diff.xml land in tgt.
        assertEquals(0, liquibase("--url=" + url("db"), "--default-schema-name=tgt", "--changelog-file=diff.xml",
                "update"));
        assertEquals(List.of("a", "b", "changed", "same", "y"), query(url("db"), "SELECT table_name"
                + " FROM information_schema.views WHERE table_schema = 'tgt' ORDER BY table_name"));
        // changed now holds the reference's query.
        assertTrue(query(url("db"), "SELECT view_definition FROM information_schema.views"
                + " WHERE table_schema = 'tgt' AND table_name = 'changed'").get(0).contains("\"id\" + 1"));
    }
}
