package com.telvator.bfglib.bfgpurchase;

/**
 * Outcome of a billing operation: the Play billing response code (or one of IabHelper's own,
 * negative, codes) and a message. Zero means success.
 */
public class IabResult
{
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		// The code is kept in the message. Example: (0, "Success.") prints as "IabResult: Success.
		// (response: 0)".
		mMessage = message + " (response: " + response + ")";
	}

	public int getResponse() { return mResponse; }
	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString()
	{
		return "IabResult: " + mMessage;
	}
}
