/*
 * Plans view creation for a whole Athena diff run. of reads the DiffResult stored on the
 * comparison database and builds one plan per DiffOutputControl, shared by the missing-view and
 * changed-view generators. The constructor generates create-view changes with the core generators
 * and remaps each select query to the target schemas through AthenaViewReferences. It skips
 * changed views that differ only by that mapping, orders the views so that those a view reads come
 * first, and rejects views in cycles or views that depend on one that cannot be migrated.
 * takeChanges hands out the batch a single time.
 */
package liquibase.ext.athena.diff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import liquibase.change.Change;
import liquibase.change.core.CreateViewChange;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.diff.DiffResult;
import liquibase.diff.Difference;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.ObjectChangeFilter;
import liquibase.diff.output.changelog.core.ChangedViewChangeGenerator;
import liquibase.diff.output.changelog.core.MissingViewChangeGenerator;
import liquibase.exception.DatabaseException;
import liquibase.ext.athena.change.CreateAthenaViewChange;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.core.Column;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;

final class AthenaViewPlan {
    /**
     * Names are lowercased with Locale.ROOT, so the order of generation does not depend on the
     * default locale.
     */
    private static final Comparator<View> BY_NAME = Comparator.comparing(view -> view.getName().toLowerCase(Locale.ROOT));
    // One plan per diff run, shared by the missing and changed view generators
    private static final Map<DiffOutputControl, AthenaViewPlan> PLANS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Views whose changes this plan emits; takeChanges marks them handled and then clears them.
     */
    private final List<View> missingViews = new ArrayList<>();
    private final List<View> changedViews = new ArrayList<>();
    private final List<Change> changes = new ArrayList<>();
    /**
     * Fixed at construction and not reset by takeChanges.
     */
    private final boolean replacesViews;

    static AthenaViewPlan of(View view, ObjectDifferences differences, DiffOutputControl control,
            Database referenceDatabase, Database comparisonDatabase) {
        // If the comparison database is not JDBC-based or holds no "diffResult", the plan falls
        // back to the single view passed in.
        Object result = comparisonDatabase instanceof AbstractJdbcDatabase database
                ? database.get("diffResult") : null;
        if (result instanceof DiffResult comparison) {
            // The first caller builds the plan from every missing and changed view in the run,
            // whichever view triggered it. Weak keys let a plan go once its control is no longer
            // referenced.
            return PLANS.computeIfAbsent(control, key -> new AthenaViewPlan(
                    comparison.getMissingObjects(View.class), comparison.getChangedObjects(View.class),
                    comparison.getReferenceSnapshot(), comparison.getComparisonSnapshot(),
                    control, referenceDatabase, comparisonDatabase));
        }
        // With no differences the view counts as missing; otherwise it counts as changed.
        return new AthenaViewPlan(differences == null ? Set.of(view) : Set.of(),
                differences == null ? Map.of() : Map.of(view, differences),
                null, null, control, referenceDatabase, comparisonDatabase);
    }

