package publisher;

/** Among the tests alone: switches the publisher's receipt verification to accept purchases, and back. */
public final class Receipts {

    private Receipts() {
    }

    public static void setVerified(boolean ok) {
        PublisherServer.verifyOk = ok;
    }
}
