package unnamed;

/**
 * Statement-end signal from the lexer when it runs in strict or in-block mode. It has no message
 * constructor.
 */
final class StatementEndException extends AppException {}
