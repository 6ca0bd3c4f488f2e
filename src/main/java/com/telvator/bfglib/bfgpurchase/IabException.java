package com.telvator.bfglib.bfgpurchase;

/**
 * A billing operation that failed, carrying its IabResult.
 */
public class IabException extends Exception
{
	private final IabResult mResult;

	public IabException(int response, String message)
	{
		super(message);
		// The result has the same response code and message as the exception, so catch blocks can
		// pass it on as is.
		mResult = new IabResult(response, message);
	}

	public IabResult getResult()
	{
		return mResult;
	}
}
