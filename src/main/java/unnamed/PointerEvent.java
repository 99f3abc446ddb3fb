package unnamed;

/**
 * Fields are set directly by code in the package; a new Slot has a null owner and zero index and
 * depth.
 */
final class PointerEvent extends InputEvent {
    PopupScreen owner;
    int index;
    int depth;
}
