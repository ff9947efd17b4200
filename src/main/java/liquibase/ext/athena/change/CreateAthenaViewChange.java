/*
 * A create-view change that can carry a reason why the view cannot be migrated. While
 * referenceError is null, it serializes as the core createView in the core namespace. Once
 * rejectReferences or setReferenceError stores a reason, it serializes under its own change name
 * in the extension namespace, and validate reports that reason as an error.
 */
package liquibase.ext.athena.change;

import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.change.core.CreateViewChange;
import liquibase.database.Database;
import liquibase.exception.ValidationErrors;

@DatabaseChange(name = "createAthenaView", description = "Creates an Athena view", priority = 1, appliesTo = "view")
public class CreateAthenaViewChange extends CreateViewChange {
    private String referenceError;

    @DatabaseChangeProperty(description = "Reason why the generated view cannot be migrated")
    public String getReferenceError() {
        return referenceError;
    }

    public void rejectReferences(String reason) {
        referenceError = reason;
    }

    public void setReferenceError(String referenceError) {
        this.referenceError = referenceError;
    }

    @Override
    public String getSerializedObjectName() {
        // A view with no error is written as a plain createView, so the changelog needs no
        // extension to read it.
        return referenceError == null ? "createView" : super.getSerializedObjectName();
    }

    @Override
    public String getSerializedObjectNamespace() {
        return referenceError == null ? "http://www.liquibase.org/xml/ns/dbchangelog"
                : "http://www.liquibase.org/xml/ns/dbchangelog-ext";
    }

    @Override
    public ValidationErrors validate(Database database) {
        ValidationErrors errors = super.validate(database);
        if (referenceError != null) {
            errors.addError(referenceError);
        }
        return errors;
    }
}
