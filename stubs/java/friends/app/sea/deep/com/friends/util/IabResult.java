// Stand-in for the store's in-app billing helper (the IabHelper family of the billing sample):
// billing isn't rebuilt in this build. Only the members this app calls; see IabHelper.
package friends.app.sea.deep.com.friends.util;

/**
 * The outcome of a billing operation: a response code (0 is success) and a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        // Shows the raw code number, where the real class names it.
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
