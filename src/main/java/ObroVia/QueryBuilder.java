/*
 * Turns one SQL statement into a statement object that the driver reads. parse hands the text to
 * the nested Parser, which first tokenizes the whole string into a list ending in an END token. It
 * then walks that list by recursive descent, advancing one index, with one method per grammar
 * rule, and builds the target, ORDER BY, LIMIT and OFFSET parts. Each ? is created as a
 * ParameterExpression, placed in the expression tree and also collected in order. The statement
 * therefore keeps the same objects its trees hold, so bind fills them in place and getLimit and
 * getOffset read through them.
 */
package ObroVia;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A parsed SQL statement. {@link #parse(String)} reads:
 * <pre>
 * SELECT cols|* FROM table [[AS] alias] [WHERE cond] [ORDER BY expr [ASC|DESC], ...] [LIMIT n] [OFFSET m]
 * INSERT INTO table (col, ...) VALUES (value, ...)
 * UPDATE table SET col = value, ... [WHERE cond]
 * DELETE [FROM] table [WHERE cond]
 * EXEC|EXECUTE procedure [[@]Name = value, ...]
 * </pre>
 * A value is a string in single quotes, a number, TRUE, FALSE, NULL or a {@code ?} parameter.
 * A condition combines comparisons ({@code = <> != < <= > >=}, [NOT] LIKE, [NOT] IN (...),
 * IS [NOT] NULL) with AND, OR, NOT and parentheses. Names are plain, in double quotes or in
 * brackets; keywords are case-insensitive; a table name may carry a schema prefix.
 */
public class QueryBuilder {

    /**
     * The statement text as given; toString returns it unchanged.
     */
    private final String sql;
    private final QueryType type;
    private final QueryTarget target;
    /**
     * Never null: every statement kind passes a ColumnList, and it is empty unless a SELECT has
     * ORDER BY.
     */
    private final ColumnList<OrderItem> orderBy;
    /**
     * Null when the clause is absent; it may be a ParameterExpression whose value is known only
     * after bind.
     */
    private final LiteralValue limit;
    private final LiteralValue offset;
    private final List<ParameterExpression> parameters;

    QueryBuilder(String sql, QueryType type, QueryTarget target, ColumnList<OrderItem> orderBy, LiteralValue limit,
            LiteralValue offset, List<ParameterExpression> parameters) {
        this.sql = sql;
        this.type = type;
        this.target = target;
        this.orderBy = orderBy;
        this.limit = limit;
        this.offset = offset;
        // The wrapper stops callers from adding or removing parameters, but each
        // ParameterExpression in it can still be bound.
        this.parameters = Collections.unmodifiableList(parameters);
    }

    /**
     * Parses one statement.
     *
     * @throws RequestException for a syntax error, with its position (1-based character offset)
     */
    public static QueryBuilder parse(String sql) throws RequestException {
        // Only null is refused here; an empty or blank string gets through and fails in the parser
        // with "expected SELECT, INSERT, UPDATE, DELETE or EXEC but found the end of the
        // statement".
        if (sql == null) {
            throw ErrorFactory.create(new ErrorMessageBuilder.Builder().withMessage("The SQL statement is empty.").build());
        }
        // The Parser constructor tokenizes the whole text first, so an unclosed string or a stray
        // character fails before any grammar rule runs.
        return new Parser(sql).statement();
    }

    public QueryType getType() {
        return type;
    }

    public QueryTarget getTarget() {
        return target;
    }

    /** The ORDER BY items; empty when there is no ORDER BY. */
    public ColumnList<OrderItem> getOrderBy() {
        return orderBy;
    }

    /** The row limit from LIMIT, or -1 when there is none. */
    public int getLimit() {
        // An unbound ? parameter, whose value is NULL, also yields -1, as does a bound value that
        // toCount rejects.
        return count(limit, -1);
    }

    /** The number of rows to skip, 0 when there is no OFFSET. */
    public int getOffset() {
        // As with LIMIT, an unbound or unusable OFFSET value reads as 0 rather than raising an
        // error.
        return count(offset, 0);
    }

    /** The {@code ?} parameters in order of appearance; the first has index 1. */
    public List<ParameterExpression> getParameters() {
        return parameters;
    }

    /**
     * Gives the {@code ?} parameters their values, the first value to parameter 1. Binding again
     * replaces the values.
     *
     * @throws RequestException when the number of values differs from the number of parameters, or
     *                          a LIMIT or OFFSET parameter is not a count
     */
    public void bind(List<Object> values) throws RequestException {
        // A null list counts as zero values, so it passes only for a statement that has no
        // parameters.
        int given = values == null ? 0 : values.size();
        if (given != parameters.size()) {
            throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("The statement has {0} parameter(s), but {1} value(s) were given.",
                    new Object[]{String.valueOf(parameters.size()), String.valueOf(given)}).build());
        }
        // The values are stored before the count checks run, so if LIMIT or OFFSET then fails, the
        // parameters keep the new values.
        for (int i = 0; i < given; i++) {
            parameters.get(i).bind(values.get(i));
        }
        // Position -1 makes checkCount word the error without a syntax position, because the value
        // came from bind and not from the text; literal counts were already checked at parse time
        // and pass again here.
        checkCount(limit, "LIMIT", -1);
        checkCount(offset, "OFFSET", -1);
    }

    @Override
    public String toString() {
        return sql;
    }

    /**
     * Example: LIMIT 10 gives 10, while a value of 2.5 makes intValueExact throw and the default
     * comes back; checkCount reports bad values at parse or bind time, so the getters never throw.
     */
    private static int count(LiteralValue value, int defaultValue) {
        if (value == null || value.getValue().isNull()) {
            return defaultValue;
        }
        try {
            return toCount(value.getValue().getObject());
        } catch (NumberFormatException | ArithmeticException e) {
            return defaultValue;
        }
    }

    // A row count: a whole, non-negative number that fits an int.
    private static int toCount(Object value) {
        // A BigDecimal, which the parser makes for decimals and for integers beyond the long
        // range, is used as it is; any other value is turned into text with SqlValue.toText,
        // trimmed and parsed, and text that is not a number throws NumberFormatException.
        BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(SqlValue.toText(value).trim());
        // intValueExact throws ArithmeticException for a fraction such as 2.5 or for a value
        // beyond the int range such as 3000000000; 2.0 passes as 2.
        int result = number.intValueExact();
        // A negative count is rejected with NumberFormatException, one of the two exception types
        // that both callers catch.
        if (result < 0) {
            throw new NumberFormatException();
        }
        return result;
    }

    // Checks a LIMIT/OFFSET value; position is the statement offset, or -1 after binding.
    private static void checkCount(LiteralValue value, String clause, int position) throws RequestException {
        // An unbound parameter cannot be judged yet, so LIMIT ? passes parsing and is checked when
        // bind calls this method again.
        if (value == null || (value instanceof ParameterExpression && !((ParameterExpression) value).isBound())) {
            return;
        }
        try {
            // A NULL value skips the body and falls through to the error, so LIMIT NULL is refused
            // just as a negative count is.
            if (!value.getValue().isNull()) {
                toCount(value.getValue().getObject());
                return;
            }
        } catch (NumberFormatException | ArithmeticException e) {
            // reported below
        }
        // The message starts in lower case with "the" so that it can follow the syntax prefix.
        String problem = "the " + clause + " value must be a whole number of at least 0, not " + value.getValue() + ".";
        // Without a position, the leading "t" becomes "T" so the text starts a sentence; with one,
        // the 0-based offset is shown 1-based, so offset 20 is reported as position 21.
        throw ErrorFactory.create(new ErrorMessageBuilder.Builder().withMessage(position < 0 ? "T" + problem.substring(1)
                : "Syntax error at position " + (position + 1) + ": " + problem).build());
    }

    /** One token of the statement text. */
    private static final class Token {
        /**
         * IDENT covers keywords as well: isKeyword and RESERVED tell keywords apart only by their
         * text.
         */
        static final int IDENT = 0;
        static final int QUOTED_IDENT = 1;
        static final int STRING = 2;
        static final int NUMBER = 3;
        static final int PARAM = 4;
        static final int SYMBOL = 5;
        /**
         * Appended once as the last token, so lookahead always finds a token and never runs past
         * the list.
         */
        static final int END = 6;

        final int kind;
        final String text;
        /**
         * The 0-based offset of the token's first character, including an opening quote or
         * bracket; error messages add 1.
         */
        final int position;

        Token(int kind, String text, int position) {
            this.kind = kind;
            this.text = text;
            this.position = position;
        }

        /**
         * Renders the token found in an error message; a string is quoted again with its inner
         * quotes doubled, so it reads as it would in SQL.
         */
        String describe() {
            switch (kind) {
                case END:
                    return "the end of the statement";
                case STRING:
                    return "'" + text.replace("'", "''") + "'";
                case QUOTED_IDENT:
                    // A quoted name is shown in double quotes even when it was written in
                    // brackets.
                    return "\"" + text + "\"";
                default:
                    return "'" + text + "'";
            }
        }
    }

    /** The recursive-descent parser. */
    private static final class Parser {

        /**
         * isName refuses these words as names and operand refuses them as columns; NULL, TRUE and
         * FALSE are listed too, but operand routes them to value() before this check.
         */
        private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList(
                "SELECT", "FROM", "WHERE", "AND", "OR", "NOT", "IN", "IS", "NULL", "LIKE", "ORDER", "BY", "ASC",
                "DESC", "LIMIT", "OFFSET", "INSERT", "INTO", "VALUES", "UPDATE", "SET", "DELETE", "EXEC", "EXECUTE",
                "AS", "TRUE", "FALSE"));

        private final String sql;
        private final List<Token> tokens;
        /**
         * Filled by value() in the order that ? tokens are reached; since the index only moves
         * forward, this is their left-to-right order in the text.
         */
        private final List<ParameterExpression> parameters = new ArrayList<ParameterExpression>();
        /**
         * The index of the current token in tokens; it only ever moves forward.
         */
        private int next = 0;

        Parser(String sql) throws RequestException {
            this.sql = sql;
            this.tokens = tokenize(sql);
        }

        QueryBuilder statement() throws RequestException {
            QueryBuilder query;
            if (isKeyword("SELECT")) {
                query = select();
            } else if (isKeyword("INSERT")) {
                query = insert();
            } else if (isKeyword("UPDATE")) {
                query = update();
            } else if (isKeyword("DELETE")) {
                query = delete();
            } else if (isKeyword("EXEC") || isKeyword("EXECUTE")) {
                query = execute();
            } else {
                throw error("SELECT, INSERT, UPDATE, DELETE or EXEC");
            }
            // One trailing semicolon is allowed; anything after it, even a second statement, fails
            // the END check below.
            if (isSymbol(";")) {
                next++;
            }
            if (peek().kind != Token.END) {
                throw error("the end of the statement");
            }
            return query;
        }

        private QueryBuilder select() throws RequestException {
            expectKeyword("SELECT");
            LiteralValue limit = null;
            LiteralValue offset = null;
            ColumnList<Column> columns = null;
            // SELECT * leaves columns null rather than an empty list.
            if (!acceptSymbol("*")) {
                columns = new ColumnList<Column>();
                do {
                    columns.add(selectItem());
                } while (acceptSymbol(","));
            }
            expectKeyword("FROM");
            String table = tableName();
            // The alias is parsed and discarded. Without AS, a name is taken only if it is not
            // reserved, so in "FROM t WHERE", WHERE is not read as an alias.
            if (acceptKeyword("AS")) {
                identifier("a table alias");
            } else if (isName()) {
                identifier("a table alias");
            }
            // The condition starts at or(), the weakest operator, so the whole AND/OR/NOT tree is
            // read.
            Expression where = acceptKeyword("WHERE") ? or() : null;
            ColumnList<OrderItem> orderBy = new ColumnList<OrderItem>();
            if (acceptKeyword("ORDER")) {
                expectKeyword("BY");
                do {
                    // Each item is an operand, so a column, a function call or a constant can be
                    // sorted on.
                    Expression item = operand();
                    SortOrder direction = SortOrder.Asc;
                    if (acceptKeyword("DESC")) {
                        direction = SortOrder.Desc;
                    } else {
                        // ASC is optional and is also the default direction.
                        acceptKeyword("ASC");
                    }
                    orderBy.add(new OrderItem(item, direction));
                } while (acceptSymbol(","));
            }
            // LIMIT must come before OFFSET: "OFFSET 5 LIMIT 10" reads OFFSET and then fails at
            // the END check on LIMIT.
            if (acceptKeyword("LIMIT")) {
                // count checks a literal right away and reports it at the value's position; a ? is
                // checked later, in bind.
                limit = count("LIMIT");
            }
            if (acceptKeyword("OFFSET")) {
                offset = count("OFFSET");
            }
            return new QueryBuilder(sql, QueryType.SELECT, new QueryTarget(table, columns, where), orderBy, limit, offset,
                    parameters);
        }

        private Column selectItem() throws RequestException {
            Expression expression = operand();
            String alias = null;
            if (acceptKeyword("AS")) {
                alias = identifier("a column alias");
            } else if (isName()) {
                alias = identifier("a column alias");
            }
            if (alias == null) {
                // Without an alias, a column is named by its bare name with any qualifier dropped,
                // and any other expression by its toString text.
                alias = expression instanceof ColumnRef ? ((ColumnRef) expression).getName() : expression.toString();
            }
            return new Column(alias, expression);
        }

        private QueryBuilder insert() throws RequestException {
            expectKeyword("INSERT");
            expectKeyword("INTO");
            String table = tableName();
            expectSymbol("(");
            List<String> names = new ArrayList<String>();
            do {
                names.add(identifier("a column name"));
            } while (acceptSymbol(","));
            expectSymbol(")");
            expectKeyword("VALUES");
            Token open = expectSymbol("(");
            ColumnList<Column> columns = new ColumnList<Column>();
            do {
                Token at = peek();
                Expression value = value();
                // This is checked before adding, so the error points at the first surplus value:
                // with columns (a, b) and VALUES (1, 2, 3) it reports the position of 3.
                if (columns.size() == names.size()) {
                    throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("Syntax error at position {0}: {1} column(s) are named, but more values are given.",
                            new Object[]{String.valueOf(at.position + 1), String.valueOf(names.size())}).build());
                }
                // Values pair with names by position, so the n-th value goes to the n-th named
                // column.
                columns.add(new Column(names.get(columns.size()), value));
            } while (acceptSymbol(","));
            expectSymbol(")");
            // Too few values are found only after the list closes, and they are reported at the
            // opening parenthesis of VALUES.
            if (columns.size() != names.size()) {
                throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("Syntax error at position {0}: {1} column(s) are named, but {2} value(s) are given.",
                        new Object[]{String.valueOf(open.position + 1), String.valueOf(names.size()), String.valueOf(columns.size())}).build());
            }
            return new QueryBuilder(sql, QueryType.INSERT, new QueryTarget(table, columns, null),
                    new ColumnList<OrderItem>(), null, null, parameters);
        }

        private QueryBuilder update() throws RequestException {
            expectKeyword("UPDATE");
            String table = tableName();
            expectKeyword("SET");
            ColumnList<Column> columns = new ColumnList<Column>();
            do {
                String name = identifier("a column name");
                expectSymbol("=");
                // Assigned values go through value(), so only constants and parameters are
                // allowed; SET a = b fails with "expected a value".
                columns.add(new Column(name, value()));
            } while (acceptSymbol(","));
            Expression where = acceptKeyword("WHERE") ? or() : null;
            return new QueryBuilder(sql, QueryType.UPDATE, new QueryTarget(table, columns, where),
                    new ColumnList<OrderItem>(), null, null, parameters);
        }

        private QueryBuilder delete() throws RequestException {
            expectKeyword("DELETE");
            // FROM is optional, so DELETE t and DELETE FROM t parse the same.
            acceptKeyword("FROM");
            String table = tableName();
            Expression where = acceptKeyword("WHERE") ? or() : null;
            return new QueryBuilder(sql, QueryType.DELETE, new QueryTarget(table, null, where),
                    new ColumnList<OrderItem>(), null, null, parameters);
        }

        private QueryBuilder execute() throws RequestException {
            // Skips EXEC or EXECUTE, whichever one statement() matched.
            next++;
            String procedure = tableName();
            ColumnList<Column> inputs = new ColumnList<Column>();
            // Arguments start only if a name follows the procedure; tokenize lets @ start an
            // identifier, so @Name arrives as one IDENT token.
            if (peek().kind == Token.IDENT || peek().kind == Token.QUOTED_IDENT) {
                do {
                    Token name = peek();
                    // After a comma, another parameter name is required; a value or symbol there
                    // is an error.
                    if (name.kind != Token.IDENT && name.kind != Token.QUOTED_IDENT) {
                        throw error("a parameter name");
                    }
                    next++;
                    expectSymbol("=");
                    // A leading @ is dropped from plain names only: @Top = 5 and Top = 5 give the
                    // same input, but a quoted "@Top" keeps its @.
                    inputs.add(new Column(name.kind == Token.IDENT && name.text.startsWith("@")
                            ? name.text.substring(1) : name.text, value()));
                } while (acceptSymbol(","));
            }
            return new QueryBuilder(sql, QueryType.EXECUTE, new QueryTarget(procedure, inputs, null),
                    new ColumnList<OrderItem>(), null, null, parameters);
        }

        // OR binds weakest, then AND, then NOT.
        private Expression or() throws RequestException {
            // The loop builds a left-leaning tree: a OR b OR c becomes (a OR b) OR c.
            Expression left = and();
            while (acceptKeyword("OR")) {
                left = new BinaryExpression(left, LogicalOperator.Or, and());
            }
            return left;
        }

        private Expression and() throws RequestException {
            Expression left = not();
            while (acceptKeyword("AND")) {
                left = new BinaryExpression(left, LogicalOperator.And, not());
            }
            return left;
        }

        private Expression not() throws RequestException {
            if (acceptKeyword("NOT")) {
                // NOT calls itself, so NOT NOT x nests two NotExpressions; it binds tighter than
                // AND, so NOT x = 1 AND y = 2 is (NOT x = 1) AND y = 2.
                return new NotExpression(not());
            }
            return predicate();
        }

        private Expression predicate() throws RequestException {
            // A parenthesis here always opens a grouped condition; operand accepts none, so (a) =
            // 1 fails at the closing parenthesis.
            if (acceptSymbol("(")) {
                Expression inner = or();
                expectSymbol(")");
                return inner;
            }
            Expression left = operand();
            if (acceptKeyword("IS")) {
                boolean negated = acceptKeyword("NOT");
                expectKeyword("NULL");
                // IS [NOT] NULL has no right side, so it is stored as null, which checkExpression
                // and matchComparison both accept.
                return new ComparisonExpression(left, negated ? ComparisonOperator.IS_NOT_NULL : ComparisonOperator.IS_NULL,
                        null);
            }
            // This is the postfix form (x NOT LIKE, x NOT IN); it wraps the comparison in a
            // NotExpression instead of using a separate operator.
            boolean negated = acceptKeyword("NOT");
            Expression comparison;
            if (acceptKeyword("LIKE")) {
                comparison = new ComparisonExpression(left, ComparisonOperator.LIKE, operand());
            } else if (acceptKeyword("IN")) {
                expectSymbol("(");
                ColumnList<Expression> items = new ColumnList<Expression>();
                do {
                    items.add(operand());
                } while (acceptSymbol(","));
                expectSymbol(")");
                // The list items are operands, so they may be columns or function calls as well as
                // values.
                comparison = new ComparisonExpression(left, ComparisonOperator.IN, new ExpressionList(items));
            } else if (negated) {
                // Only LIKE and IN may follow a postfix NOT, so x NOT = 1 is refused here.
                throw error("LIKE or IN after NOT");
            } else {
                ComparisonOperator operator = comparisonOperator();
                if (operator == null) {
                    throw error("a comparison operator");
                }
                // Only one comparison is read; in a < b < c, the second < is left over and fails
                // later at the END check.
                comparison = new ComparisonExpression(left, operator, operand());
            }
            return negated ? new NotExpression(comparison) : comparison;
        }

        private ComparisonOperator comparisonOperator() {
            Token token = peek();
            if (token.kind != Token.SYMBOL) {
                return null;
            }
            ComparisonOperator operator;
            // <> and != both map to NOT_EQUAL; tokenize has already joined the two-character forms
            // into single tokens.
            switch (token.text) {
                case "=":
                    operator = ComparisonOperator.EQUAL;
                    break;
                case "<>":
                case "!=":
                    operator = ComparisonOperator.NOT_EQUAL;
                    break;
                case "<":
                    operator = ComparisonOperator.LESS_THAN;
                    break;
                case "<=":
                    operator = ComparisonOperator.LESS_OR_EQUAL;
                    break;
                case ">":
                    operator = ComparisonOperator.GREATER_THAN;
                    break;
                case ">=":
                    operator = ComparisonOperator.GREATER_OR_EQUAL;
                    break;
                default:
                    return null;
            }
            // The token is consumed only on a match, so any other token is left for the caller's
            // error message.
            next++;
            return operator;
        }

        // A column reference, a function call or a value.
        private Expression operand() throws RequestException {
            Token token = peek();
            // NULL, TRUE and FALSE are IDENT tokens but go on to value(); any other reserved word
            // is refused, so WHERE FROM = 1 fails with "expected a column name or a value".
            if (token.kind == Token.IDENT && !isValueKeyword(token)) {
                if (RESERVED.contains(token.text.toUpperCase())) {
                    throw error("a column name or a value");
                }
                // Looking one token ahead is in range, because the current token is not END and
                // END always follows it; a name directly followed by ( is a function call, such as
                // COUNT(*).
                if (tokens.get(next + 1).kind == Token.SYMBOL && tokens.get(next + 1).text.equals("(")) {
                    next += 2;
                    ColumnList<Expression> arguments = new ColumnList<Expression>();
                    // * is accepted only as the whole argument list, and it is stored as a column
                    // named *.
                    if (acceptSymbol("*")) {
                        arguments.add(new ColumnRef("*"));
                    } else if (!isSymbol(")")) {
                        do {
                            arguments.add(operand());
                        } while (acceptSymbol(","));
                    }
                    expectSymbol(")");
                    return new FunctionCall(token.text, arguments);
                }
                return columnRef();
            } else if (token.kind == Token.QUOTED_IDENT) {
                // A quoted name is always a column, even when its text is a keyword, and it is
                // never a function call.
                return columnRef();
            } else if (token.kind == Token.IDENT || token.kind == Token.PARAM || token.kind == Token.STRING
                    || token.kind == Token.NUMBER || isSymbol("-") || isSymbol("+")) {
                // An IDENT reaching this line can only be NULL, TRUE or FALSE; a leading + or - is
                // handed to value(), which needs a number right after it.
                return value();
            }
            throw error("a column name or a value");
        }

        private ColumnRef columnRef() throws RequestException {
            String name = identifier("a column name");
            ColumnName qualifier = null;
            // Each dot shifts the parts along: a.b.c ends with qualifier b and name c, and a is
            // dropped.
            while (acceptSymbol(".")) {
                qualifier = new ColumnName(name);
                name = identifier("a column name");
            }
            return new ColumnRef(qualifier, name);
        }

        // A constant: a string, a signed number, TRUE, FALSE, NULL or a parameter.
        private LiteralValue value() throws RequestException {
            Token token = peek();
            if (token.kind == Token.PARAM) {
                next++;
                // Each ? gets a new object that is both registered here and returned into the
                // tree, so binding it later changes what the tree sees.
                ParameterExpression parameter = new ParameterExpression();
                parameters.add(parameter);
                return parameter;
            } else if (token.kind == Token.STRING) {
                next++;
                // The text arrives with doubled quotes already collapsed to one by tokenize.
                return new LiteralValue(token.text);
            } else if (token.kind == Token.NUMBER) {
                next++;
                return new LiteralValue(number(token.text, false));
            } else if (token.kind == Token.SYMBOL && (token.text.equals("-") || token.text.equals("+"))
                    && tokens.get(next + 1).kind == Token.NUMBER) {
                next += 2;
                // next has moved past both tokens, so next - 1 is the number token.
                return new LiteralValue(number(tokens.get(next - 1).text, token.text.equals("-")));
            } else if (isValueKeyword(token)) {
                next++;
                String word = token.text.toUpperCase();
                // Matched case-insensitively: NULL becomes a Java null, and TRUE or FALSE becomes
                // a Boolean.
                return new LiteralValue(word.equals("NULL") ? null : Boolean.valueOf(word.equals("TRUE")));
            }
            throw error("a value");
        }

        private LiteralValue count(String clause) throws RequestException {
            // The first token is kept so that an error points at the start of the value, such as
            // the sign of -1.
            Token token = peek();
            LiteralValue value = value();
            checkCount(value, clause, token.position);
            return value;
        }

        private static Object number(String text, boolean negative) {
            // Example: 42 has no '.', 'e' or 'E' and fits a long, so it becomes Long 42; 1.5, 1e3
            // and 99999999999999999999 stay BigDecimal. The sign is applied before the range test,
            // so -9223372036854775808 still becomes a Long.
            BigDecimal number = new BigDecimal(text);
            if (negative) {
                number = number.negate();
            }
            if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0
                    && number.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) >= 0
                    && number.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0) {
                return Long.valueOf(number.longValueExact());
            }
            return number;
        }

        // A table or procedure name; a schema or catalog prefix is dropped.
        private String tableName() throws RequestException {
            // Only the last dotted part is kept, so dbo.Users gives Users.
            String name = identifier("a table name");
            while (acceptSymbol(".")) {
                name = identifier("a table name");
            }
            return name;
        }

        private String identifier(String what) throws RequestException {
            Token token = peek();
            if (isName()) {
                next++;
                return token.text;
            }
            throw error(what);
        }

        // A plain identifier that is not a keyword, or a quoted one.
        private boolean isName() {
            Token token = peek();
            // A quoted name counts even when its text is a keyword; a plain identifier counts only
            // when it is not reserved.
            return token.kind == Token.QUOTED_IDENT
                    || (token.kind == Token.IDENT && !RESERVED.contains(token.text.toUpperCase()));
        }

        private static boolean isValueKeyword(Token token) {
            return token.kind == Token.IDENT && (token.text.equalsIgnoreCase("NULL") || token.text.equalsIgnoreCase("TRUE")
                    || token.text.equalsIgnoreCase("FALSE"));
        }

        private Token peek() {
            // Never out of range: each method advances only after matching a token that is not
            // END, and END is last.
            return tokens.get(next);
        }

        private boolean isKeyword(String keyword) {
            // Keywords match case-insensitively, and only as plain identifiers; a quoted "SELECT"
            // is QUOTED_IDENT and never a keyword.
            return peek().kind == Token.IDENT && peek().text.equalsIgnoreCase(keyword);
        }

        private boolean acceptKeyword(String keyword) {
            if (isKeyword(keyword)) {
                next++;
                return true;
            }
            return false;
        }

        private void expectKeyword(String keyword) throws RequestException {
            if (!acceptKeyword(keyword)) {
                throw error(keyword);
            }
        }

        private boolean isSymbol(String symbol) {
            return peek().kind == Token.SYMBOL && peek().text.equals(symbol);
        }

        private boolean acceptSymbol(String symbol) {
            if (isSymbol(symbol)) {
                next++;
                return true;
            }
            return false;
        }

        private Token expectSymbol(String symbol) throws RequestException {
            // The token is taken before it is accepted, so callers get the symbol's position;
            // insert uses it to report a value count mismatch.
            Token token = peek();
            if (!acceptSymbol(symbol)) {
                throw error("'" + symbol + "'");
            }
            return token;
        }

        /**
         * Returns the exception instead of throwing it, so callers write throw error(...); the
         * message names the current token at its 1-based position.
         */
        private RequestException error(String expected) {
            Token token = peek();
            return ErrorFactory.create(new ErrorMessageBuilder.Builder().format("Syntax error at position {0}: expected {1} but found {2}.",
                    new Object[]{String.valueOf(token.position + 1), expected, token.describe()}).build());
        }

        private static List<Token> tokenize(String sql) throws RequestException {
            List<Token> tokens = new ArrayList<Token>();
            int i = 0;
            int n = sql.length();
            // Each pass either skips whitespace or a comment, or consumes exactly one token, and
            // leaves i just past it.
            while (i < n) {
                char c = sql.charAt(i);
                int start = i;
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                    // A -- comment runs up to the newline, which the whitespace branch then skips;
                    // at the end of the text the comment simply ends.
                    while (i < n && sql.charAt(i) != '\n') {
                        i++;
                    }
                } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                    int end = sql.indexOf("*/", i + 2);
                    if (end < 0) {
                        throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("Syntax error at position {0}: the comment is not closed.", new Object[]{String.valueOf(start + 1)}).build());
                    }
                    i = end + 2;
                } else if (c == '\'' || c == '"' || c == '[') {
                    // A single quote makes a string; a double quote or a bracket makes a quoted
                    // name, closed by the same quote or by ].
                    char close = c == '[' ? ']' : c;
                    StringBuilder text = new StringBuilder();
                    i++;
                    while (true) {
                        if (i >= n) {
                            throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("Syntax error at position {0}: the {1} is not closed.",
                                    new Object[]{String.valueOf(start + 1), c == '\'' ? "string" : "quoted name"}).build());
                        }
                        char d = sql.charAt(i++);
                        if (d == close) {
                            // A doubled closing character stands for one: 'it''s' reads it's, and
                            // [a]]b] reads a]b.
                            if (i < n && sql.charAt(i) == close) {
                                i++;
                            } else {
                                break;
                            }
                        }
                        text.append(d);
                    }
                    // The position is that of the opening quote or bracket, not of the first
                    // character inside.
                    tokens.add(new Token(c == '\'' ? Token.STRING : Token.QUOTED_IDENT, text.toString(), start));
                } else if (Character.isLetter(c) || c == '_' || c == '@' || c == '#') {
                    while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || "_@#$".indexOf(sql.charAt(i)) >= 0)) {
                        i++;
                    }
                    tokens.add(new Token(Token.IDENT, sql.substring(start, i), start));
                } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)))) {
                    while (i < n && Character.isDigit(sql.charAt(i))) {
                        i++;
                    }
                    if (i < n && sql.charAt(i) == '.') {
                        i++;
                        while (i < n && Character.isDigit(sql.charAt(i))) {
                            i++;
                        }
                    }
                    if (i < n && (sql.charAt(i) == 'e' || sql.charAt(i) == 'E')) {
                        int exponent = i + 1;
                        if (exponent < n && (sql.charAt(exponent) == '+' || sql.charAt(exponent) == '-')) {
                            exponent++;
                        }
                        if (exponent < n && Character.isDigit(sql.charAt(exponent))) {
                            i = exponent;
                            while (i < n && Character.isDigit(sql.charAt(i))) {
                                i++;
                            }
                        }
                    }
                    tokens.add(new Token(Token.NUMBER, sql.substring(start, i), start));
                } else if (c == '?') {
                    i++;
                    tokens.add(new Token(Token.PARAM, "?", start));
                } else if ((c == '<' || c == '>' || c == '!') && i + 1 < n
                        && (sql.charAt(i + 1) == '=' || (c == '<' && sql.charAt(i + 1) == '>'))) {
                    i += 2;
                    tokens.add(new Token(Token.SYMBOL, sql.substring(start, i), start));
                } else if ("=<>(),.;*+-".indexOf(c) >= 0) {
                    i++;
                    tokens.add(new Token(Token.SYMBOL, String.valueOf(c), start));
                } else {
                    throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("Syntax error at position {0}: unexpected character '{1}'.", new Object[]{String.valueOf(start + 1), String.valueOf(c)}).build());
                }
            }
            // END sits at offset n, so an error found there reports the text length plus 1 as its
            // position.
            tokens.add(new Token(Token.END, "", n));
            return tokens;
        }
    }
}
