// Stand-in for the kd.bos platform: the small expression evaluator of the in-memory data sets.
package kd.bos.stub;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataType;

/** One parsed item: literals, paths, arithmetic, comparisons, and/or, is null, case, Int/Round/BigDecimal/tochar. */
final class Expr {
    interface Node {
        Object eval(Function<String, Object> env);
    }

    private static final Set<String> KEYWORDS = Set.of("and", "or", "is", "not", "null", "case", "when", "then",
            "else", "end", "as");

    final Node node;
    final String name;
    final String path;
    final Set<String> paths;

    private Expr(Node node, String name, String path, Set<String> paths) {
        this.node = node;
        this.name = name;
        this.path = path;
        this.paths = paths;
    }

    Object eval(Function<String, Object> env) {
        return node.eval(env);
    }

    /** A comma separated select list; each item may carry an alias, with or without `as`. */
    static List<Expr> list(String text) {
        Parser p = new Parser(text);
        List<Expr> items = new ArrayList<>();
        do {
            items.add(p.item(true));
        } while (p.accept(","));
        p.end();
        return items;
    }

    /** One expression without alias (where, addField). */
    static Expr one(String text) {
        Parser p = new Parser(text);
        Expr e = p.item(false);
        p.end();
        return e;
    }

    private static final class Parser {
        private final String text;
        private final List<String> toks = new ArrayList<>();
        private int pos;
        private Set<String> paths;

