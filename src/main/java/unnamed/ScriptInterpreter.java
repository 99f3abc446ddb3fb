package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The interpreter, it processing tokens and building the syntax tree of the programs,
 * at last execonce it.
 */
public final class ScriptInterpreter {
	/**
	 * A return value object for the NULL value
	 */
	private static final Variant NULL_VALUE = new Variant(null);
	/**
	 * A boolean true value object
	 */
	private static final Boolean TRUE_VALUE = new Boolean(true);
	/**
	 * A boolean false value object
	 */
	private static final Boolean FALSE_VALUE = new Boolean(false);
	/**
	 * The precedence level for each operator token
	 */
	private static final Hashtable PRECEDENCE = new Hashtable();
	static {
		// Operator token to binding level; higher binds tighter. Equal levels group left.
		PRECEDENCE.put(new Integer(Lexer.OP_OR), new Integer(1));
		PRECEDENCE.put(new Integer(Lexer.OP_AND), new Integer(2));
		PRECEDENCE.put(new Integer(Lexer.OP_BIT_OR), new Integer(11));
		PRECEDENCE.put(new Integer(Lexer.OP_BIT_POW), new Integer(12));
		PRECEDENCE.put(new Integer(Lexer.OP_BIT_AND), new Integer(13));
		PRECEDENCE.put(new Integer(Lexer.OP_EQ_STRICT), new Integer(14));
		PRECEDENCE.put(new Integer(Lexer.OP_NEQ_STRICT), new Integer(14));
		PRECEDENCE.put(new Integer(Lexer.OP_LESS), new Integer(15));
		PRECEDENCE.put(new Integer(Lexer.OP_LESS_EQ), new Integer(15));
		PRECEDENCE.put(new Integer(Lexer.OP_GRATE), new Integer(15));
		PRECEDENCE.put(new Integer(Lexer.OP_GRATE_EQ), new Integer(15));
		PRECEDENCE.put(new Integer(Lexer.OP_BIT_LEFT), new Integer(16));
		PRECEDENCE.put(new Integer(Lexer.OP_BIT_RIGHT), new Integer(16));
		PRECEDENCE.put(new Integer(Lexer.OP_PLUS), new Integer(21));
		PRECEDENCE.put(new Integer(Lexer.OP_MINUS), new Integer(21));
		PRECEDENCE.put(new Integer(Lexer.OP_MULTIPLY), new Integer(22));
		PRECEDENCE.put(new Integer(Lexer.OP_DIV), new Integer(22));
		PRECEDENCE.put(new Integer(Lexer.OP_MOD), new Integer(22));
	}
	/**
	 * The stream buffer for capture the byte stream from the lexer
	 */
	private static final ByteArrayOutputStream CAPTURE_BUFFER = new ByteArrayOutputStream();

	/**
	 * The tokens source, it from the strings that outter called
	 */
	private Lexer tokens = null;
	/**
	 * The return value of the sub functions
	 */
	private Variant returnValue = null;
	/**
	 * The parent interpreter object, null in the top level
	 */
	private ScriptInterpreter parent = null;
	/**
	 * The dispatch object for native method calls and imported streams.
	 */
	private Interpreter host = null;
	/**
	 * The variables context, it is a hash table.
	 */
	private Hashtable variables = null;
	/**
	 * The enclosing variables context, searched after the local one, it is a hash table.
	 */
	private Hashtable fallbackVariables = null;
	/**
	 * The functions context, it also is a hash table.
	 */
	private Hashtable functions = null;
	/**
	 * A flag for the top level interpreter object in each bottom level.
	 */
	private boolean topLevel = true;
	/**
	 * A flag marking the body of a loop or switch statement, where break is allowed
	 */
	private boolean inLoop = false;

	/**
	 * Constuctor of the sub level interpreter.
	 * 
	 * @param dipatcher
	 *            the interface object for dispatching
	 * @param parent
	 *            the parent interpreter instance
	 */
	public ScriptInterpreter(Interpreter dipatcher, ScriptInterpreter parent) {
		// Fresh variable and function tables with no fallback; lookups still reach the parent
		// chain.
		this(dipatcher, parent, new Hashtable(), null, new Hashtable());
	}

	/**
	 * Constuctor for complete initialize an interpreter instance.
	 * 
	 * @param dipatcher
	 *            the interface object for dispatching
	 * @param parent
	 *            the parent interpreter instance
	 */
	private ScriptInterpreter(Interpreter dipatcher, ScriptInterpreter parent,
	                          Hashtable variables, Hashtable fallbackVariables, Hashtable functions) {
		this.host = dipatcher;
		this.parent = parent;
		this.variables = variables;
		this.fallbackVariables = fallbackVariables;
		this.functions = functions;
	}

	/**
	 * Get the precedence value of some operator, used by the syntax tree.
	 * 
	 * @param operator the operator
	 * 
	 * @return the level of the operator
	 */
	private static int precedenceOf(int operator) {
		Integer result = (Integer) PRECEDENCE.get(new Integer(operator));
		// Tokens without an entry, such as 1027, rank 0, below every listed operator.
		return (null == result) ? 0 : result.intValue();
	}

	/**
	 * Fill the buffer content and raise to the high level.
	 * 
	 * @param message
	 *            the error message
	 */
	private void error(String message) {
		// Always throws; the appended line count and current line place the message in the source.
		StringBuffer buff = new StringBuffer();
		buff.append(message).append("\n");
		buff.append("  Line: ").append(tokens.reader.lineCount).append("\n");
		buff.append("  Buff: ").append(tokens.reader.currentLine().trim()).append(
		        "\n");
		// Raised without being declared, so any caller may report an error
		throw ScriptInterpreter.<RuntimeException>throwUnchecked(new AppException(buff.toString()));
	}

