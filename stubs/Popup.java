/*
 * Stand-in for the carrier service's popup: only its scroll offset, which the menu resets before
 * opening the service and the Effects stand-in draws its text by.
 */
public final class Popup {
    static int offset;
}
