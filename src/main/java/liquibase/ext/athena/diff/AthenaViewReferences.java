package liquibase.ext.athena.diff;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import liquibase.diff.compare.CompareControl;
import liquibase.exception.DatabaseException;

/**
 * Reads the relations of a view query and moves those of a compared reference schema into its
 * target schema. All else in the query text is kept as it was.
 */
final class AthenaViewReferences {
    /**
     * Whitespace, a comment, a string literal, a double-quoted or backquoted name, a word, or any
     * other single character.
     */
    private static final Pattern TOKEN = Pattern.compile("\\s+|--[^\\n]*+|/\\*.*?\\*/|'(?:[^']++|'')*+'"
            + "|\"(?:[^\"]++|\"\")*+\"|`(?:[^`]++|``)*+`|[\\w$]++|.", Pattern.DOTALL);
    // Words that end the FROM list of their query level
    private static final Set<String> CLAUSES = Set.of("where", "group", "having", "order", "limit", "offset",
            "fetch", "window", "union", "intersect", "except");

    private AthenaViewReferences() {
    }

    /**
     * A relation, or a schema when the name is empty. Names are held lower-cased, as Athena folds
     * them.
     */
    record Relation(String catalog, String schema, String name) {
        Relation {
            catalog = catalog == null ? null : catalog.toLowerCase(Locale.ROOT);
            schema = schema == null ? "" : schema.toLowerCase(Locale.ROOT);
            name = name == null ? "" : name.toLowerCase(Locale.ROOT);
        }

        static Relation of(String catalog, String schema, String name, String defaultCatalog) {
            return new Relation(catalog == null ? defaultCatalog : catalog, schema, name);
        }
    }

    /**
     * Maps each compared reference schema to its comparison schema.
     */
    static Map<Relation, Relation> schemas(CompareControl.SchemaComparison[] comparisons, String referenceCatalog,
            String comparisonCatalog) {
        Map<Relation, Relation> schemas = new HashMap<>();
        for (CompareControl.SchemaComparison comparison
                : comparisons == null ? new CompareControl.SchemaComparison[0] : comparisons) {
            schemas.put(Relation.of(comparison.getReferenceSchema().getCatalogName(),
                    comparison.getReferenceSchema().getSchemaName(), null, referenceCatalog),
                    Relation.of(comparison.getComparisonSchema().getCatalogName(),
                            comparison.getComparisonSchema().getSchemaName(), null, comparisonCatalog));
        }
        return schemas;
    }

    /**
     * Renames each relation read after FROM, JOIN or a comma of a FROM list, and each column written
     * with such a relation's qualified name, into its mapped schema, keeping the name's quoting. Each
     * read is put into references as source to target.
     */
    static String remap(String query, Map<Relation, Relation> schemas, String referenceCatalog,
            Map<Relation, Relation> references) throws DatabaseException {
        List<MatchResult> tokens = tokens(query);
        TreeMap<MatchResult, String> edits = new TreeMap<>(Comparator.comparingInt(MatchResult::start));
        List<List<MatchResult>> columns = new ArrayList<>();
        // Query levels, by parenthesis depth, that have a SELECT and that are in their FROM list
        Set<Integer> selects = new HashSet<>();
        Set<Integer> froms = new HashSet<>();
        int depth = 0;
        boolean relationNext = false;
        for (int i = 0; i < tokens.size(); i++) {
            String text = tokens.get(i).group();
            boolean relation = relationNext;
            relationNext = false;
            if (text.equals("(")) {
                depth++;
            } else if (text.equals(")")) {
                selects.remove(depth);
                froms.remove(depth--);
            } else if (text.equals(",")) {
                relationNext = froms.contains(depth);
            } else if (isName(text)) {
                List<MatchResult> chain = new ArrayList<>(List.of(tokens.get(i)));
                while (i + 2 < tokens.size() && tokens.get(i + 1).group().equals(".")
                        && isName(tokens.get(i + 2).group())) {
                    i += 2;
                    chain.add(tokens.get(i));
                }
                String word = chain.size() == 1 ? text.toLowerCase(Locale.ROOT) : "";
                // A name followed by "(" is a function call, such as UNNEST(...), not a relation
                if (relation && !(i + 1 < tokens.size() && tokens.get(i + 1).group().equals("("))) {
                    read(query, chain, schemas, referenceCatalog, references, edits);
                } else if (chain.size() > 2) {
                    columns.add(chain);
                } else if (word.equals("select")) {
                    selects.add(depth);
                } else if (word.equals("from") && selects.contains(depth)) {
                    froms.add(depth);
                    relationNext = true;
                } else if (word.equals("join")) {
                    relationNext = true;
                } else if (CLAUSES.contains(word)) {
                    froms.remove(depth);
                }
            }
        }
        for (List<MatchResult> chain : columns) {
            // The column's qualifier is tried as catalog.schema.relation, then as schema.relation
            for (int parts = Math.min(3, chain.size() - 1); parts >= 2; parts--) {
                Relation source = Relation.of(parts == 3 ? name(chain.get(0)) : null,
                        name(chain.get(parts - 2)), name(chain.get(parts - 1)), referenceCatalog);
                Relation target = references.get(source);
                if (target != null && !target.equals(source)) {
                    rename(edits, chain.get(parts - 2), target.schema());
                    if (parts == 3) {
                        rename(edits, chain.get(0), target.catalog());
                    }
                    break;
                }
            }
        }
        StringBuilder remapped = new StringBuilder(query);
        // Edits are applied from the end, so earlier offsets stay valid.
        edits.descendingMap().forEach((token, name) -> remapped.replace(token.start(), token.end(), name));
        return remapped.toString();
    }

