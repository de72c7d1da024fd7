package callinfo;

/**
 * Display value read by the call screen when it opens.
 */
public class DisplayConstants {

    public static int displayValue;
}
