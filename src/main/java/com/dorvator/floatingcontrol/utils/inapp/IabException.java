package com.dorvator.floatingcontrol.utils.inapp;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
public class IabException extends Exception {
	/** The IAB result (error) that this exception signals. */
    IabResult mResult;

    /** Create a new IAB exception with the given result, and no cause. 
     * 
     * @param r IAB result
     */
    public IabException(IabResult r) {
        // A null cause leaves getCause() returning null, so the result alone describes the
        // failure.
        this(r, null);
    }

    /** Create a new IabException with the given result code and message, and no cause.
     * 
     * @param response IAB result code
     * @param message Custom message for the exception.
     */
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    
    /** Create a new IAB exception with the given result and cause. */
    public IabException(IabResult r, Exception cause) {
        // The exception message comes from the result, so r must not be null or this throws
        // NullPointerException.
        super(r.getMessage(), cause);
        mResult = r;
    }

    /** Create a new IAB exception with the given result code, message and cause.
     * 
     * @param response IAB result code
     * @param message Custom message for the exception.
     * @param cause Exception that represents the cause for this exception.
     */
    public IabException(int response, String message, Exception cause) {
        // The code and message are wrapped in a new IabResult, so getResult() is set whichever
        // constructor is used.
        this(new IabResult(response, message), cause);
    }

    /** Returns the IAB result (error) that this exception signals. */
    public IabResult getResult() { return mResult; }
}
