package unnamed;

/**
 * Fields are set directly by code in the package; a new PointerEvent has a null owner and zero x
 * and y.
 */
final class PointerEvent extends InputEvent {
    PopupScreen owner;
    int x;
    int y;
}
