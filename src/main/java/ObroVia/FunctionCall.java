package ObroVia;

/**
 * A function call such as {@code COUNT(*)} or {@code UPPER(Name)}. Its name is the function name;
 * a {@code *} argument is a column reference named "*".
 */
public class FunctionCall extends ColumnRef {

    private final ColumnList<Expression> arguments;

    public FunctionCall(String name, ColumnList<Expression> arguments) {
        super(name);
        this.arguments = arguments;
    }

    public ColumnList<Expression> getArguments() {
        return arguments;
    }

    @Override
    public String toString() {
        return getName() + "(" + arguments + ")";
    }
}
