package syronor.inappbillingvar3.pac.util;

/** Among the tests alone: sets the Play store stand-in to take payment, and back. */
public final class PlayStore {

    private PlayStore() {
    }

    public static void setPaid(boolean paid) {
        IabHelper.paid = paid;
        synchronized (IabHelper.owned) {
            IabHelper.owned.clear();
        }
    }
}
