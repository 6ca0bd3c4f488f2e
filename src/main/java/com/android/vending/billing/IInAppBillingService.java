package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The Google Play In-app Billing service (API version 3), as the Java that aidl makes of its
 * interface: the Stub side answers transactions, the Proxy side sends them to the Play Store.
 * Transaction codes follow the interface's method order.
 */
public interface IInAppBillingService extends IInterface
{
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;
	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract static class Stub extends Binder implements IInAppBillingService
	{
		static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		static final int IS_BILLING_SUPPORTED = IBinder.FIRST_CALL_TRANSACTION;
		static final int GET_SKU_DETAILS = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int GET_BUY_INTENT = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int GET_PURCHASES = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int CONSUME_PURCHASE = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj)
		{
			if (obj == null)
				return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService)
				return (IInAppBillingService) local;
			return new Proxy(obj);
		}

		public IBinder asBinder()
		{
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			if (code == INTERFACE_TRANSACTION)
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			if (code < IS_BILLING_SUPPORTED || code > CONSUME_PURCHASE)
				return super.onTransact(code, data, reply, flags);

			data.enforceInterface(DESCRIPTOR);
			int apiVersion = data.readInt();
			String packageName = data.readString();
			switch (code)
			{
				case IS_BILLING_SUPPORTED:
				{
					int result = isBillingSupported(apiVersion, packageName, data.readString());
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case GET_SKU_DETAILS:
				{
					String type = data.readString();
					Bundle result = getSkuDetails(apiVersion, packageName, type, readBundle(data));
					reply.writeNoException();
					writeBundle(reply, result);
					return true;
				}
				case GET_BUY_INTENT:
				{
					Bundle result = getBuyIntent(apiVersion, packageName, data.readString(), data.readString(), data.readString());
					reply.writeNoException();
					writeBundle(reply, result);
					return true;
				}
				case GET_PURCHASES:
				{
					Bundle result = getPurchases(apiVersion, packageName, data.readString(), data.readString());
					reply.writeNoException();
					writeBundle(reply, result);
					return true;
				}
				default:
				{
					int result = consumePurchase(apiVersion, packageName, data.readString());
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
			}
		}

		static void writeBundle(Parcel p, Bundle b)
		{
			if (b == null)
				p.writeInt(0);
			else
			{
				p.writeInt(1);
				b.writeToParcel(p, 0);
			}
		}

		static Bundle readBundle(Parcel p)
		{
			return p.readInt() != 0 ? Bundle.CREATOR.createFromParcel(p) : null;
		}

		private static class Proxy implements IInAppBillingService
		{
			private final IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			public IBinder asBinder()
			{
				return mRemote;
			}

			/** Sends the call; the caller has written everything after the api version and package. */
			private interface Args
			{
				void write(Parcel data);
			}

			private Parcel call(int code, int apiVersion, String packageName, Args args) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(apiVersion);
					data.writeString(packageName);
					args.write(data);
					mRemote.transact(code, data, reply, 0);
					reply.readException();
					return reply;
				}
				catch (RemoteException | RuntimeException e)
				{
					reply.recycle();
					throw e;
				}
				finally
				{
					data.recycle();
				}
			}

			private int callInt(int code, int apiVersion, String packageName, Args args) throws RemoteException
			{
				Parcel reply = call(code, apiVersion, packageName, args);
				try { return reply.readInt(); } finally { reply.recycle(); }
			}

			private Bundle callBundle(int code, int apiVersion, String packageName, Args args) throws RemoteException
			{
				Parcel reply = call(code, apiVersion, packageName, args);
				try { return readBundle(reply); } finally { reply.recycle(); }
			}

			public int isBillingSupported(int apiVersion, String packageName, final String type) throws RemoteException
			{
				return callInt(IS_BILLING_SUPPORTED, apiVersion, packageName, d -> d.writeString(type));
			}

			public Bundle getSkuDetails(int apiVersion, String packageName, final String type, final Bundle skusBundle) throws RemoteException
			{
				return callBundle(GET_SKU_DETAILS, apiVersion, packageName, d -> { d.writeString(type); writeBundle(d, skusBundle); });
			}

			public Bundle getBuyIntent(int apiVersion, String packageName, final String sku, final String type, final String developerPayload) throws RemoteException
			{
				return callBundle(GET_BUY_INTENT, apiVersion, packageName, d -> { d.writeString(sku); d.writeString(type); d.writeString(developerPayload); });
			}

			public Bundle getPurchases(int apiVersion, String packageName, final String type, final String continuationToken) throws RemoteException
			{
				return callBundle(GET_PURCHASES, apiVersion, packageName, d -> { d.writeString(type); d.writeString(continuationToken); });
			}

			public int consumePurchase(int apiVersion, String packageName, final String purchaseToken) throws RemoteException
			{
				return callInt(CONSUME_PURCHASE, apiVersion, packageName, d -> d.writeString(purchaseToken));
			}
		}
	}
}