	/**
	 * For call the functions defined in the script, the interface function in
	 * interpreter.
	 * 
	 * @param name
	 *            the function name
	 * @param args
	 *            the parameter list
	 * 
	 * @return the return value of the function
	 */
	public final Variant call(String name, Vector args) throws AppException {
		Variant returnValue = null;

		// Lookup the code sequences
		ParameterSource source = findFunction(name);
		if (null != source) {
			// Check the parameters
			int defined = source.parameters.size();
			int provided = null == args ? 0 : args.size();
			// A null argument vector counts as zero arguments.
			if (defined != provided) {
				error("Invalid parameter, need " + defined + ", given " +
				      provided);
			}

			// Build and non-local variable context
			Hashtable publicVariables = new Hashtable();
			for (int i = 0; i < defined; ++i) {
				// Parameters are bound in a fresh table. As fallback, the sub gets this level's
				// fallback if set, otherwise this level's variables, so nested calls share one
				// outer table. Caller locals stay reachable through the parent chain.
				// A null argument, such as the result of a function without a return, is bound as
				// the null value.
				publicVariables.put(source.parameters.elementAt(i),
				        null == args.elementAt(i) ? NULL_VALUE : args.elementAt(i));
			}

			// Call a script function
			ScriptInterpreter sub = new ScriptInterpreter(host, this,
			        publicVariables, (null == fallbackVariables) ? variables
			                : fallbackVariables, functions);
			// The sub keeps topLevel true, so a return inside the body stops there and its value
			// is returned.
			returnValue = sub.execute(source.getSourceStream());
		} else {
			returnValue = invokeNamed(name, args);
		}

		return returnValue;
	}

	/**
	 * Call a method with some name, it may be a native implemented function.
	 * 
	 * @param methodName
	 *            the external method want to invoke it
	 * @param args
	 *            the parameters vector list by pass to it
	 * 
	 * @return the return value of the invoked method
	 */
	private Variant invokeNamed(String methodName, Vector args) {
		try {
			// Without a dot the name goes to the host with no target, except getStructure, which
			// builds a new empty SymbolTable as type 1. With a dot, the split is at the last dot:
			// a.b.c calls c on the value of a.b.
			int index = methodName.lastIndexOf('.');
			if (index < 0) {
				// Process the system-wide functions
				return methodName.equals("getStructure") ? new Variant(
				        (byte) 1, new SymbolTable()) : host
				        .invokeExternal(null, methodName, args);
			}
			// Assume is a class object calling situation
			String name = methodName.substring(0, index);
			String method = methodName.substring(index + 1);
			Variant objectVariant = lookupVariable(name);
			return host.invokeExternal(objectVariant, method, args);
		} catch (Throwable e) {
			// Any failure from the host, checked or not, is reported with line details.
			error(e.getMessage());
		}
		// Never reached, since error always throws.
		return null;
	}

