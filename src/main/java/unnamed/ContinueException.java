package unnamed;

/**
 * Continue signal: a script `continue` statement ends the current pass of the enclosing loop. It
 * has no message constructor.
 */
final class ContinueException extends AppException {}
