package callinfo;

/**
 * Call value read by the call screen when it opens.
 */
public class CallConstants {

    public static int callValue;
}
