/*
 * Checks the helpers that move view queries between schemas: renaming relation reads from a
 * reference schema into its target, refusing queries that cannot be tokenized, and the canonical
 * form used to compare definitions. The last test drives the missing-view generator over a
 * DiffResult with connectionless databases to check the order of its changes and the reasons it
 * gives for views that cannot be migrated.
 */
package liquibase.ext.athena.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import liquibase.CatalogAndSchema;
import liquibase.change.Change;
import liquibase.diff.DiffResult;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.output.DiffOutputControl;
import liquibase.exception.DatabaseException;
import liquibase.ext.athena.change.CreateAthenaViewChange;
import liquibase.ext.athena.database.AthenaDatabase;
import liquibase.ext.athena.diff.AthenaViewReferences.Relation;
import liquibase.snapshot.EmptyDatabaseSnapshot;
import liquibase.structure.core.View;

class AthenaViewReferencesTest {
    /**
     * Relation lower-cases names, so the reference side SRC matches queries that write src, SRC or
     * Cat.src.
     */
    private static final CompareControl.SchemaComparison[] SRC_TO_TGT = {new CompareControl.SchemaComparison(
            new CatalogAndSchema("cat", "SRC"), new CatalogAndSchema("cat2", "tgt"))};
    /**
     * Yields one entry, Relation(cat, src, "") to Relation(cat2, tgt, "").
     */
    private static final Map<Relation, Relation> SCHEMAS = AthenaViewReferences.schemas(SRC_TO_TGT, "cat", "cat2");

    @Test
    void remapMovesReadsOfMappedSchemasAndKeepsTheRest() throws Exception {
        Map<Relation, Relation> reads = new HashMap<>();
        // After FROM, "src"."t" becomes "tgt"."t" with its double quotes kept. After JOIN, `SRC`.u
        // becomes `tgt`.u, and Cat.src.w becomes cat2.tgt.w. Column chains follow their relation:
        // "src"."t".id, and src.u.d inside EXTRACT because u was read from src. The literal, both
        // comments, other.v and UNNEST(a) stay as written.
        assertEquals("SELECT \"tgt\".\"t\".id, 'src.t' s -- FROM src.t\n FROM \"tgt\".\"t\" JOIN `tgt`.u ON 1=1,"
                + " cat2.tgt.w,other.v, plain /* src.x */, UNNEST(a) WHERE EXTRACT(YEAR FROM tgt.u.d) IN"
                + " (SELECT id FROM tgt.q)", AthenaViewReferences.remap("SELECT \"src\".\"t\".id, 'src.t' s"
                + " -- FROM src.t\n FROM \"src\".\"t\" JOIN `SRC`.u ON 1=1, Cat.src.w,other.v, plain /* src.x */,"
                + " UNNEST(a) WHERE EXTRACT(YEAR FROM src.u.d) IN (SELECT id FROM src.q)", SCHEMAS, "cat", reads));
        // Unmapped reads such as other.v and plain map to themselves. The reference catalog is
        // filled in, and plain gets an empty schema.
        assertEquals(Map.of(new Relation("cat", "src", "t"), new Relation("cat2", "tgt", "t"),
                new Relation("cat", "src", "u"), new Relation("cat2", "tgt", "u"),
                new Relation("cat", "src", "w"), new Relation("cat2", "tgt", "w"),
                new Relation("cat", "other", "v"), new Relation("cat", "other", "v"),
                Relation.of(null, null, "plain", "cat"), new Relation("cat", "", "plain"),
                new Relation("cat", "src", "q"), new Relation("cat2", "tgt", "q")), reads);
        // A name written with another catalog is not in the mapped schema
        assertEquals("SELECT 1 FROM x.src.t", AthenaViewReferences.remap("SELECT 1 FROM x.src.t", SCHEMAS, "cat",
                new HashMap<>()));
    }

    @Test
    void unreadableQueriesAreRefused() {
        // An open quote, double quote, backquote or block comment each raise DatabaseException.
        for (String query : List.of("SELECT 'open FROM src.t", "SELECT \"open FROM src.t", "SELECT `open",
                "SELECT 1 /* open")) {
            assertThrows(DatabaseException.class, () -> AthenaViewReferences.canonical(query), query);
        }
        // Four-part names don't fit catalog.schema.relation.
        assertThrows(IllegalArgumentException.class,
                () -> AthenaViewReferences.remap("SELECT 1 FROM a.b.c.d", SCHEMAS, "cat", new HashMap<>()));
    }

    @Test
    void canonicalIgnoresCommentsSpacingCaseAndQuotingOfNames() throws Exception {
        // Equal despite the case and quoting of names, spacing around the dot, and comments.
        // String literals are compared as written.
        assertEquals(AthenaViewReferences.canonical("SELECT \"ID\" FROM src.T -- note\nWHERE n = 'A  b'"),
                AthenaViewReferences.canonical("select id\n  from \"src\" . `t` /* x */ where N = 'A  b'"));
        assertNotEquals(AthenaViewReferences.canonical("SELECT 'A'"), AthenaViewReferences.canonical("SELECT 'a'"));
    }

    @Test
    void viewBehindAnUnmappableViewIsRejected() throws Exception {
        AthenaDatabase reference = new AthenaDatabase();
        AthenaDatabase target = new AthenaDatabase();
        DiffResult diff = new DiffResult(new EmptyDatabaseSnapshot(reference), new EmptyDatabaseSnapshot(target),
                new CompareControl());
        // broken cannot be tokenized, behind reads src.broken, and free reads nothing.
        for (String[] view : new String[][]{{"broken", "SELECT 'open"}, {"behind", "SELECT * FROM src.broken"},
                {"free", "SELECT 1"}}) {
            View missing = new View(null, "src", view[0]);
            missing.setDefinition(view[1]);
            diff.addMissingObject(missing);
        }
        target.set("diffResult", diff);
        DiffOutputControl control = new DiffOutputControl(false, false, false, new CompareControl.SchemaComparison[]{
                new CompareControl.SchemaComparison(new CatalogAndSchema(null, "src"), new CatalogAndSchema(null, "tgt"))});
        AthenaMissingViewChangeGenerator generator = new AthenaMissingViewChangeGenerator();
        View any = new View(null, "src", "free");
        // One call returns changes for all three missing views, free first, then behind and
        // broken. Only free is left without a reason.
        Change[] changes = generator.fixMissing(any, control, reference, target, null);
        assertEquals(List.of("free", "behind", "broken"), Arrays.stream(changes)
                .map(change -> ((CreateAthenaViewChange) change).getViewName()).toList());
        assertNull(((CreateAthenaViewChange) changes[0]).getReferenceError());
        assertEquals("Cannot create Athena view behind: it depends on itself or on a view which cannot be migrated",
                ((CreateAthenaViewChange) changes[1]).getReferenceError());
        // Offset 7 is the opening quote in SELECT 'open.
        assertEquals("Cannot map Athena view broken to the target schema: Cannot read view query: unterminated '"
                + " at offset 7", ((CreateAthenaViewChange) changes[2]).getReferenceError());
        // After the first call has planned the views, a second call on the same diff returns null.
        assertNull(generator.fixMissing(any, control, reference, target, null));
    }
}
