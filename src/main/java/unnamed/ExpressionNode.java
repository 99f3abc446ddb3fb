/*
 * One node of an expression tree: a token, a flag that tells operand from operator, and left,
 * right and parent links; toString prints the token with a "Value: " or "Operator: " label.
 */
package unnamed;

final class ExpressionNode {
	boolean isOperand = true;
	Variant token = null;
	ExpressionNode left = null, right = null, parent = null;

	public ExpressionNode() {}

	public final String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append((isOperand ? "Value: " : "Operator: ")).append(token);

		return buf.toString();
	}
}
