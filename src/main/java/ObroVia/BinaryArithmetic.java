/*
 * Evaluates a binary arithmetic node for one row. The left operand is evaluated first, and a null
 * there returns null without evaluating the right; a null right also returns null. CONCAT always
 * joins both values as strings, and PLUS does so when the result type is VARCHAR. Otherwise
 * getResultType, worked out once from both operand types and then cached, decides whether the work
 * is done in long, double or BigDecimal. Long and double results are then narrowed to the column's
 * Java type.
 */
package ObroVia;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Types;

public final class BinaryArithmetic extends ConditionBase {
  private final ResultSource leftOperand;
  private final ResultSource rightOperand;
  private final ArithmeticOperator operator;
  /**
   * Filled by the first getResultType call and never cleared, so later rows reuse the types seen
   * then.
   */
  private DefaultValue resultType;

  public BinaryArithmetic(
      ResultSource leftOperand, ArithmeticOperator operator, ResultSource rightOperand) {
    this.leftOperand = leftOperand;
    this.operator = operator;
    this.rightOperand = rightOperand;
  }

  @Override
  public Object evaluate(Row row, ResultSetRow record) throws Exception {
    Object leftValue = leftOperand.evaluate(row, record);
    if (leftValue == null) {
      return null;
    }
    Object rightValue = rightOperand.evaluate(row, record);
    if (rightValue == null) {
      return null;
    }
    ValueAccessor accessor = row.getAccessor();
    if (ArithmeticOperator.CONCAT == operator) {
      return accessor.valueOr(leftValue, "") + accessor.valueOr(rightValue, "");
    }
    DefaultValue resultTypeValue = getResultType(row);
    // A string result type turns PLUS into concatenation
    if (ArithmeticOperator.PLUS == operator && Types.VARCHAR == resultTypeValue.typeCode) {
      return accessor.valueOr(leftValue, "") + accessor.valueOr(rightValue, "");
    }
    switch (resultTypeValue.typeCode) {
      case Types.TINYINT:
        // Computed in long and then narrowed, so overflow wraps silently: 100 + 100 gives 200,
        // which becomes -56 as a byte.
        return (byte) computeLong(row, leftValue, rightValue, operator);
      case Types.BIGINT:
        return computeLong(row, leftValue, rightValue, operator);
      case Types.NUMERIC:
      case Types.DECIMAL:
        return computeDecimal(row, leftValue, rightValue, operator);
      case Types.INTEGER:
        return (int) computeLong(row, leftValue, rightValue, operator);
      case Types.SMALLINT:
        return (short) computeLong(row, leftValue, rightValue, operator);
      case Types.FLOAT:
        return (float) computeDouble(row, leftValue, rightValue, operator);
      case Types.DOUBLE:
        return computeDouble(row, leftValue, rightValue, operator);
      // The codes 5000 to 5003 are handled like SMALLINT, INTEGER, BIGINT and DECIMAL, in that
      // order.
      case 5000:
        return (short) computeLong(row, leftValue, rightValue, operator);
      case 5001:
        return (int) computeLong(row, leftValue, rightValue, operator);
      case 5002:
        return computeLong(row, leftValue, rightValue, operator);
      case 5003:
        return computeDecimal(row, leftValue, rightValue, operator);
      default:
        throw ErrorFactory2.create(ErrorCategory.SQL, "Unable to evaluate the expression.");
    }
  }

  @Override
  public DefaultValue getResultType(Row row) throws Exception {
    if (resultType == null) {
      resultType = leftOperand.getResultType(row);
      DefaultValue rightType = rightOperand.getResultType(row);
      // The left operand's type is kept unless TypeUtils.preferOver(left, right) returns true, in
      // which case the right operand's type is used.
      if (TypeUtils.preferOver(resultType.typeCode, rightType.typeCode)) {
        resultType = rightType;
      }
    }
    return resultType;
  }

  @Override
  public boolean isConstant() throws Exception {
    return (leftOperand.isConstant() && rightOperand.isConstant());
  }

  private long computeLong(
      Row row, Object leftValue, Object rightValue, ArithmeticOperator operator) throws Exception {
    ValueAccessor accessor = row.getAccessor();
    long left = accessor.valueOr(leftValue, 0L);
    long right = accessor.valueOr(rightValue, 0L);
    if (ArithmeticOperator.PLUS == operator) {
      // Long overflow wraps: Long.MAX_VALUE + 1 yields Long.MIN_VALUE.
      return left + right;
    }
    if (ArithmeticOperator.MINUS == operator) {
      return left - right;
    }
    // Long division truncates toward zero, and the remainder keeps the dividend's sign: -7 / 2 is
    // -3 and -7 % 2 is -1. A zero right operand makes either operation throw ArithmeticException.
    if (ArithmeticOperator.MODULUS == operator) {
      return left % right;
    }
    if (ArithmeticOperator.MULTIPLY == operator) {
      return left * right;
    }
    if (ArithmeticOperator.DIVIDE == operator) {
      return left / right;
    }
    throw ErrorFactory2.create(ErrorCategory.SQL, "Unable to evaluate the expression.");
  }

  private double computeDouble(
      Row row, Object leftValue, Object rightValue, ArithmeticOperator operator)
      throws Exception {
    ValueAccessor accessor = row.getAccessor();
    double left = accessor.valueOr(leftValue, 0.0);
    double right = accessor.valueOr(rightValue, 0.0);
    if (ArithmeticOperator.PLUS == operator) {
      return left + right;
    }
    if (ArithmeticOperator.MINUS == operator) {
      return left - right;
    }
    // Double arithmetic never throws on zero: 1.0 / 0.0 is Infinity, while 0.0 / 0.0 and any x %
    // 0.0 are NaN.
    if (ArithmeticOperator.MODULUS == operator) {
      return left % right;
    }
    if (ArithmeticOperator.MULTIPLY == operator) {
      return left * right;
    }
    if (ArithmeticOperator.DIVIDE == operator) {
      return left / right;
    }
    throw ErrorFactory2.create(ErrorCategory.SQL, "Unable to evaluate the expression.");
  }

  /**
   * Exact decimal arithmetic. A quotient with no terminating expansion, for example 1 / 3, is
   * rounded to 34 digits; dividing by zero throws.
   */
  private BigDecimal computeDecimal(
      Row row, Object leftValue, Object rightValue, ArithmeticOperator operator)
      throws Exception {
    ValueAccessor accessor = row.getAccessor();
    BigDecimal left = accessor.valueOr(leftValue, (BigDecimal) null);
    BigDecimal right = accessor.valueOr(rightValue, (BigDecimal) null);
    if (ArithmeticOperator.PLUS == operator) {
      return left.add(right);
    }
    if (ArithmeticOperator.MINUS == operator) {
      return left.subtract(right);
    }
    // Addition, subtraction and multiplication are exact; for example, 1.5 times 1.25 is 1.875
    // with scale 3.
    if (ArithmeticOperator.MULTIPLY == operator) {
      return left.multiply(right);
    }
    if (ArithmeticOperator.DIVIDE == operator) {
      return left.divide(right, MathContext.DECIMAL128);
    }
    if (ArithmeticOperator.MODULUS == operator) {
      // The remainder takes the dividend's sign, so -7 remainder 2 is -1, and it throws
      // ArithmeticException when the right side is zero.
      return left.remainder(right);
    }
    throw ErrorFactory2.create(ErrorCategory.SQL, "Unable to evaluate the expression.");
  }
}
