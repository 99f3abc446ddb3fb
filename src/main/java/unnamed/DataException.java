package unnamed;

/**
 * Data error subtype. It has no message constructor.
 */
final class DataException extends AppException {}