    /**
     * A form of the query for comparing definitions: comments and spacing dropped, names unquoted and
     * lower-cased, string literals kept as they are.
     */
    static String canonical(String query) throws DatabaseException {
        return tokens(query).stream().map(MatchResult::group)
                .map(text -> isName(text) ? "\"" + name(text).toLowerCase(Locale.ROOT) + "\"" : text)
                .collect(Collectors.joining(" "));
    }

    private static void read(String query, List<MatchResult> chain, Map<Relation, Relation> schemas,
            String referenceCatalog, Map<Relation, Relation> references, Map<MatchResult, String> edits) {
        int parts = chain.size();
        if (parts > 3) {
            throw new IllegalArgumentException("Cannot read relation name "
                    + query.substring(chain.get(0).start(), chain.get(parts - 1).end()));
        }
        Relation source = Relation.of(parts == 3 ? name(chain.get(0)) : null,
                parts > 1 ? name(chain.get(parts - 2)) : null, name(chain.get(parts - 1)), referenceCatalog);
        Relation schema = parts > 1 ? schemas.get(new Relation(source.catalog(), source.schema(), "")) : null;
        if (schema == null) {
            references.put(source, source);
            return;
        }
        rename(edits, chain.get(parts - 2), schema.schema());
        if (parts == 3) {
            rename(edits, chain.get(0), schema.catalog());
        }
        references.put(source, new Relation(schema.catalog(), schema.schema(), source.name()));
    }

    // The new name is quoted as the old one was
    private static void rename(Map<MatchResult, String> edits, MatchResult token, String name) {
        char quote = token.group().charAt(0);
        edits.put(token, quote == '"' || quote == '`'
                ? quote + name.replace(String.valueOf(quote), String.valueOf(quote).repeat(2)) + quote : name);
    }

    private static boolean isName(String text) {
        return text.matches("[\\w$\"`*].*");
    }

    private static String name(MatchResult token) {
        return name(token.group());
    }

    private static String name(String text) {
        char quote = text.charAt(0);
        return quote == '"' || quote == '`' ? text.substring(1, text.length() - 1)
                .replace(String.valueOf(quote).repeat(2), String.valueOf(quote)) : text;
    }

    private static List<MatchResult> tokens(String query) throws DatabaseException {
        List<MatchResult> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(query);
        while (matcher.find()) {
            String text = matcher.group();
            if (text.equals("'") || text.equals("\"") || text.equals("`")
                    || (query.startsWith("/*", matcher.start()) && !text.startsWith("/*"))) {
                throw new DatabaseException("Cannot read view query: unterminated " + text + " at offset "
                        + matcher.start());
            }
            if (!text.isBlank() && !text.startsWith("--") && !text.startsWith("/*")) {
                tokens.add(matcher.toMatchResult());
            }
        }
        return tokens;
    }
}
