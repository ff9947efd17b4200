/*
 * Sends changed views of an Athena target to the AthenaViewPlan shared by the diff run, so that
 * replaced views come out together and in dependency order. It is chosen only for Athena databases
 * and View types; for other comparison databases the chain handles the view.
 */
package liquibase.ext.athena.diff;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.diff.output.changelog.core.ChangedViewChangeGenerator;
import liquibase.ext.athena.database.AthenaDatabase;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.View;

public class AthenaChangedViewChangeGenerator extends ChangedViewChangeGenerator {
    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        return database instanceof AthenaDatabase
                && View.class.isAssignableFrom(objectType) ? PRIORITY_DATABASE : PRIORITY_NONE;
    }

    @Override
    public Change[] fixChanged(DatabaseObject changedObject, ObjectDifferences differences,
            DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase,
            ChangeGeneratorChain chain) {
        if (!(comparisonDatabase instanceof AthenaDatabase)) {
            return chain.fixChanged(changedObject, differences, control, referenceDatabase, comparisonDatabase);
        }
        AthenaViewPlan plan = AthenaViewPlan.of((View) changedObject, differences, control,
                referenceDatabase, comparisonDatabase);
        // When the plan holds no changed views, this returns null and leaves the plan's changes
        // for takeChanges from the missing-view generator.
        return plan.replacesViews() ? plan.takeChanges(control) : null;
    }
}
