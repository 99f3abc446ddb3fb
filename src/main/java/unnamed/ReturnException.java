package unnamed;

/**
 * Return signal: a script `return` statement unwinds to the nearest top-level interpreter. It has
 * no message constructor.
 */
final class ReturnException extends AppException {}
