/*
 * For views that are missing from an Athena target, hands over to the AthenaViewPlan shared by the
 * diff run. The first call builds the plan for all of the run's missing and changed views, and
 * takeChanges returns the whole batch once and marks it handled; later calls on the same control
 * get null. Without a stored diff result, the plan covers this view alone.
 */
package liquibase.ext.athena.diff;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.diff.output.changelog.core.MissingViewChangeGenerator;
import liquibase.ext.athena.database.AthenaDatabase;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.View;

public class AthenaMissingViewChangeGenerator extends MissingViewChangeGenerator {
    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        return database instanceof AthenaDatabase
                && View.class.isAssignableFrom(objectType) ? PRIORITY_DATABASE : PRIORITY_NONE;
    }

    @Override
    public Change[] fixMissing(DatabaseObject missingObject, DiffOutputControl control, Database referenceDatabase,
            Database comparisonDatabase, ChangeGeneratorChain chain) {
        if (!(comparisonDatabase instanceof AthenaDatabase)) {
            return chain.fixMissing(missingObject, control, referenceDatabase, comparisonDatabase);
        }
        return AthenaViewPlan.of((View) missingObject, null, control, referenceDatabase, comparisonDatabase)
                .takeChanges(control);
    }
}
