/*
 * For a table that is missing from an Athena target, builds a CreateAthenaTableChange that carries
 * the reference table's SHOW CREATE TABLE text. The definition is read first. The superclass then
 * builds the change through the createCreateTableChange override, and the definition is attached
 * afterwards. If that text has a COMMENT line and no remarks were set, the table remarks are
 * fetched so that escapeComments can find the table comment. Database errors are wrapped in
 * UnexpectedLiquibaseException.
 */
package liquibase.ext.athena.diff;

import liquibase.CatalogAndSchema;
import liquibase.change.Change;
import liquibase.change.core.CreateTableChange;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.diff.output.changelog.core.MissingTableChangeGenerator;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.ext.athena.change.CreateAthenaTableChange;
import liquibase.ext.athena.database.AthenaDatabase;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Table;

public class AthenaMissingTableChangeGenerator extends MissingTableChangeGenerator {
    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        return database instanceof AthenaDatabase
                && Table.class.isAssignableFrom(objectType) ? PRIORITY_DATABASE : PRIORITY_NONE;
    }

    @Override
    public Change[] fixMissing(DatabaseObject missingObject, DiffOutputControl control, Database referenceDatabase,
            Database comparisonDatabase, ChangeGeneratorChain chain) {
        if (!(comparisonDatabase instanceof AthenaDatabase)) {
            return chain.fixMissing(missingObject, control, referenceDatabase, comparisonDatabase);
        }
        Table table = (Table) missingObject;
        String definition;
        try {
            // The reference database must also be an AthenaDatabase, because the definition is
            // read from it.
            definition = ((AthenaDatabase) referenceDatabase).getTableDefinition(
                    new CatalogAndSchema(table.getSchema().getCatalogName(), table.getSchema().getName()),
                    table.getName());
        } catch (DatabaseException e) {
            throw new UnexpectedLiquibaseException("Cannot read Athena table definition for " + table.getName(), e);
        }
        Change[] changes = super.fixMissing(missingObject, control, referenceDatabase, comparisonDatabase, chain);
        // The cast holds because createCreateTableChange below makes the first change a
        // CreateAthenaTableChange.
        CreateAthenaTableChange change = (CreateAthenaTableChange) changes[0];
        change.setTableDefinition(definition);
        // A table comment starts on its own line in the definition; its remarks are needed to
        // build the COMMENT literal that escapeComments replaces.
        if (change.getRemarks() == null && definition != null && definition.contains("\nCOMMENT ")) {
            try {
                change.setRemarks(((AthenaDatabase) referenceDatabase).getTableRemarks(new CatalogAndSchema(
                        table.getSchema().getCatalogName(), table.getSchema().getName()), table.getName()));
            } catch (DatabaseException e) {
                throw new UnexpectedLiquibaseException("Cannot read Athena table comment for " + table.getName(), e);
            }
        }
        return changes;
    }

    @Override
    protected CreateTableChange createCreateTableChange() {
        return new CreateAthenaTableChange();
    }
}
