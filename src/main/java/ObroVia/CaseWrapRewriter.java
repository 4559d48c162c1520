package ObroVia;

import java.util.Iterator;

// Turns IF(...) into CASE with a null leading operand followed by the same arguments.
final class CaseWrapRewriter implements Rewriter {
    @Override
    public Expression rewrite(Column inputExpr) throws Exception {
        // Callers must check isIfExpression first, or this cast fails.
        FunctionCall fc = (FunctionCall) inputExpr;
        ColumnList cols = new ColumnList();
        // A null leading operand makes a searched CASE. Example: IF(c, a, b) becomes CASE(null, c,
        // a, b).
        cols.add(null);
        Iterator it = fc.getArguments().iterator();
        while (it.hasNext()) {
            cols.add((Expression) it.next());
        }
        return new FunctionCall("CASE", fc.getAlias(), cols);
    }

    @Override
    public boolean isIfExpression(Column e) {
        return (e instanceof FunctionCall) && ConfigUtils.equalsIgnoreCase("IF", e.getName());
    }
}