	/**
	 * Parse a set of token for generate a expression, the entry of the grammar
	 * parsing
	 * 
	 * @return the calling result
	 */
	private Variant parseExpression() throws AppException {
		// Begin object for a token
		ExpressionNode current = null;
		Variant result = null;
		boolean hasNot = false, waitOperand = true, complete = false, hasMinus =
		        false;
		for (;;) {
			switch (tokens.token) {
				case Lexer.TK_IDENT: // variable
				case Lexer.TK_STRING: // literal value
				case Lexer.TK_PROCEDURE: // function call
				case Lexer.C_NULL: // null
				case Lexer.C_TRUE: // true
				case Lexer.C_FALSE: // false
				case 40: // '(', an operand too, so that a leading - or ! applies to it
					// Two operands in a row, with no operator between them, are rejected.
					if (!waitOperand)
						error("Invalid operator");
					Variant operand = null;
					ExpressionNode node = new ExpressionNode();
					switch (tokens.token) {
						case Lexer.TK_IDENT:
							if (isVariableDefined((String) tokens.value.value)) {
								operand = lookupVariable((String) tokens.value.value);
							} else {
								error("Undefined variable: "
								        + tokens.value.value);
							}
							break;
						case Lexer.TK_STRING:
							operand = tokens.value;
							break;
						case Lexer.TK_PROCEDURE:
							// A call runs here, while the expression is still being parsed, so
							// calls in one expression run in source order whatever the precedence.
							operand = parseCall();
							break;
						case Lexer.C_NULL:
							operand = new Variant((byte) 1, null);
							break;
						case Lexer.C_TRUE:
							operand = new Variant((byte) 2,
							        TRUE_VALUE);
							break;
						case Lexer.C_FALSE:
							operand = new Variant((byte) 2,
							        FALSE_VALUE);
							break;
						case 40:
							tokens.nextToken();
							// The nested call parses up to the first token it cannot use and
							// leaves it current; the nextToken at the loop bottom then steps
							// past it. The sub-result becomes a plain operand, already evaluated.
							operand = parseExpression();
							break;
						default:
							break;
					}

					// Unary operation process
					if (hasNot) {
						// Value and type are rewritten below, so the change is made on the result
						// of copy() and not on the Variant looked up or held by the token.
						operand = (Variant) operand.copy();
						switch (operand.type) {
							case 2:
								operand.value = new Boolean(
								        !((Boolean) operand.value)
								                .booleanValue());
								break;
							case 4:
								operand.type = 2;
								// For numbers, ! yields type 2, true only for zero, so 5 becomes
								// false and 0 becomes true.
								operand.value = new Boolean(0 == ((Integer) operand.value)
								        .intValue());
								break;
							case 8:
								operand.type = 2;
								operand.value = new Boolean(0 == ((Long) operand.value)
								        .longValue());
								break;
							case 16:
								operand.type = 2;
								operand.value = new Boolean(0 == ((Double) operand.value)
								        .doubleValue());
								break;
							default:
								error("Invalid type for !");
								break;
						}
					}
					if (hasMinus) {
						operand = (Variant) operand.copy();
						switch (operand.type) {
							case 4:
								operand.value = new Integer(-((Integer) operand.value)
								        .intValue());
								break;
							case 8:
								operand.value = new Long(-((Long) operand.value)
								        .longValue());
								break;
							case 16:
								operand.value = new Double(-((Double) operand.value)
								        .doubleValue());
								break;
							default:
								error("Invalid type for -");
								break;
						}
					}
					// The unary operators apply to this operand only
					hasNot = false;
					hasMinus = false;

					node.token = operand;
					if (null == current) {
						current = node;
					} else if (null == current.left) {
						current.left = node;
						node.parent = current;
						current = node;
					} else if (null == current.right) {
						current.right = node;
						node.parent = current;
						current = node;
					}
					waitOperand = false;
					break;
				case Lexer.OP_PLUS:
				case Lexer.OP_MINUS:
				case Lexer.OP_MULTIPLY:
				case Lexer.OP_DIV:
				case Lexer.OP_MOD:
				case Lexer.OP_BIT_AND:
				case Lexer.OP_BIT_OR:
				case Lexer.OP_BIT_POW:
				case Lexer.OP_BIT_LEFT:
				case Lexer.OP_BIT_RIGHT:
				case Lexer.OP_AND:
				case Lexer.OP_OR:
				case Lexer.OP_NOT:
				case Lexer.OP_EQ_STRICT:
				case Lexer.OP_NEQ_STRICT:
				case Lexer.OP_LESS:
				case Lexer.OP_LESS_EQ:
				case Lexer.OP_GRATE:
				case Lexer.OP_GRATE_EQ:
					// An operator before its operand is taken as unary
					if (waitOperand) {
						// Only 770 (minus) and 1027 (!) set a flag in this position. Any other
						// operator here is skipped with no effect.
						if (Lexer.OP_MINUS == tokens.token) {
							hasMinus = true;
						} else if (Lexer.OP_NOT == tokens.token) {
							hasNot = true;
						}
						break;
					}

					// Building the new node
					ExpressionNode newNode = new ExpressionNode();
					newNode.isOperand = false;
					newNode.token = new Variant((byte) 4, new Integer(
					        tokens.token));

					// Tree building magic, let the new node set at the figure
					// position
					if (null == current.parent) {
						newNode.left = current;
						current.parent = newNode;
						current = newNode;
					} else {
						// Precedence decides where the new operator goes. Higher binds tighter. If
						// the new operator outranks the one above the last operand, it takes that
						// operand as its left child and sits in the parent's right slot. Example:
						// in a 769 b 771 c, 22 > 21 gives a 769 (b 771 c). Otherwise the pending
						// operator, or the highest one above it that binds at least as tight,
						// becomes its left child, so equal levels group left: a 770 b 770 c is
						// (a 770 b) 770 c, and a 770 b 771 c 769 d is (a 770 (b 771 c)) 769 d.
						int newOperator = precedenceOf(tokens.token);
						int thisOperator = precedenceOf(((Integer) current.parent.token.value)
						        .intValue());
						if (newOperator > thisOperator) {
							// Hook just the parent sub-tree
							current.parent.right = newNode;
							newNode.left = current;
							newNode.parent = current.parent;
							current.parent = newNode;
							current = newNode;
						} else {
							// Append as a new brach
							ExpressionNode upper = current.parent;
							while (null != upper.parent
							        && newOperator <= precedenceOf(((Integer) upper.parent.token.value).intValue())) {
								upper = upper.parent;
							}
							newNode.parent = upper.parent;
							newNode.left = upper;
							if (null != upper.parent) {
								upper.parent.right = newNode;
							}
							upper.parent = newNode;
							current = newNode;
						}
					}
					waitOperand = true;
					break;
				// Any token other than an operand, 40 or an operator ends the expression and is
				// left current for the caller, for example as the separator after a call argument.
				default:
					complete = true;
					break;
			}

			if (complete)
				break;
			tokens.nextToken();
		}

		// An expression with no operand at all, for example an immediate separator, ends here.
		if (null == current)
			error("Missing expression");
		// current is left at the last operand, so the root is found by climbing parents.
		while (null != current.parent) {
			current = current.parent;
		}

		// Any failure while evaluating, such as a bad cast or a null operand, is reported through
		// error with the line details.
		try {
			result = evaluate(current);
		} catch (Throwable e) {
			error(e.toString());
		}
		return result;
	}

