/*
 * Serializes in-app billing requests so that the base helper runs only one asynchronous operation
 * at a time. Each public entry point wraps its arguments in a call object, appends it to a
 * fixed-size ring buffer, and then calls check_call_queue. check_call_queue takes the oldest call
 * and forwards it through the matching do_ method to the superclass. It does nothing while the
 * queue is empty or mAsyncInProgress is set. When flagEndAsync ends an operation, a new check is
 * posted to the handler so the next waiting call starts.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.util.List;

public class bfgIabHelper extends IabHelper
{
	/**
	 * Error code of the IabException that append_call throws when no slot is free; the three entry
	 * points catch it and drop the call.
	 */
	public static final int BFGIABHELPER_ASYNC_QUEUE_FULL = -2000;

	/**
	 * new Handler() binds to the Looper of the constructing thread, so posted queue checks run on
	 * that thread.
	 */
	protected Handler _handler = null;
	/**
	 * Ring buffer where _head_index is the next slot to write and _tail_index the next to read;
	 * equal indices mean empty, so one slot stays unused and at most maxAsyncQueueSize - 1 calls
	 * wait. With size 4, head 3 and tail 0, the next head would be 0, equal to tail, so three
	 * calls count as full.
	 */
	protected IabHelperAsyncCall[] _call_queue = null;
	protected int _maxAsyncQueueSize = 0;
	protected int _head_index = 0;
	protected int _tail_index = 0;

	public bfgIabHelper(Context ctx, String base64PublicKey, int maxAsyncQueueSize) 
	{
		super(ctx, base64PublicKey);

		_handler = new Handler();
		// The size must be at least 2: with 0 the modulo in append_call divides by zero, and with
		// 1 every append is rejected as full.
		_call_queue = new IabHelperAsyncCall[maxAsyncQueueSize];
		_maxAsyncQueueSize = maxAsyncQueueSize;
		_head_index = 0;
		_tail_index = 0;
	}

	/**
	 * check_call_queue dispatches on the exact runtime class, so a queued object must be one of
	 * the three subtypes below to be run.
	 */
	protected class IabHelperAsyncCall
	{
		public IabHelperAsyncCall() {}
	}

	protected class IabHelperAsyncCallLaunchPurchaseFlow extends IabHelperAsyncCall
	{
		public Activity _act;
		public String _sku;
		public String _itemType;
		public int _requestCode;
		public OnIabPurchaseFinishedListener _listener;
		public String _extraData;

		public IabHelperAsyncCallLaunchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
		{
			_act = act;
			_sku = sku;
			_itemType = itemType;
			_requestCode = requestCode;
			_listener = listener;
			_extraData = extraData;
		}
	}

	protected class IabHelperAsyncCallqueryInventoryAsync extends IabHelperAsyncCall
	{
		public boolean _querySkuDetails;
		public List<String> _moreSkus;
		public QueryInventoryFinishedListener _listener;

		public IabHelperAsyncCallqueryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener)
		{
			_querySkuDetails = querySkuDetails;
			_moreSkus = moreSkus;
			_listener = listener;
		}
	}

	protected class IabHelperAsyncCallConsumeAsyncInternal extends IabHelperAsyncCall
	{
		public List<GooglePurchase> _purchases;
		public OnConsumeFinishedListener _singleListener;
		public OnConsumeMultiFinishedListener _multiListener;

		public IabHelperAsyncCallConsumeAsyncInternal(List<GooglePurchase> purchases, OnConsumeFinishedListener singleListener, OnConsumeMultiFinishedListener multiListener)
		{
			_purchases = purchases;
			_singleListener = singleListener;
			_multiListener = multiListener;
		}
	}

	/**
	 * The full check comes before the write, so a rejected call leaves both the array and the
	 * indices unchanged.
	 */
	protected final void append_call(IabHelperAsyncCall new_call) throws IabException
	{
		int new_head_index = (_head_index + 1) % _maxAsyncQueueSize;

		if (new_head_index == _tail_index)
		{
			throw new IabException(BFGIABHELPER_ASYNC_QUEUE_FULL, "BFG IabHelper: Async queue is full.");
		}

		_call_queue[_head_index] = new_call;
		_head_index = new_head_index;
	}

	protected void do_launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		super.launchPurchaseFlow(act, sku, itemType, requestCode, listener, extraData);
	}

	/**
	 * The caller is not told whether the call was started, queued or dropped; a dropped call never
	 * reaches the superclass, so its listener is not passed on.
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		try
		{
			append_call(new IabHelperAsyncCallLaunchPurchaseFlow(act, sku, itemType, requestCode, listener, extraData));
		}
		catch (IabException ex)
		{
			// Queue is full: the call is dropped.
		}

		// Runs even when the append failed, so an idle helper still starts whatever is already
		// waiting.
		check_call_queue();
	}

	protected void do_queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener)
	{
		super.queryInventoryAsync(querySkuDetails, moreSkus, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener)
	{
		try
		{
			append_call(new IabHelperAsyncCallqueryInventoryAsync(querySkuDetails, moreSkus, listener));
		}
		catch (IabException ex)
		{
			// Queue is full: the call is dropped.
		}

		check_call_queue();
	}

	protected void do_consumeAsyncInternal(List<GooglePurchase> purchases, OnConsumeFinishedListener singleListener, OnConsumeMultiFinishedListener multiListener)
	{
		super.consumeAsyncInternal(purchases, singleListener, multiListener);
	}

	/**
	 * Overriding this method means any call to it on this object, including one made from the
	 * superclass, also goes through the queue.
	 */
	void consumeAsyncInternal(List<GooglePurchase> purchases,
			OnConsumeFinishedListener singleListener,
			OnConsumeMultiFinishedListener multiListener) 
	{
		try
		{
			append_call(new IabHelperAsyncCallConsumeAsyncInternal(purchases, singleListener, multiListener));
		}
		catch (IabException ex)
		{
			// Queue is full: the call is dropped.
		}

		check_call_queue();
	}

	protected final void check_call_queue()
	{
		if (_head_index == _tail_index)
			return;

		if (mAsyncInProgress == true)
			return;

		IabHelperAsyncCall next_call = _call_queue[_tail_index];
		// The tail advances before dispatch, so a call that throws is removed rather than retried.
		_tail_index = (_tail_index + 1) % _maxAsyncQueueSize;

		if (next_call != null)
		{
			Class call_class = next_call.getClass();
			try {
				// **** Not quite the most elegant solution and certainly not extensible,
				// **** but it gets the job done.
				if (call_class == IabHelperAsyncCallLaunchPurchaseFlow.class)
				{
					IabHelperAsyncCallLaunchPurchaseFlow purchase_flow_call = (IabHelperAsyncCallLaunchPurchaseFlow) next_call;
					do_launchPurchaseFlow(purchase_flow_call._act, purchase_flow_call._sku, purchase_flow_call._itemType, purchase_flow_call._requestCode, purchase_flow_call._listener, purchase_flow_call._extraData);
				}
				else if (call_class == IabHelperAsyncCallqueryInventoryAsync.class)
				{
					IabHelperAsyncCallqueryInventoryAsync query_inventory_call = (IabHelperAsyncCallqueryInventoryAsync) next_call;
					do_queryInventoryAsync(query_inventory_call._querySkuDetails, query_inventory_call._moreSkus, query_inventory_call._listener);
				}
				else if (call_class == IabHelperAsyncCallConsumeAsyncInternal.class)
				{
					IabHelperAsyncCallConsumeAsyncInternal consume_internal_call = (IabHelperAsyncCallConsumeAsyncInternal) next_call;
					do_consumeAsyncInternal(consume_internal_call._purchases, consume_internal_call._singleListener, consume_internal_call._multiListener);
				}
			}
			catch (IllegalStateException ex) 
			{
				// Posting a fresh check lets later queued calls still run after this one failed;
				// the exception then propagates to whatever triggered the check.
				_handler.post(new Runnable()
				{
					public void run()
					{
						check_call_queue();
					}
				});

				throw ex;
			}
		}
	}

	void flagEndAsync()
	{
		super.flagEndAsync();

		// Run the next queued call once the current one has finished.
		_handler.post(new Runnable() 
		{
			public void run()
			{
				check_call_queue();
			}
		});
	}
}
