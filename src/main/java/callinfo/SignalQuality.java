package callinfo;

/**
 * Packet counters of the running call's media. The media counts what arrives and what is
 * missing; the call screen reads both to rate the link and then resets them.
 */
public class SignalQuality {

    private static volatile int receivedPacketCount;
    private static volatile int missingPacketCount;

    public static int getReceivedPacketCount() {
        return receivedPacketCount;
    }

    public static int getMissingPacketCount() {
        return missingPacketCount;
    }

    public static void resetPacketCount() {
        receivedPacketCount = 0;
    }

    public static void resetMissingPacketCount() {
        missingPacketCount = 0;
    }

    /** One media packet arrived. */
    public static void packetReceived() {
        receivedPacketCount++;
    }

    /** count packets were skipped in the media sequence. */
    public static void packetsMissing(int count) {
        missingPacketCount += count;
    }
}
