package unnamed;

/**
 * Break signal: a script `break` statement unwinds to the enclosing loop or switch. It has no
 * message constructor.
 */
final class BreakException extends AppException {}