	/**
	 * Original operation implementation, just for calculate the expression
	 * value
	 * 
	 * @param expression
	 *            the expression tree root
	 * 
	 * @return the valued token
	 */
	private Variant evaluate(ExpressionNode expression) throws AppException {
		if (expression.isOperand) {
			return expression.token;
		}
		// Both sides are always evaluated, left first, even for 1025 and 1026. The operator node
		// holds its token code as a type 4 Integer.
		Variant operand = evaluate(expression.left), value = evaluate(expression.right);
		Variant result = null;
		switch (((Integer) expression.token.value).intValue()) {
			case Lexer.OP_PLUS:
			case Lexer.OP_MINUS:
			case Lexer.OP_MULTIPLY:
			case Lexer.OP_DIV:
			case Lexer.OP_MOD:
			case Lexer.OP_BIT_AND:
			case Lexer.OP_BIT_OR:
			case Lexer.OP_BIT_POW:
			case Lexer.OP_BIT_LEFT:
			case Lexer.OP_BIT_RIGHT:
				result = Variant.arithmetic(((Integer) expression.token.value)
				        .intValue(), operand, value);
				break;
			case Lexer.OP_AND:
			case Lexer.OP_OR:
			case Lexer.OP_EQ_STRICT:
			case Lexer.OP_NEQ_STRICT:
			case Lexer.OP_LESS:
			case Lexer.OP_LESS_EQ:
			case Lexer.OP_GRATE:
			case Lexer.OP_GRATE_EQ:
				result = Variant.logical(((Integer) expression.token.value)
				        .intValue(), operand, value);
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Capture the input stream, and block the token stream. <br>
	 * It counts the nested start and stop marks, and reads all tokens until
	 * the matching stop mark comes.
	 * 
	 * 
	 * @param startMark
	 *            the start token, negative for none
	 * @param stopMark
	 *            the stop token
	 * @param immediate
	 *            the start mark was read already, so the count begins at one
	 * @param readEnd
	 *            ignore the marks and read until the token 2 or the end comes
	 * 
	 * @return the captured source
	 */
	private ByteArrayInputStream captureBlock(int startMark, int stopMark,
			boolean immediate, boolean readEnd) throws AppException {
		// CAPTURE_BUFFER is static and shared by every interpreter, so captures are serialised on
		// it.
		synchronized (CAPTURE_BUFFER) {
			CAPTURE_BUFFER.reset(); // A capture that failed on an error left its bytes here.
			// Copy each token
			int tokenCount = (immediate || (startMark < 0)) ? 1 : 0;
			// The count starts at 1 when the start mark was already read or there is none, so the
			// first unmatched stop mark ends the capture. Example, start 123 read already, then x
			// 123 125 125: 1, 2, 1, 0, and capture stops at the second 125. With immediate false,
			// the first token read must be the start mark, or the loop ends after one token.
			tokens.setEcho(CAPTURE_BUFFER);
			int braces = 0, ifs = 0;
			do {
				tokens.nextToken();

				if (readEnd) {
					// In readEnd mode the stop mark and nesting are ignored; only token 2, or the
					// end of input, leaves the loop.
					if (Lexer.TK_ENTER == tokens.token || Lexer.TK_EOF == tokens.token) {
						break;
					}
				} else if ((startMark >= 0) && (startMark == tokens.token)) {
					// Nested start mark
					++tokenCount;
				} else if ((startMark < 0) && (123 == tokens.token)) {
					// With no start mark (a body without braces) a stop mark inside braces is not
					// the end, and a closing brace ends the body. Where the body holds an if, an
					// else after its end belongs to that if and is taken in.
					++braces;
				} else if ((startMark < 0) && (Lexer.ST_IF == tokens.token) && (0 == braces)) {
					++ifs;
				} else if (((stopMark == tokens.token) && (0 == braces))
						|| ((startMark < 0) && (125 == tokens.token) && (0 == --braces))) {
					if (0 == ifs) {
						--tokenCount;
					} else {
						tokens.setEcho(null);
						if (Lexer.ST_ELSE != tokens.readToken(true)) {
							break;
						}
						--ifs;
						tokens.setEcho(CAPTURE_BUFFER);
					}
				} else if (Lexer.TK_EOF == tokens.token) {
					error("Can't find end mark (" + stopMark
							+ "), but read to file end.");
				}
			} while (readEnd || tokenCount > 0);
			tokens.setEcho(null);

			try {
				// Copy the result
				ByteArrayInputStream source = new ByteArrayInputStream(
						CAPTURE_BUFFER.toByteArray());
				return source;
			} finally {
				// Emptied after copying so the next capture starts with no leftover bytes.
				CAPTURE_BUFFER.reset();
			}
		}
	}

	/**
	 * Process a variable declaration statement, with optional initial values.
	 */
	private void declareVariables() throws AppException {
		tokens.nextToken();
		for (;;) {
			if (Lexer.TK_IDENT != tokens.token) {
				error("Invalid variable name: " + tokens.token);
			}
			String name = (String) tokens.value.value;
			// Declared as null before the initializer runs, so the initializer already sees the
			// name and assignment finds it locally.
			declareVariable(name, NULL_VALUE);

			// There are more tokens?
			tokens.nextToken();
			if (Lexer.OP_ASSIGN == tokens.token) {
				tokens.nextToken();
				assignVariable(name, parseExpression());
			} else if (44 != tokens.token
					&& 59 != tokens.token) {
				error("Need ';' for end the expression");
			}

			// There are more tokens?
			if (44 == tokens.token) {
				tokens.nextToken();
			}

			// A declaration list ends at 59 or end of input. 44 separates further names.
			if (59 == tokens.token
					|| Lexer.TK_EOF == tokens.token) {
				break;
			}
		}
	}

	/**
	 * Process a function definition statement, such as "f(x, y) {}"
	 */
	private void defineFunction() throws AppException {
		ParameterSource source = new ParameterSource();
		tokens.nextToken();
		if (Lexer.TK_PROCEDURE != tokens.token) {
			error("Invalid function definition");
		}
		String name = (String) tokens.value.value;

		// Such as A(a, b, c)
		boolean needComma = false;
		tokens.nextToken(); // Skip the '('
		for (;;) {
			tokens.nextToken();
			if (41 == tokens.token) {
				break;
			}
			if (Lexer.TK_ENTER != tokens.token) {
				if (Lexer.TK_EOF == tokens.token) {
					error("Not a leagal function define");
				}
				// Names and 44 must alternate. Example: f(a, b) adds a, expects 44, then adds b.
				// Tokens of type 2 are skipped.
				if (needComma) {
					needComma = false;
					if (44 != tokens.token) {
						error("Invalid parameter sequence");
					}
					continue;
				}
				needComma = true;
				source.parameters.addElement(tokens.value.value);
			}
		}
		tokens.nextToken(); // Skip the ')'

		// Copy the code sequence to a place
		if (123 != tokens.token) {
			error("Invalid function define, need '{' begin a function");
		}
		// The start mark is current already, hence immediate. Redefining a name replaces the
		// earlier body.
		source.source = captureBlock(123, 125, true, false);
		// The function table is passed by reference into block interpreters, so a function defined
		// inside a block stays visible after it.
		functions.put(name, source);
	}

	/**
	 * Parse an identifier token as a calling statement
	 * 
	 * @return the calling result
	 */
	private Variant parseCall() throws AppException {
		// Assume as a subprogram call
		String name = (String) tokens.value.value;

		// Skip the '(' token
		tokens.nextToken();
		Vector args = new Vector(0, 1);
		for (;;) {
			tokens.nextToken();
			if (41 == tokens.token) {
				break;
			}
			if (Lexer.TK_ENTER != tokens.token) {
				if (Lexer.TK_EOF == tokens.token) {
					error("Not a leagal function call");
				}
				// Each argument stops at its separator. The following nextToken skips it, and 41
				// ends the list. Arguments are evaluated left to right before the call.
				args.addElement(parseExpression());
			}

			// Not encounter the tail yet
			if (41 != tokens.token) {
				continue;
			}
			break;
		}

		// Call the function
		return call(name, args);
	}

	/**
	 * Execute a for loop like "for(int i = 0; i < 10; i++)"
	 */
	private void executeFor() throws AppException {
		if (40 != tokens.nextToken()) {
			throw new AppException("Invalid for condition.");
		}
		// The init statement runs in this interpreter, so a variable it declares lives in this
		// scope after the loop.
		tokens.nextToken();

		// For process the statements
		executeStatement();

		// Find the transfer statement
		if (59 != tokens.token) {
			throw new AppException("Invalid for condition (1): "
					+ tokens.token);
		}
		ParameterSource condition = new ParameterSource();
		// With no start mark the first stop token ends the capture; nesting is not counted.
		condition.source = captureBlock(-1, 59, false, false);

		// Find the end of the condition
		if (59 != tokens.token) {
			throw new AppException("Invalid for condition (2): "
					+ tokens.token);
		}
		ParameterSource transfer = new ParameterSource();
		transfer.source = captureBlock(-1, 41, false, false);
		if (41 != tokens.token) {
			throw new AppException("Invalid for condition end marker: "
					+ tokens.token);
		}

		// Check the statement or statements
		tokens.readToken(true);
		ParameterSource statement = new ParameterSource();
		if (123 != tokens.token) {
			// A body without braces is read as an if's is, up to its 59.
			statement.source = captureBlock(-1, 59, false, false);
		} else {
			statement.source = captureBlock(123, 125, false,
					false);
		}

		// Cache for each source
		Hashtable forScope = new Hashtable();
		ScriptInterpreter conditionSubInterpreter = new ScriptInterpreter(host,
		        this, variables, fallbackVariables, functions);
		conditionSubInterpreter.topLevel = false;
		ScriptInterpreter transferSubInterpreter = new ScriptInterpreter(host,
		        this, variables, fallbackVariables, functions);
		transferSubInterpreter.topLevel = false;
		// The body gets its own table, cleared before every pass, with this level's variables as
		// fallback. Condition and step share this level's tables directly.
		ScriptInterpreter statementSubInterpreter = new ScriptInterpreter(host,
		        this, forScope, variables, functions);
		statementSubInterpreter.topLevel = false;
		statementSubInterpreter.inLoop = true;

		// Loop code here
		try {
			for (;;) {
				// Get the condition value
				conditionSubInterpreter.tokens = new Lexer(new SourceReader(
				        condition.getSourceStream()));
				conditionSubInterpreter.tokens.nextToken();
				Variant conditionResult = conditionSubInterpreter.parseExpression();
				// The condition must give type 2 on every pass.
				if (2 != conditionResult.type) {
					throw new AppException("Invalid condition type: "
					        + conditionResult.type);
				}

				// Check the value
				boolean flag = ((Boolean) conditionResult.value)
				        .booleanValue();
				if (flag) {
					// Execute the statement block if the condition is true
					forScope.clear();
					try {
						// A ContinueException (token 627) ends only the current pass; the step code
						// still runs. A BreakException leaves the whole loop.
						statementSubInterpreter.execute(statement.getSourceStream());
					} catch (ContinueException e) {
						// Ignore
					}
				} else {
					break;
				}

				// Execute the transfer code before enter next state
				transferSubInterpreter.execute(transfer.getSourceStream());
			}
		} catch (BreakException e) {
			// Ready for leaving
		}
	}

	/**
	 * Run a switch statement, such as:<br>
	 * 
	 * <pre>
	 *         switch ( [condition] ) {
	 *                 case A:
	 *                         [sentences]
	 *                         .
	 *                         .
	 *                         .
	 *                 case B:
	 *                         [sentences]
	 *                         .
	 *                         .
	 *                         .
	 *                 case C:
	 *                         [sentences]
	 *                         .
	 *                         .
	 *                         .
	 *                 default:
	 *                         [sentences]
	 *                         .
	 *                         .
	 *                         .
	 *         }
	 * </pre>
	 * 
	 */
	private void executeSwitch() throws AppException {
		// Get the condition variable
		if (40 != tokens.nextToken()) {
			throw new AppException("Invalid switch condition.");
		}
		tokens.nextToken();
		Variant condition = parseExpression();
		if (41 != tokens.token) {
			throw new AppException("Invalid switch condition (1): "
					+ tokens.token);
		}
		tokens.nextToken();
		if (123 != tokens.token) {
			throw new AppException("Invalid switch begin: " + tokens.token);
		}

		// The main body of the switch statement
		int braceCount = 1;
		boolean codeFound = false;
		ParameterSource statement = new ParameterSource();
		TextBuffer buffer = new TextBuffer();
		do {
			tokens.nextToken();
			switch (tokens.token) {
				// Labels are compared only until the first match. A literal is used as is, a
				// variable by its current value, and matching uses condition.equals.
				case Lexer.ST_CASE: // case
					if (!codeFound) {
						// Compare each label
						tokens.nextToken();
						if (Lexer.TK_STRING != tokens.token) {
							if (Lexer.TK_IDENT == tokens.token) {
								tokens.value = lookupVariable((String) tokens.value.value);
							} else {
								throw new AppException(
								        "Invalid case sentence: " + tokens.token);
							}
						}
						Variant labelValue = tokens.value;
						tokens.nextToken();
						if (58 != tokens.token) {
							throw new AppException(
							        "Invalid case sentence end marker: "
							                + tokens.token);
						}

						// If it is equals, begin to save
						if (condition.equals(labelValue)) {
							// From the match on, every token up to the closing brace is recorded,
							// later labels included, and run below.
							codeFound = true;
							tokens.setEcho(buffer);
						}
					}
					break;
				// A default reached before any matching case starts recording, and no later case
				// is compared.
				case Lexer.ST_DEFAULT: // default
					if (!codeFound) {
						codeFound = true;
						tokens.setEcho(buffer);
					}
					break;
				// Braces are counted at every depth, so only the switch's own closing brace ends
				// the scan.
				case 123:
					++braceCount;
					break;
				case 125:
					--braceCount;
					break;
				default:
					break;
			}
		} while (Lexer.TK_EOF != tokens.token && braceCount > 0);
		tokens.setEcho(null);

		// Set the result and return
		try {
			statement.source = new ByteArrayInputStream(buffer.getBytes(false),
			        0, buffer.size());
		} finally {
			buffer.reset();
		}

		ScriptInterpreter subInterpreter = new ScriptInterpreter(host, this,
		        variables, fallbackVariables, functions);
		subInterpreter.topLevel = false;
		// Marked as a loop body so break ends the switch.
		subInterpreter.inLoop = true;
		subInterpreter.tokens = new Lexer(new SourceReader(
		        statement.getSourceStream()));
		try {
			subInterpreter.runStatements(false, false);
		} catch (BreakException e) {
			// Just over
		}
	}

	/**
	 * Run a while ... do loop
	 * 
	 * @param condition
	 *            the condition code
	 * @param statement
	 *            the main body
	 * @param first
	 *            run body first
	 */
	private void runLoop(ParameterSource condition, ParameterSource statement,
	                     boolean first) throws AppException {
		// Cache the source
		Hashtable forScope = new Hashtable();
		ScriptInterpreter conditionSubInterpreter = new ScriptInterpreter(host, this, variables,
		        fallbackVariables, functions);
		conditionSubInterpreter.topLevel = false;
		ScriptInterpreter statementSubInterpreter = new ScriptInterpreter(host,
		        this, forScope, variables, functions);
		statementSubInterpreter.topLevel = false;
		statementSubInterpreter.inLoop = true;
		try {
			// With first set, the body runs once before the condition is checked, as do...while
			// needs.
			if (first) {
				statementSubInterpreter.tokens = new Lexer(new SourceReader(
				        statement.getSourceStream()));
				try {
					statementSubInterpreter.runStatements(false, false);
				} catch (ContinueException e) {
					// Ignore
				}
			}

			// Loop code here
			for (;;) {
				// Interpreter the condition here
				conditionSubInterpreter.tokens = new Lexer(new SourceReader(condition
				        .getSourceStream()));
				conditionSubInterpreter.tokens.nextToken();
				Variant conditionResult = conditionSubInterpreter.parseExpression();
				if (null == conditionResult) {
					throw new AppException(
					        "Invalid condition, no any return value");
				}
				if (2 != conditionResult.type) {
					throw new AppException("Invalid condition return type");
				}

				// Convert the struct
				boolean flag = ((Boolean) conditionResult.value)
				        .booleanValue();
				if (flag) {
					// Execute the code
					forScope.clear();
					// A new lexer each pass, because the captured stream is read again from the
					// start.
					statementSubInterpreter.tokens = new Lexer(
					        new SourceReader(statement.getSourceStream()));
					try {
						statementSubInterpreter.runStatements(false, false);
					} catch (ContinueException e) {
						// Ignore
					}
				} else {
					break;
				}
			}
		} catch (BreakException e) {
			// Leaving loop
		}
	}

	/**
	 * Executing the statement, a table-driven execution implement.
	 */
	private void executeStatement() throws AppException {
		switch (tokens.token) {
			case Lexer.TK_EXIT:
				break;
			case Lexer.TK_IDENT:
				String variableName = (String) tokens.value.value;
				// Only a following 33 makes this an assignment. Otherwise the whole statement is
				// evaluated as an expression and its value dropped.
				if (Lexer.OP_ASSIGN != tokens.readToken(true)) {
					parseExpression();
				} else {
					String name = variableName;
					if (isVariableDefined(name)) {
						tokens.nextToken();
						if (Lexer.OP_ASSIGN == tokens.token) {
							tokens.nextToken();
							assignVariable(name, parseExpression());
						} else {
							error("Unknown the variable used: " + name);
						}
					} else {
						error("Reference undefined variable: " + name);
					}
				}
				break;
			case Lexer.TK_PROCEDURE:
				parseCall();
				break;
			case Lexer.TK_RETURN:
				tokens.nextToken();
				if (59 != tokens.token) {
					returnValue = parseExpression();
				}
				// A return with no expression leaves returnValue as it was. The exception unwinds
				// to the nearest top-level interpreter.
				throw new ReturnException();
			case Lexer.LB_FUNCTION:
				defineFunction();
				break;
			case Lexer.TK_VAR:
				declareVariables();
				break;
			case Lexer.ST_IF:
				if (40 != tokens.nextToken()) {
					throw new AppException("Invalid if condition.");
				}
				tokens.nextToken();
				Variant condition = parseExpression();
				boolean flag = true;
				if (2 != condition.type) {
					throw new AppException("Invalid expression for if");
				}
				flag = ((Boolean) condition.value).booleanValue();

				// Check the statement or statements, gather it until } or 'else'
				// or ;
				ParameterSource statement = new ParameterSource();
				if (123 != tokens.readToken(true)) {
					statement.source = captureBlock(-1, 59,
					        false, false);
				} else {
					statement.source = captureBlock(123,
					        125, false, false);
				}

				// Parse the 'else' sub-sentence
				ParameterSource beyondStatement = null;
				// After the body, an optional 562 takes an else branch captured the same way.
				boolean elseFlag = (Lexer.ST_ELSE == tokens.readToken(true));
				if (elseFlag) {
					tokens.nextToken();
					beyondStatement = new ParameterSource();
					if (123 != tokens.readToken(true)) {
						beyondStatement.source = captureBlock(-1,
						        59, false, false);
					} else {
						beyondStatement.source = captureBlock(123,
						        125, false, false);
					}
				}

				// The branch runs in a fresh table with no fallback. Outer variables are still
				// reached through parent, and declarations inside vanish afterwards.
				ScriptInterpreter sub = new ScriptInterpreter(host, this,
				        new Hashtable(), null, functions);
				sub.topLevel = false;
				if (flag) {
					sub.tokens = new Lexer(new SourceReader(statement
					        .getSourceStream()));
				} else if (elseFlag) {
					sub.tokens = new Lexer(new SourceReader(beyondStatement
					        .getSourceStream()));
				} else {
					return;
				}
				sub.runStatements(false, false);
				break;
			case Lexer.TK_IMPORT:
				// Open the stream
				tokens.nextToken();
				if (Lexer.TK_STRING != tokens.token) {
					throw new AppException("Invalid import: " + tokens.token
					        + "/" + tokens.value.value);
				}

				// Execute in the private context
				sub = new ScriptInterpreter(host, this, variables,
				        fallbackVariables, functions);
				try {
					// The imported stream shares this level's variables and functions, so its
					// declarations land here. Its sub stays top level, so a return ends only the
					// import.
					sub.execute(host.openStream(
					        (String) tokens.value.value, true));
				} catch (Throwable e) {
					throw new AppException("Exec import file fail\n"
					        + e.toString());
				}
				break;
			case Lexer.ST_WHILE:
				// The while...do
				ParameterSource whileCondition = new ParameterSource(), whileBody =
				        new ParameterSource();

				// Fetch the conditions
				tokens.nextToken();
				if (40 != tokens.token) {
					throw new AppException(
					        "Invalid while condition begin marker: "
					                + tokens.token);
				}
				// 40 is already current, so counting starts at one; nested parentheses in the
				// condition are matched.
				whileCondition.source = captureBlock(40, 41,
				        true, false);
				if (41 != tokens.token) {
					throw new AppException("Invalid while condition end marker: "
							+ tokens.token);
				}

				// Executing immediate, stop when hit '}'
				tokens.nextToken();
				if (123 != tokens.token) {
					throw new AppException("Invalid while begin marker: "
							+ tokens.token);
				}
				whileBody.source = captureBlock(123, 125,
						true, false);
				if (125 != tokens.token) {
					throw new AppException("Invalid while end marker: "
							+ tokens.token);
				}

				// Do execute
				runLoop(whileCondition, whileBody, false);
				break;
			case Lexer.ST_DO:
				ParameterSource doCondition = new ParameterSource(), doBody =
						new ParameterSource();

				// Executing immediate, stop when hit '}'
				tokens.nextToken();
				if (123 != tokens.token) {
					throw new AppException("Invalid do...while begin marker: "
							+ tokens.token);
				}
				doBody.source = captureBlock(123, 125,
						true, false);
				if (125 != tokens.token) {
					throw new AppException("Invalid do...while end marker: "
							+ tokens.token);
				}

				// For the condition
				tokens.nextToken();
				if (Lexer.ST_WHILE != tokens.token) {
					throw new AppException(
					        "Invalid do...while condition marker: "
					                + tokens.token);
				}
				tokens.nextToken();
				if (40 != tokens.token) {
					throw new AppException(
					        "Invalid do...while condition begin marker: "
					                + tokens.token);
				}
				doCondition.source = captureBlock(40, 41,
				        true, false);
				if (41 != tokens.token) {
					throw new AppException(
					        "Invalid do...while condition end marker: "
					                + tokens.token);
				}

				// Begin to checking the semicolon
				tokens.nextToken();
				// do...while must end with 59 after the condition.
				if (59 != tokens.token) {
					throw new AppException("Invalid do...while end marker: "
					        + tokens.token);
				}

				// Do execute
				runLoop(doCondition, doBody, true);
				break;
			case Lexer.ST_FOR:
				executeFor();
				break;
			case Lexer.ST_SWITCH:
				executeSwitch();
				break;
			case Lexer.ST_BREAK:
				throw new BreakException();
			case Lexer.ST_TRY:
				// Process the try ... finally
				ParameterSource tryBlock = new ParameterSource();
				ParameterSource finallyBlock = new ParameterSource();

				// Executing immediate, stop when hit '}'
				tokens.nextToken();
				if (123 != tokens.token) {
					throw new AppException("Invalid try begin marker: "
							+ tokens.token);
				}
				tryBlock.source = captureBlock(123, 125,
						true, false);
				if (125 != tokens.token) {
					throw new AppException("Invalid try end marker: "
							+ tokens.token);
				}
				tokens.nextToken();
				if (Lexer.ST_FINALLY != tokens.token) {
					throw new AppException("Not a finally keyword: "
							+ tokens.token);
				}
				tokens.nextToken();
				if (123 != tokens.token) {
					throw new AppException("Invalid finally begin marker: "
							+ tokens.token);
				}
				finallyBlock.source = captureBlock(123, 125,
						true, false);
				if (125 != tokens.token) {
					throw new AppException("Invalid finally end marker: "
							+ tokens.token);
				}

				// The finally block runs whatever the try block throws: return, break or error. An
				// exception from the finally block replaces the pending one.
				try {
					sub = new ScriptInterpreter(host, this, new Hashtable(),
							null, functions);
					sub.topLevel = false;
					sub.tokens = new Lexer(new SourceReader(tryBlock
							.getSourceStream()));
					sub.runStatements(false, false);
				} finally {
					// Process the finally block
					sub = new ScriptInterpreter(host, this, new Hashtable(),
							null, functions);
					sub.topLevel = false;
					sub.tokens = new Lexer(new SourceReader(finallyBlock
							.getSourceStream()));
					sub.runStatements(false, false);
				}
				break;
			case Lexer.ST_CONTINUE:
				// Loops catch this to end only the current pass of the body.
				throw new ContinueException();
			default:
				break;
		}
	}

	/**
	 * Execute a script code with some input stream.
	 * 
	 * @param source
	 *            the source stream
	 * 
	 * @return the execution result
	 */
	final Variant execute(InputStream source) throws AppException {
		// Execute the statements
		tokens = new Lexer(new SourceReader(source));
		// A new lexer replaces any earlier token source of this interpreter.
		return runStatements(false, false);
	}

	/**
	 * Execute all statements until the end of the token stream.
	 * 
	 * @param fullBlock
	 *            not used
	 * @param next
	 *            not used
	 * 
	 * @return the executed result, maybe no result
	 */
	private Variant runStatements(boolean fullBlock, boolean next)
			throws AppException {
		// Lexer flags are reset before and after, so a block run here does not keep the caller's
		// mode.
		tokens.strict = false;
		tokens.inBlock = false;
		try {
			tokens.nextToken();
			while (Lexer.TK_EOF != tokens.token) {
				// Executing statement
				executeStatement();
				tokens.nextToken();
			}
		} catch (BreakException be) {
			// A break is passed on only when this interpreter or an ancestor is a loop or switch
			// body; anywhere else it is an error.
			if (isInLoop()) {
				throw be;
			}
			error("Invalid break.");
		} catch (ReturnException ret) {
			// It is a top level process, so just process is end
			if (!topLevel) {
				// Simple, set the result in one level below
				if (parent != null) {
					// A return unwinds every non-top-level interpreter, copying the value one
					// level up each time, until a top-level one stops it. Function bodies and
					// imports are top level.
					parent.returnValue = returnValue;
				}

				// Need fast to leave
				throw ret;
			}
		} finally {
			tokens.strict = false;
			tokens.inBlock = false;
		}
		return returnValue;
	}

	/**
	 * Test if any level below this interpreter loop statement is opened.
	 * 
	 * @return ture for it is in the loop, otherwize FALSE
	 */
	private boolean isInLoop() {
		// call() makes the calling interpreter the parent, so the chain walked here also includes
		// callers.
		for (ScriptInterpreter sub = this;;) {
			if (sub.inLoop) {
				return true;
			} else if (null == sub.parent) {
				break;
			} else {
				sub = sub.parent;
			}
		}
		return false;
	}

	/**
	 * The function for define a local variable.
	 * 
	 * @param name
	 *            the name will be defined
	 * @param value
	 *            the initial value
	 */
	final void declareVariable(String name, Variant value) {
		// Only the local table is checked, so a name may shadow an outer one but not be declared
		// twice at one level.
		if (variables.containsKey(name)) {
			error("Variable is exists already: " + name);
		}
		variables.put(name, value);
	}

	/**
	 * Get the value with the same name of a variable.
	 * 
	 * @param name
	 *            the variable name
	 * 
	 * @return the variable value of it
	 */
	final Variant lookupVariable(String name) {
		Variant value = null;
		for (ScriptInterpreter sub = this;; sub = sub.parent) {
			// For a dotted name, the part before the first dot is resolved. If it holds a
			// SymbolTable, the rest is looked up there: a.b.c asks the table of a for b.c.
			// Otherwise the whole dotted name is searched as a plain key. Index must be above 0,
			// so a leading dot never splits.
			int index = name.indexOf('.');
			if (index > 0) {
				value = sub.lookupVariable(name.substring(0, index));
				if (null != value && null != value.value
						&& value.value instanceof SymbolTable) {
					return ((SymbolTable) value.value).lookup(name
							.substring(index + 1));
				}
			}

			// Other situation, just query in the current level
			if (sub.variables.containsKey(name)) {
				// Each level checks its own table, then its fallback, then moves to the parent. A
				// missing name gives null here, not an error.
				return (Variant) sub.variables.get(name);
			} else if ((null != sub.fallbackVariables)
					&& sub.fallbackVariables.containsKey(name)) {
				return (Variant) sub.fallbackVariables.get(name);
			}
			if (null == sub.parent) {
				break;
			}
		}
		return null;
	}

	/**
	 * Set the variable value, the value will be writed to a exists variable
	 * value back in the scope it is declared.
	 * 
	 * @param name
	 *            the variable name
	 * @param value
	 *            the new value
	 */
	private void assignVariable(String name, Variant value) {
		if (null == value) {
			value = NULL_VALUE;
		}

		// Dotted names write into the SymbolTable held by the prefix. Otherwise the name must
		// already exist somewhere; assignment never declares a variable.
		int index = name.indexOf('.');
		if (index > 0) {
			String id = name.substring(0, index);
			Variant origin = lookupVariable(id);
			if (origin != null 
					&& origin.value != null
					&& origin.value instanceof SymbolTable) {
				SymbolTable table = (SymbolTable) origin.value;
				table.store(name.substring(index + 1), value);
				return;
			}
		}

		// Get the variable value stored in
		if (variables.containsKey(name)) {
			variables.remove(name);
			variables.put(name, value);
		} else if ((null != fallbackVariables)
				&& fallbackVariables.containsKey(name)) {
			fallbackVariables.remove(name);
			fallbackVariables.put(name, value);
		} else if (null != parent) {
			parent.assignVariable(name, value);
		} else {
			error("Unknown variable for set: " + name);
		}
	}

	/**
	 * Is a variable defined
	 * 
	 * @param name
	 *            the variable name
	 * 
	 * @return ture for the variable has been defined
	 */
	final boolean isVariableDefined(String name) {
		ScriptInterpreter sub = this;
		for (;;) {
			// Process the local variables
			int index = name.indexOf('.');
			// Only the prefix is tested: a.b counts as defined whenever a is, whatever the table
			// holds.
			if (index > 0) {
				name = name.substring(0, index);
				continue;
			}

			// Test it in this level
			if (sub.variables.containsKey(name)) {
				return true;
			} else if ((null != sub.fallbackVariables)
					&& sub.fallbackVariables.containsKey(name)) {
				return true;
			} else if (null == sub.parent) {
				break;
			} else {
				sub = sub.parent;
			}
		}
		return false;
	}

	/**
	 * Find a script function with the script.
	 * 
	 * @param name
	 *            the function name
	 * 
	 * @return the code sequence of the function, null for can't find it
	 */
	private ParameterSource findFunction(String name) {
		ScriptInterpreter sub = this;
		for (;;) {
			if (sub.functions.containsKey(name)) {
				return (ParameterSource) sub.functions.get(name);
			} else if (null == sub.parent) {
				break;
			} else {
				sub = sub.parent;
			}
		}
		return null;
	}

	/**
	 * Throw any exception without declaring it.
	 * 
	 * @param thrown
	 *            the exception to throw
	 * 
	 * @return never returns
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so the checked AppException passes
		// without a throws clause. The return type lets callers write throw, keeping flow analysis
		// satisfied.
		throw (T) thrown;
	}
}