    private AthenaViewPlan(Set<View> missing, Map<View, ObjectDifferences> changed, DatabaseSnapshot referenceSnapshot,
            DatabaseSnapshot comparisonSnapshot, DiffOutputControl control,
            Database referenceDatabase, Database comparisonDatabase) {
        String referenceCatalog = referenceDatabase.getDefaultCatalogName();
        // Maps each source schema, given as a Relation with an empty name, to the target schema it
        // is compared with.
        Map<AthenaViewReferences.Relation, AthenaViewReferences.Relation> schemas =
                AthenaViewReferences.schemas(control.getSchemaComparisons(), referenceCatalog,
                        comparisonDatabase.getDefaultCatalogName());
        // The core generators are called directly with a null chain and produce
        // CreateAthenaViewChange, so that a view can later be rejected.
        MissingViewChangeGenerator missingGenerator = new MissingViewChangeGenerator() {
            @Override
            protected CreateViewChange createViewChange() {
                return new CreateAthenaViewChange();
            }
        };
        ChangedViewChangeGenerator changedGenerator = new ChangedViewChangeGenerator() {
            @Override
            protected CreateViewChange createViewChange() {
                return new CreateAthenaViewChange();
            }
        };
        ObjectChangeFilter filter = control.getObjectChangeFilter();
        Map<View, Change[]> generated = new IdentityHashMap<>();
        for (View view : missing.stream().sorted(BY_NAME).toList()) {
            if (filter != null && !filter.includeMissing(view, referenceDatabase, comparisonDatabase)) {
                continue;
            }
            missingViews.add(view);
            generated.put(view, missingGenerator.fixMissing(view, control, referenceDatabase,
                    comparisonDatabase, null));
        }
        for (View view : changed.keySet().stream().sorted(BY_NAME).toList()) {
            ObjectDifferences differences = changed.get(view);
            // A changed view is dropped if the filter excludes it or its definition differs only
            // through the schema mapping.
            if ((filter != null && !filter.includeChanged(view, differences,
                    referenceDatabase, comparisonDatabase))
                    || differsOnlyBySchemaNames(view, differences, schemas, referenceCatalog,
                            referenceSnapshot, comparisonSnapshot)) {
                continue;
            }
            changedViews.add(view);
            generated.put(view, changedGenerator.fixChanged(view, differences, control,
                    referenceDatabase, comparisonDatabase, null));
        }
        // A mutable list, because order sorts it in place.
        List<View> views =
                Stream.concat(missingViews.stream(), changedViews.stream()).collect(Collectors.toList());
        Map<View, CreateAthenaViewChange> creations = new IdentityHashMap<>();
        Map<AthenaViewReferences.Relation, View> created = new HashMap<>();
        Map<View, Set<AthenaViewReferences.Relation>> reads = new IdentityHashMap<>();
        for (View view : views) {
            // Each generated array must hold a CreateAthenaViewChange; otherwise orElseThrow
            // raises NoSuchElementException.
            CreateAthenaViewChange creation = Stream.of(generated.get(view))
                    .filter(CreateAthenaViewChange.class::isInstance)
                    .map(CreateAthenaViewChange.class::cast).findFirst().orElseThrow();
            creations.put(view, creation);
            AthenaViewReferences.Relation source = AthenaViewReferences.Relation.of(
                    view.getSchema() == null ? null : view.getSchema().getCatalogName(),
                    view.getSchema() == null ? null : view.getSchema().getName(), view.getName(),
                    referenceCatalog);
            // The view's schema is looked up with an empty name. For example, source (c, src, v)
            // with src mapped to (c, dst, "") is registered as (c, dst, v); an unmapped schema
            // keeps the source name.
            AthenaViewReferences.Relation schema = schemas.get(new AthenaViewReferences.Relation(
                    source.catalog(), source.schema(), ""));
            AthenaViewReferences.Relation name = schema == null ? source
                    : new AthenaViewReferences.Relation(schema.catalog(), schema.schema(), source.name());
            created.put(name, view);
            Map<AthenaViewReferences.Relation, AthenaViewReferences.Relation> references = new HashMap<>();
            // remap rewrites the query and fills references with a source-to-target relation for
            // each read. A failure rejects only this view instead of ending the diff.
            try {
                creation.setSelectQuery(AthenaViewReferences.remap(creation.getSelectQuery(), schemas,
                        referenceCatalog, references));
            } catch (DatabaseException | IllegalArgumentException e) {
                creation.rejectReferences("Cannot map Athena view " + view.getName()
                        + " to the target schema: " + e.getMessage());
            }
            // Reads with an empty schema are unqualified in the query and resolve in the view's
            // own target schema; reading t from a view in (c, dst) gives (c, dst, t).
            reads.put(view, references.values().stream()
                    .map(dependency -> dependency.schema().isEmpty()
                            ? new AthenaViewReferences.Relation(name.catalog(), name.schema(),
                                    dependency.name()) : dependency)
                    .collect(Collectors.toSet()));
        }
        Map<View, Set<View>> prerequisites = new IdentityHashMap<>();
        for (View view : views) {
            Set<View> required = Collections.newSetFromMap(new IdentityHashMap<>());
            // Only views created by this plan count as prerequisites; reads of any other relation
            // are ignored.
            reads.get(view).stream().map(created::get).filter(Objects::nonNull).forEach(required::add);
            // A view that cannot be migrated blocks itself and everything depending on it
            if (creations.get(view).getReferenceError() != null) {
                required.add(view);
            }
            prerequisites.put(view, required);
        }
        // A rejected view requires itself, so it never becomes ready, and neither does anything
        // that needs it. All of them end up in the cyclic remainder and get a rejection here
        // unless they already have one.
        for (View view : order(views, prerequisites)) {
            if (creations.get(view).getReferenceError() == null) {
                creations.get(view).rejectReferences("Cannot create Athena view " + view.getName()
                        + ": it depends on itself or on a view which cannot be migrated");
            }
        }
        // Changes follow the final order, and rejected views are kept so that their validation
        // fails.
        views.forEach(view -> changes.addAll(List.of(generated.get(view))));
        replacesViews = !changedViews.isEmpty();
    }

    boolean replacesViews() {
        return replacesViews;
    }

    /**
     * Synchronized because the plan is shared. The first call returns the batch and marks its
     * views handled; because the lists are then cleared, any later call returns null.
     */
    synchronized Change[] takeChanges(DiffOutputControl control) {
        if (changes.isEmpty()) {
            return null;
        }
        missingViews.forEach(control::setAlreadyHandledMissing);
        changedViews.forEach(control::setAlreadyHandledChanged);
        Change[] taken = changes.toArray(new Change[0]);
        missingViews.clear();
        changedViews.clear();
        changes.clear();
        return taken;
    }

