/*
 * Generates the CREATE TABLE statement for an Athena table from a stored SHOW CREATE TABLE text
 * rather than from the column list. generateStatements finds the CREATE [EXTERNAL] TABLE [IF NOT
 * EXISTS] name prefix that ends before the opening parenthesis, swaps in the schema and table name
 * held by the change, and drops an empty trailing TBLPROPERTIES clause. escapeComments then
 * rewrites the COMMENT literals that carry column and table remarks into the form
 * AthenaCreateTableGenerator.comment produces. The table definition must be set before statements
 * are generated.
 */
package liquibase.ext.athena.change;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import liquibase.change.ColumnConfig;
import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.change.core.CreateTableChange;
import liquibase.database.Database;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.ext.athena.database.AthenaDatabase;
import liquibase.ext.athena.sqlgenerator.AthenaCreateTableGenerator;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Table;

@DatabaseChange(name = "createAthenaTable", description = "Creates an Athena table", priority = 1, appliesTo = "table")
public class CreateAthenaTableChange extends CreateTableChange {
    /**
     * Matches a backtick-quoted name in which a doubled backtick escapes a backtick, a
     * double-quoted name with doubled quotes, or a bare run of word characters, $ and -.
     */
    private static final String IDENTIFIER = "(?:`(?:``|[^`])+`|\"(?:\"\"|[^\"])+\"|[\\w$-]+)";
    /**
     * Group 1 keeps the CREATE keywords as written and group 2 records whether the source had IF
     * NOT EXISTS. The lookahead stops before "(" so that prefix.end() points at the column list;
     * for "CREATE EXTERNAL TABLE `db`.`t` (", group 1 is "CREATE EXTERNAL TABLE ".
     */
    private static final Pattern CREATE_TABLE_PREFIX = Pattern.compile("^\\s*(CREATE\\s+(?:EXTERNAL\\s+)?TABLE\\s+)(IF\\s+NOT\\s+EXISTS\\s+)?"
            + IDENTIFIER + "(?:\\s*\\.\\s*" + IDENTIFIER + ")*\\s*(?=\\()", Pattern.CASE_INSENSITIVE);
    /**
     * Matches only an empty TBLPROPERTIES () at the very end of the text, with an optional
     * semicolon.
     */
    private static final Pattern EMPTY_TABLE_PROPERTIES = Pattern
            .compile("\\s+TBLPROPERTIES\\s*\\(\\s*\\)\\s*;?\\s*$", Pattern.CASE_INSENSITIVE);
    private String tableDefinition;

    @DatabaseChangeProperty(description = "Complete source SHOW CREATE TABLE definition",
            requiredForDatabase = "athena", supportsDatabase = "athena")
    public String getTableDefinition() {
        return tableDefinition;
    }

    public void setTableDefinition(String tableDefinition) {
        this.tableDefinition = tableDefinition;
    }

    @Override
    public boolean supports(Database database) {
        return database instanceof AthenaDatabase;
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // A null definition is matched as empty text, so it fails the find below with a readable
        // exception.
        Matcher prefix = CREATE_TABLE_PREFIX.matcher(tableDefinition == null ? "" : tableDefinition);
        if (!prefix.find()) {
            throw new UnexpectedLiquibaseException("Cannot read Athena CREATE TABLE definition for " + getTableName());
        }
        String tableName = ((AthenaDatabase) database)
                .escapeTableNameForDdl(getSchemaName(), getTableName());
        // IF NOT EXISTS is written when either the change flag is true or the source text had it;
        // everything after the prefix is copied unchanged.
        String sql = prefix.group(1)
                + (Boolean.TRUE.equals(getIfNotExists()) || prefix.group(2) != null ? "IF NOT EXISTS " : "")
                + tableName + " "
                + EMPTY_TABLE_PROPERTIES.matcher(tableDefinition.substring(prefix.end())).replaceFirst("");
        return new SqlStatement[]{new RawParameterizedSqlStatement(escapeComments(sql))};
    }

    private String escapeComments(String sql) {
        // Keys are the literal COMMENT 'remark' text with quotes escaped as \', and values are the
        // generator's form of the same remark. Equal remarks share a single entry.
        Map<String, String> comments = new LinkedHashMap<>();
        Stream.concat(getColumns().stream().map(ColumnConfig::getRemarks), Stream.of(getRemarks()))
                .filter(Objects::nonNull)
                .forEach(remarks -> comments.put("COMMENT '" + remarks.replace("'", "\\'") + "'",
                        AthenaCreateTableGenerator.comment(remarks).trim()));
        if (comments.isEmpty()) {
            return sql;
        }
        // replaceAll scans left to right, so COMMENT text inside a quoted identifier is consumed
        // as part of that identifier and written back unchanged. The COMMENT keys are listed
        // before the general string literal, so a whole COMMENT clause wins over its quoted part.
        // Any token not in the map is kept through getOrDefault.
        String tokens = "`(?:``|[^`])*`|\"(?:\"\"|[^\"])*\"|"
                + comments.keySet().stream().map(Pattern::quote).collect(Collectors.joining("|"))
                + "|'(?:\\\\.|[^'\\\\])*'";
        // quoteReplacement stops $ and \ in a remark from being read as group references.
        return Pattern.compile(tokens).matcher(sql)
                .replaceAll(match -> Matcher.quoteReplacement(comments.getOrDefault(match.group(), match.group())));
    }

    @Override
    public Set<DatabaseObject> getAffectedDatabaseObjects(Database database) {
        // Reports only the created table, under the change's catalog, schema and name.
        return Set.of(new Table(getCatalogName(), getSchemaName(), getTableName()));
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/dbchangelog-ext";
    }
}
