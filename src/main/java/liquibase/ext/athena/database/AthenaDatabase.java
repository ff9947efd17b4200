package liquibase.ext.athena.database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import liquibase.CatalogAndSchema;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.DatabaseConnection;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.UniqueConstraint;

/**
 * Amazon Athena: chosen for connections whose product name contains Athena. Unquoted names are
 * folded to lower case, and tables are created with Athena's Hive DDL.
 */
public class AthenaDatabase extends AbstractJdbcDatabase {
    public static final String PRODUCT_NAME = "Athena";

    public AthenaDatabase() {
        unquotedObjectsAreUppercased = false;
        setCurrentDateTimeFunction("CURRENT_TIMESTAMP");
    }

    @Override
    public int getPriority() {
        return PRIORITY_DATABASE;
    }

    @Override
    public boolean isCorrectDatabaseImplementation(DatabaseConnection conn) throws DatabaseException {
        return conn.getDatabaseProductName().contains(PRODUCT_NAME);
    }

    @Override
    public String getDefaultDriver(String url) {
        return url.startsWith("jdbc:athena:") ? "com.amazon.athena.jdbc.AthenaDriver" : null;
    }

    @Override
    public String getShortName() {
        return "athena";
    }

    @Override
    protected String getDefaultDatabaseProductName() {
        return PRODUCT_NAME;
    }

    @Override
    public Integer getDefaultPort() {
        return null;
    }

    @Override
    public boolean supportsInitiallyDeferrableColumns() {
        return false;
    }

    @Override
    public boolean supportsTablespaces() {
        return false;
    }

    @Override
    public boolean supportsSequences() {
        return false;
    }

    @Override
    public boolean supportsAutoIncrement() {
        return false;
    }

    /**
     * Athena has no unique constraints, so snapshots don't look for them.
     */
    @Override
    public boolean supports(Class<? extends DatabaseObject> object) {
        return !UniqueConstraint.class.isAssignableFrom(object) && super.supports(object);
    }

    @Override
    public CatalogAndSchema.CatalogAndSchemaCase getSchemaAndCatalogCase() {
        return CatalogAndSchema.CatalogAndSchemaCase.LOWER_CASE;
    }

    /**
     * The name as Athena's Hive DDL writes it: each part in backquotes, a backquote inside doubled.
     */
    public String escapeTableNameForDdl(String schemaName, String tableName) {
        String name = "`" + tableName.replace("`", "``") + "`";
        return schemaName == null ? name : "`" + schemaName.replace("`", "``") + "`." + name;
    }

    /**
     * The table's SHOW CREATE TABLE text; Athena answers one row a line.
     */
    public String getTableDefinition(CatalogAndSchema schema, String tableName) throws DatabaseException {
        return String.join("\n", query("SHOW CREATE TABLE " + escapeTableNameForDdl(schema.getSchemaName(), tableName)));
    }

    /**
     * The table's comment property, or null when it has none.
     */
    public String getTableRemarks(CatalogAndSchema schema, String tableName) throws DatabaseException {
        List<String> values = query("SHOW TBLPROPERTIES "
                + escapeTableNameForDdl(schema.getSchemaName(), tableName) + "('comment')");
        return values.isEmpty() ? null : values.get(0);
    }

    private List<String> query(String sql) throws DatabaseException {
        try (Statement statement = ((JdbcConnection) getConnection()).createStatement();
                ResultSet rows = statement.executeQuery(sql)) {
            List<String> values = new ArrayList<>();
            while (rows.next()) {
                values.add(rows.getString(1));
            }
            return values;
        } catch (SQLException e) {
            throw new DatabaseException(e.getMessage() + " [Failed SQL: " + sql + "]", e);
        }
    }
}