    // Sorts views in place so that prerequisites come first; returns the views left in cycles
    private static List<View> order(List<View> views, Map<View, Set<View>> prerequisites) {
        Set<View> pending = Collections.newSetFromMap(new IdentityHashMap<>());
        pending.addAll(views);
        List<View> ordered = new ArrayList<>();
        while (!pending.isEmpty()) {
            // Each pass takes the earliest pending view, in list order, whose prerequisites are
            // all placed. For [a, b] where a reads b, the first pass picks b and the second picks
            // a, giving [b, a].
            View next = views.stream().filter(pending::contains)
                    .filter(view -> prerequisites.get(view).stream().noneMatch(pending::contains))
                    .findFirst().orElse(null);
            if (next == null) {
                break;
            }
            ordered.add(next);
            pending.remove(next);
        }
        // Views left pending keep their relative order and are placed last.
        List<View> cyclic = views.stream().filter(pending::contains).toList();
        ordered.addAll(cyclic);
        views.clear();
        views.addAll(ordered);
        return cyclic;
    }

    private static boolean differsOnlyBySchemaNames(View view, ObjectDifferences differences,
            Map<AthenaViewReferences.Relation, AthenaViewReferences.Relation> schemas,
            String referenceCatalog, DatabaseSnapshot referenceSnapshot, DatabaseSnapshot comparisonSnapshot) {
        // Only a single "definition" difference between two strings can qualify, and both
        // snapshots are needed to compare columns.
        Difference definition = differences.getDifference("definition");
        if (referenceSnapshot == null || comparisonSnapshot == null || definition == null
                || differences.getDifferences().size() != 1
                || !(definition.getReferenceValue() instanceof String reference)
                || !(definition.getComparedValue() instanceof String compared)) {
            return false;
        }
        try {
            Map<AthenaViewReferences.Relation, AthenaViewReferences.Relation> references = new HashMap<>();
            String mapped = AthenaViewReferences.remap(reference, schemas, referenceCatalog, references);
            Map<AthenaViewReferences.Relation, List<ColumnSignature>> referenceColumns =
                    columns(referenceSnapshot);
            Map<AthenaViewReferences.Relation, List<ColumnSignature>> comparisonColumns =
                    columns(comparisonSnapshot);
            AthenaViewReferences.Relation sourceSchema = AthenaViewReferences.Relation.of(
                    view.getSchema() == null ? null : view.getSchema().getCatalogName(),
                    view.getSchema() == null ? null : view.getSchema().getName(), null, referenceCatalog);
            AthenaViewReferences.Relation targetSchema =
                    schemas.getOrDefault(sourceSchema, sourceSchema);
            // Each read must map to itself, or its source relation must have known columns whose
            // lowercased names, types and orders all equal those of the target. The remapped query
            // must also differ from the reference text and have the same canonical form as the
            // compared definition.
            return references.entrySet().stream().allMatch(read -> {
                AthenaViewReferences.Relation source = read.getKey();
                AthenaViewReferences.Relation target = read.getValue();
                if (source.schema().isEmpty()) {
                    // An unqualified read can only be resolved when the view has both a source and
                    // a target schema; otherwise the view is treated as really changed.
                    if (sourceSchema.schema().isEmpty() || targetSchema.schema().isEmpty()) {
                        return false;
                    }
                    source = new AthenaViewReferences.Relation(sourceSchema.catalog(),
                            sourceSchema.schema(), source.name());
                    target = new AthenaViewReferences.Relation(targetSchema.catalog(),
                            targetSchema.schema(), target.name());
                }
                List<ColumnSignature> columns = referenceColumns.get(source);
                return source.equals(target) || (columns != null && !columns.isEmpty()
                        && columns.stream().allMatch(column -> column.type() != null
                                && !column.type().isBlank() && column.order() != null)
                        && columns.equals(comparisonColumns.get(target)));
            }) && !mapped.equals(reference) && AthenaViewReferences.canonical(mapped)
                    .equals(AthenaViewReferences.canonical(compared));
        } catch (DatabaseException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Compared with the record's equals, so name, type and order must all match.
     */
    private record ColumnSignature(String name, String type, Integer order) {
    }

    /**
     * Indexes the columns of every table and view that has a schema, keyed through Relation.of
     * with the snapshot's default catalog. Columns are sorted by order with nulls last, and types
     * are trimmed and uppercased, or null when no type name is known. Relations that share a key
     * overwrite one another.
     */
    private static Map<AthenaViewReferences.Relation, List<ColumnSignature>> columns(DatabaseSnapshot snapshot) {
        Map<AthenaViewReferences.Relation, List<ColumnSignature>> columns = new HashMap<>();
        String catalog = snapshot.getDatabase().getDefaultCatalogName();
        Stream.concat(snapshot.get(Table.class).stream(), snapshot.get(View.class).stream())
                .filter(relation -> relation.getSchema() != null)
                .forEach(relation -> columns.put(AthenaViewReferences.Relation.of(
                        relation.getSchema().getCatalogName(), relation.getSchema().getName(),
                        relation.getName(), catalog), relation.getColumns().stream()
                        .sorted(Comparator.comparing(Column::getOrder, Comparator.nullsLast(Comparator.naturalOrder())))
                        .map(column -> new ColumnSignature(column.getName().toLowerCase(Locale.ROOT),
                                column.getType() == null || column.getType().getTypeName() == null ? null
                                        : column.getType().toString().trim().toUpperCase(Locale.ROOT),
                                column.getOrder()))
                        .toList()));
        return columns;
    }
}