        Parser(String s) {
            text = s;
            int n = s.length();
            for (int i = 0; i < n; ) {
                char c = s.charAt(i);
                int j = i + 1;
                if (Character.isWhitespace(c)) {
                    i++;
                    continue;
                }
                if (c == '\'') {
                    while (true) {
                        if (j >= n) {
                            throw bad("unclosed quote");
                        }
                        if (s.charAt(j++) == '\'') {
                            if (j < n && s.charAt(j) == '\'') {
                                j++;
                            } else {
                                break;
                            }
                        }
                    }
                } else if (Character.isDigit(c)) {
                    while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                        j++;
                    }
                } else if (Character.isLetter(c) || c == '_') {
                    while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
                        j++;
                    }
                } else if ((c == '>' || c == '<' || c == '!') && j < n && (s.charAt(j) == '=' || c == '<' && s.charAt(j) == '>')) {
                    j++;
                }
                toks.add(s.substring(i, j));
                i = j;
            }
        }

        IllegalArgumentException bad(String what) {
            return new IllegalArgumentException("expression '" + text + "': " + what);
        }

        String peek() {
            return pos < toks.size() ? toks.get(pos) : null;
        }

        boolean is(String t) {
            return t.equalsIgnoreCase(peek() == null ? "" : peek());
        }

        boolean accept(String t) {
            if (is(t)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String t) {
            if (!accept(t)) {
                throw bad("expected " + t + " at " + peek());
            }
        }

        void end() {
            if (peek() != null) {
                throw bad("unexpected " + peek());
            }
        }

        boolean ident(String t) {
            return t != null && (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_') && !KEYWORDS.contains(t.toLowerCase());
        }

        Expr item(boolean alias) {
            int start = pos;
            paths = new LinkedHashSet<>();
            Node n = or();
            String path = pos == start + 1 && ident(toks.get(start)) ? toks.get(start) : null;
            String name = path != null ? path : String.join("", toks.subList(start, pos));
            if (alias && (accept("as") || ident(peek()))) {
                if (!ident(peek())) {
                    throw bad("alias expected");
                }
                name = toks.get(pos++);
            }
            return new Expr(n, name, path, paths);
        }

        Node or() {
            Node l = and();
            while (accept("or")) {
                Node a = l, b = and();
                l = env -> truth(a.eval(env)) || truth(b.eval(env));
            }
            return l;
        }

        Node and() {
            Node l = cmp();
            while (accept("and")) {
                Node a = l, b = cmp();
                l = env -> truth(a.eval(env)) && truth(b.eval(env));
            }
            return l;
        }

        Node cmp() {
            Node a = add();
            if (accept("is")) {
                boolean not = accept("not");
                expect("null");
                return env -> (a.eval(env) == null) != not;
            }
            String op = peek();
            if (op == null || !Set.of("=", "!=", "<>", ">", "<", ">=", "<=").contains(op)) {
                return a;
            }
            pos++;
            Node b = add();
            return env -> {
                Object x = a.eval(env), y = b.eval(env);
                if (x == null || y == null) {
                    return false;
                }
                int c = compare(x, y);
                switch (op) {
                    case "=": return c == 0;
                    case "!=": case "<>": return c != 0;
                    case ">": return c > 0;
                    case "<": return c < 0;
                    case ">=": return c >= 0;
                    default: return c <= 0;
                }
            };
        }

        Node add() {
            Node l = mul();
            while (is("+") || is("-")) {
                char op = toks.get(pos++).charAt(0);
                Node a = l, b = mul();
                l = env -> arith(op, a.eval(env), b.eval(env));
            }
            return l;
        }

        Node mul() {
            Node l = unary();
            while (is("*") || is("/")) {
                char op = toks.get(pos++).charAt(0);
                Node a = l, b = unary();
                l = env -> arith(op, a.eval(env), b.eval(env));
            }
            return l;
        }

        Node unary() {
            if (accept("-")) {
                Node a = unary();
                return env -> arith('-', 0L, a.eval(env));
            }
            return primary();
        }

        Node primary() {
            String t = peek();
            if (t == null) {
                throw bad("unexpected end");
            }
            pos++;
            if (t.equals("(")) {
                Node n = or();
                expect(")");
                return n;
            }
            if (t.charAt(0) == '\'') {
                String s = t.substring(1, t.length() - 1).replace("''", "'");
                return env -> s;
            }
            if (Character.isDigit(t.charAt(0))) {
                Object v = t.contains(".") ? new BigDecimal(t) : (Object) Long.valueOf(t);
                return env -> v;
            }
            if (t.equalsIgnoreCase("null")) {
                return env -> null;
            }
            if (t.equalsIgnoreCase("case")) {
                return caseWhen();
            }
            if (!ident(t)) {
                throw bad("unexpected " + t);
            }
            if (accept("(")) {
                List<Node> args = new ArrayList<>();
                if (!accept(")")) {
                    do {
                        args.add(or());
                    } while (accept(","));
                    expect(")");
                }
                return call(t.toLowerCase(), args);
            }
            paths.add(t);
            return env -> env.apply(t);
        }

        Node caseWhen() {
            List<Node[]> whens = new ArrayList<>();
            while (accept("when")) {
                Node c = or();
                expect("then");
                whens.add(new Node[]{c, or()});
            }
            Node other = accept("else") ? or() : env -> null;
            expect("end");
            return env -> {
                for (Node[] w : whens) {
                    if (truth(w[0].eval(env))) {
                        return w[1].eval(env);
                    }
                }
                return other.eval(env);
            };
        }

        /**
         * Only int, round, bigdecimal and tochar are known here, so any other function of the
         * platform's expression language fails with an unknown function error.
         */
        Node call(String fn, List<Node> args) {
            int arity = fn.equals("round") ? 2 : 1;
            if (args.size() != arity) {
                throw bad(fn + " takes " + arity + " argument(s)");
            }
            Node a = args.get(0);
            switch (fn) {
                case "int":
                    return env -> {
                        BigDecimal d = dec(a.eval(env));
                        return d == null ? null : d.intValue();
                    };
                case "round":
                    Node n = args.get(1);
                    return env -> {
                        BigDecimal d = dec(a.eval(env)), s = dec(n.eval(env));
                        return d == null || s == null ? null : d.setScale(s.intValue(), RoundingMode.HALF_UP);
                    };
                case "bigdecimal":
                    return env -> dec(a.eval(env));
                case "tochar":
                    return env -> str(a.eval(env));
                default:
                    throw bad("unknown function " + fn);
            }
        }
    }

    static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return dec(v).signum() != 0;
        }
        return v != null && ("1".equals(v) || "true".equalsIgnoreCase(v.toString()));
    }

    static BigDecimal dec(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    static String str(Object v) {
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    /** Numbers (and numeric text against a number) by value, else natural order, else text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            try {
                return dec(a).compareTo(dec(b));
            } catch (RuntimeException e) {
                return str(a).compareTo(str(b));
            }
        }
        try {
            return ((Comparable) a).compareTo(b);
        } catch (ClassCastException e) {
            return a.toString().compareTo(b.toString());
        }
    }

    private static boolean integral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (integral(a) && integral(b)) {
            long x = ((Number) a).longValue(), y = ((Number) b).longValue();
            return op == '+' ? x + y : op == '-' ? x - y : op == '*' ? x * y : y == 0 ? null : (Object) (x / y);
        }
        BigDecimal x = dec(a), y = dec(b);
        if (x == null || y == null) {
            return null;
        }
        return op == '+' ? x.add(y) : op == '-' ? x.subtract(y) : op == '*' ? x.multiply(y)
                : y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL64);
    }

    static DataType typeOf(Object v) {
        if (v instanceof String) {
            return DataType.StringType;
        }
        if (v instanceof Long) {
            return DataType.LongType;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return DataType.IntegerType;
        }
        if (v instanceof Number) {
            return DataType.BigDecimalType;
        }
        if (v instanceof Boolean) {
            return DataType.BooleanType;
        }
        if (v instanceof java.sql.Timestamp) {
            return DataType.TimestampType;
        }
        return v instanceof java.util.Date ? DataType.DateType : DataType.AnyType;
    }
}
