// Stand-in for Microsoft Graph and the Azure sign-in service, for tests and tries on this machine;
// not the real service.
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The OData query options of a request: $filter, $select, $expand, $top and $skiptoken, with or
 * without the '$' and in any case. Unknown options are ignored.
 */
final class OData {

    /** A $filter expression, evaluated on one item. */
    interface Expr extends Function<JsonNode, Object> {
    }

    record Expand(String name, OData options) {
    }

    Expr filter;
    List<String> select;
    final List<Expand> expand = new ArrayList<>();
    Integer top;
    int skip;

    static OData parse(String rawQuery) {
        OData q = new OData();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                q.set(decode(kv[0]), decode(kv[1]));
            }
        }
        return q;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private void set(String name, String v) {
        switch (name.trim().toLowerCase().replaceFirst("^\\$", "")) {
            case "filter" -> filter = v.isBlank() ? null : new Parser(v).parseAll();
            case "select" -> {
                select = new ArrayList<>();
                for (String s : v.split(",")) {
                    select.add(s.trim().split("/")[0]);
                }
            }
            case "expand" -> {
                for (String x : splitTop(v, ',')) {
                    int p = x.indexOf('(');
                    OData nested = new OData();
                    if (p > 0 && x.trim().endsWith(")")) {
                        for (String kv : splitTop(x.substring(p + 1, x.lastIndexOf(')')), ';')) {
                            String[] a = kv.split("=", 2);
                            if (a.length == 2) {
                                nested.set(a[0], a[1].trim());
                            }
                        }
                    }
                    expand.add(new Expand((p > 0 ? x.substring(0, p) : x).trim(), nested));
                }
            }
            case "top" -> top = number(v);
            case "skiptoken" -> {
                String s = new String(Base64.getUrlDecoder().decode(v.trim()), StandardCharsets.UTF_8);
                skip = number(s.replaceFirst("^skip:", ""));
            }
            // Unknown options, including $orderby, $count and $search, are dropped without effect
            // here, whereas Microsoft Graph applies them on the resources that support them, so
            // results come back unsorted and without a count.
            default -> {
                // Not an option the stand-in needs.
            }
        }
    }

    private static int number(String v) {
        if (!v.trim().matches("\\d{1,9}")) {
            throw new IllegalArgumentException("Invalid value '" + v + "' for a paging query option.");
        }
        return Integer.parseInt(v.trim());
    }

    static String skipToken(int offset) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(("skip:" + offset).getBytes(StandardCharsets.UTF_8));
    }

    /** Splits at the separator where it is outside parentheses and quotes. */
    static List<String> splitTop(String s, char sep) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            quoted ^= c == '\'';
            depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
            if (!quoted && depth == 0 && c == sep) {
                out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        out.add(s.substring(start));
        return out;
    }

    boolean matches(JsonNode item) {
        return filter == null || Boolean.TRUE.equals(filter.apply(item));
    }

    // ---- values: strings, BigDecimal numbers, booleans, Instants for date literals, JSON nodes

    static Object value(JsonNode n) {
        if (n == null || n.isNull() || n.isMissingNode()) {
            return null;
        }
        return n.isTextual() ? n.asText() : n.isNumber() ? n.decimalValue() : n.isBoolean() ? n.asBoolean() : n;
    }

    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}(T\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?(Z|[+-]\\d{2}:\\d{2})?)?");

    /** A date or date-time text (or literal) as an Instant; a bare date is midnight UTC. */
    static Instant instant(Object v) {
        if (v instanceof Instant i) {
            return i;
        }
        String s = v instanceof String x ? x.trim() : "";
        if (!DATE.matcher(s).matches()) {
            return null;
        }
        try {
            return s.length() == 10 ? LocalDate.parse(s).atStartOfDay().toInstant(ZoneOffset.UTC)
                    : s.matches(".*(Z|[+-]\\d{2}:\\d{2})$") ? OffsetDateTime.parse(s).toInstant() : LocalDateTime.parse(s).toInstant(ZoneOffset.UTC);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Compares two values; null when they cannot be compared. Strings ignore case, as the directory does. */
    static Integer compare(Object a, Object b) {
        if (a instanceof Instant || b instanceof Instant) {
            Instant x = instant(a);
            Instant y = instant(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return a.toString().equalsIgnoreCase(b.toString()) ? 0 : null;
        }
        return a instanceof String x && b instanceof String y ? x.compareToIgnoreCase(y) : null;
    }

    static boolean equal(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        Integer c = compare(a, b);
        return c != null && c == 0;
    }

    private static boolean yes(Object o) {
        return Boolean.TRUE.equals(o);
    }

    /** A property of an object, matched exactly or else without regard to case. */
    static JsonNode field(JsonNode node, String name) {
        JsonNode v = node.get(name);
        return v != null ? v : node.properties().stream().filter(e -> e.getKey().equalsIgnoreCase(name))
                .map(Map.Entry::getValue).findFirst().orElse(null);
    }

    // ---- the $filter language -----------------------------------------------------------------

    private static final Pattern TOKEN = Pattern.compile("\\s*(?:(?<str>'(?:[^']|'')*')"
            + "|(?<guid>[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}(?![\\w-]))"
            + "|(?<date>\\d{4}-\\d{2}-\\d{2}(?:T\\d{2}:\\d{2}(?::\\d{2}(?:\\.\\d+)?)?(?:Z|[+-]\\d{2}:\\d{2})?)?)"
            + "|(?<num>-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)[LlDdMm]?"
            + "|(?<id>[A-Za-z_@$][\\w.@$]*(?:'(?:[^']|'')*')?)|(?<punct>[(),/]))\\s*");

    /** A recursive-descent parser that builds evaluators: or, and, not, comparison, primary. */
    static final class Parser {
        private final List<String[]> tokens = new ArrayList<>();
        private int pos;

        Parser(String text) {
            Matcher m = TOKEN.matcher(text);
            for (int at = 0; at < text.length(); at = m.end()) {
                if (!m.find(at) || m.start() != at) {
                    throw bad("syntax error at position " + at);
                }
                for (String kind : new String[] {"str", "guid", "date", "num", "id", "punct"}) {
                    if (m.group(kind) != null) {
                        tokens.add(new String[] {kind, m.group(kind)});
                        break;
                    }
                }
            }
        }

        private static IllegalArgumentException bad(String why) {
            return new IllegalArgumentException("Invalid filter clause: " + why + ".");
        }

        Expr parseAll() {
            Expr e = or();
            if (pos < tokens.size()) {
                throw bad("unexpected '" + tokens.get(pos)[1] + "'");
            }
            return e;
        }

        private boolean word(String w) {
            boolean hit = pos < tokens.size() && tokens.get(pos)[0].equals("id") && tokens.get(pos)[1].equalsIgnoreCase(w);
            pos += hit ? 1 : 0;
            return hit;
        }

        private boolean punct(String p) {
            boolean hit = pos < tokens.size() && tokens.get(pos)[1].equals(p) && tokens.get(pos)[0].equals("punct");
            pos += hit ? 1 : 0;
            return hit;
        }

        private void expect(String p) {
            if (!punct(p)) {
                throw bad("'" + p + "' expected");
            }
        }

        private Expr or() {
            return logical(this::and, "or");
        }

        private Expr and() {
            return logical(this::unary, "and");
        }

        private Expr logical(Supplier<Expr> next, String op) {
            Expr left = next.get();
            while (word(op)) {
                Expr l = left;
                Expr r = next.get();
                left = op.equals("or") ? i -> yes(l.apply(i)) || yes(r.apply(i)) : i -> yes(l.apply(i)) && yes(r.apply(i));
            }
            return left;
        }

        private Expr unary() {
            if (word("not")) {
                Expr e = unary();
                return i -> !yes(e.apply(i));
            }
            Expr left = primary();
            for (String op : new String[] {"eq", "ne", "gt", "ge", "lt", "le"}) {
                if (word(op)) {
                    Expr right = primary();
                    return i -> {
                        Object a = left.apply(i);
                        Object b = right.apply(i);
                        if (op.charAt(0) == 'e' || op.charAt(0) == 'n') {
                            return equal(a, b) == op.equals("eq");
                        }
                        Integer c = a == null || b == null ? null : compare(a, b);
                        return c != null && (op.equals("gt") ? c > 0 : op.equals("ge") ? c >= 0 : op.equals("lt") ? c < 0 : c <= 0);
                    };
                }
            }
            return left;
        }

        /** Comma-separated expressions up to the closing parenthesis. */
        private List<Expr> arguments() {
            List<Expr> list = new ArrayList<>();
            while (!punct(")")) {
                list.add(or());
                punct(",");
            }
            return list;
        }

        private Expr primary() {
            if (pos >= tokens.size()) {
                throw bad("unexpected end");
            }
            String[] t = tokens.get(pos++);
            String s = t[1];
            switch (t[0]) {
                case "str":
                    String text = s.substring(1, s.length() - 1).replace("''", "'");
                    return i -> text;
                case "guid":
                    return i -> s;
                case "date":
                    Instant at = instant(s);
                    return i -> at;
                case "num":
                    BigDecimal d = new BigDecimal(s);
                    return i -> d;
                case "punct":
                    if (!s.equals("(")) {
                        throw bad("unexpected '" + s + "'");
                    }
                    Expr e = or();
                    expect(")");
                    return e;
                default:
                    break;
            }
            if (s.matches("(?i)true|false|null")) {
                Boolean b = s.equalsIgnoreCase("null") ? null : Boolean.valueOf(s.toLowerCase());
                return i -> b;
            }
            if (s.endsWith("'")) {
                // An enumeration literal such as microsoft.graph.x'value' stands for its value.
                String text = s.substring(s.indexOf('\'') + 1, s.length() - 1);
                return i -> text;
            }
            return punct("(") ? function(s.toLowerCase()) : path(s);
        }

        private Expr function(String name) {
            List<Expr> args = arguments();
            // Only these three functions are accepted. Microsoft Graph's $filter also allows the
            // any and all lambda operators and the in operator, but here they end in an
            // invalid-clause error instead.
            if (!List.of("startswith", "endswith", "contains").contains(name) || args.size() != 2) {
                throw bad("unknown function '" + name + "' or wrong number of arguments");
            }
            return i -> {
                String a = args.get(0).apply(i) instanceof String x ? x.toLowerCase() : null;
                String b = args.get(1).apply(i) instanceof String x ? x.toLowerCase() : null;
                return a != null && b != null && (name.equals("startswith") ? a.startsWith(b) : name.equals("endswith") ? a.endsWith(b) : a.contains(b));
            };
        }

        /** A property path such as from/user/id, with type casts. */
        private Expr path(String first) {
            List<String> segs = new ArrayList<>(List.of(first));
            while (punct("/")) {
                segs.add(tokens.get(pos++)[1]);
            }
            return item -> walk(item, segs);
        }

        private static Object walk(JsonNode item, List<String> segs) {
            Object cur = item;
            for (String seg : segs) {
                if (!(cur instanceof JsonNode node) || !node.isObject()) {
                    return null;
                }
                if (seg.contains(".") && !seg.startsWith("@")) {
                    // A type cast: items of another type give null.
                    String type = node.path("@odata.type").asText("").toLowerCase();
                    if (!type.isEmpty() && !type.endsWith(seg.substring(seg.lastIndexOf('.')).toLowerCase())) {
                        return null;
                    }
                    continue;
                }
                cur = field(node, seg);
            }
            return cur instanceof JsonNode n ? value(n) : cur;
        }
    }
}
