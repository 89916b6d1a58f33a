package com.obdalix.wallpapers.utils;

/**
 * The outcome of an in-app billing call: a billing API response code (0 is success), or one of
 * IabHelper's own codes below zero, with a message.
 */
public class IabResult {
    final int mResponse;
    final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    /**
     * Only 0 counts as success, so IabHelper's negative codes always read as failures.
     */
    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
