package unnamed;

/**
 * State error subtype. It has no message constructor.
 */
final class StateException extends AppException {}
