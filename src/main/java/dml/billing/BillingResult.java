/*
 * Pairs a billing service response code with a message. BillingClient hands one to each listener,
 * and isSuccess looks only at the code, comparing it with RESULT_OK.
 */
package dml.billing;

/**
 * The outcome of a billing operation: the billing service's response code (0 is success) and a
 * message that describes it.
 */
public class BillingResult {

    int response;
    String message;


    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }


    public int getResponse() { return response; }
    public String getMessage() { return message; }
    public boolean isSuccess() { return response == BillingClient.RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }

}
