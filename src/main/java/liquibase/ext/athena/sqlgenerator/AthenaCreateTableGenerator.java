package liquibase.ext.athena.sqlgenerator;

import java.util.stream.Collectors;

import liquibase.database.Database;
import liquibase.ext.athena.database.AthenaDatabase;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.CreateTableGenerator;
import liquibase.statement.core.CreateTableStatement;

/**
 * Writes createTable, and Liquibase's own tracking tables, as Athena's Hive DDL. NOT NULL, keys,
 * defaults and auto-increment are not Athena DDL and are left out.
 */
public class AthenaCreateTableGenerator extends CreateTableGenerator {
    @Override
    public int getPriority() {
        return PRIORITY_DATABASE;
    }

    @Override
    public boolean supports(CreateTableStatement statement, Database database) {
        return database instanceof AthenaDatabase;
    }

    @Override
    public Sql[] generateSql(CreateTableStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        String columns = statement.getColumns().stream()
                .map(column -> "`" + column.replace("`", "``") + "` "
                        + statement.getColumnTypes().get(column).toDatabaseDataType(database)
                        + (statement.getColumnRemarks(column) == null ? "" : comment(statement.getColumnRemarks(column))))
                .collect(Collectors.joining(", "));
        String sql = "CREATE EXTERNAL TABLE " + (statement.isIfNotExists() ? "IF NOT EXISTS " : "")
                + ((AthenaDatabase) database).escapeTableNameForDdl(statement.getSchemaName(), statement.getTableName())
                + " (" + columns + ")"
                + (statement.getRemarks() == null ? "" : "\n" + comment(statement.getRemarks()).trim());
        return new Sql[]{new UnparsedSql(sql, getAffectedTable(statement))};
    }

    /**
     * The COMMENT clause, with a leading space, in the form Athena's Hive DDL reads: a backslash and
     * a single quote each escaped with a backslash.
     */
    public static String comment(String remarks) {
        return " COMMENT '" + remarks.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
