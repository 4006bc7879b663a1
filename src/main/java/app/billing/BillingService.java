/*
 * Client-side Binder plumbing for a remote in-app billing interface with five calls. asInterface
 * turns an IBinder into either the implementation found in the same process or a proxy. Each proxy
 * method writes the interface descriptor and then its arguments, in a fixed order, into a pooled
 * Parcel. It sends them with a numeric transaction code from 1 to 5, rethrows any exception the
 * remote side reported, and then reads an int or an optional Bundle from the reply. Both Parcels
 * are recycled in a finally block, and the argument order and codes must match what the remote
 * side reads.
 */
package app.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BillingService extends IInterface {
    int getIntResult(int apiVersion, String packageName, String type) throws RemoteException;
    int getIntResultAlt(int apiVersion, String packageName, String type) throws RemoteException;
    /**
     * Declares no RemoteException; the proxy rethrows any failure, checked ones included, through
     * sneakyThrow instead.
     */
    Bundle getBundleWithPayload(int apiVersion, String packageName, String type, Bundle payload);
    Bundle getBundleWithExtras(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;
    Bundle getBundleForType(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class BillingServiceStub extends Binder implements BillingService {
        /**
         * A null binder gives null. If the binder holds a local BillingService registered under
         * the descriptor, that object is returned and calls skip marshalling; otherwise every call
         * goes through a proxy.
         */
        public static BillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("com.android.vending.billing.IInAppBillingService");
            if (localInterface == null || !(localInterface instanceof BillingService)) {
                return new BillingServiceProxy(binder);
            }
            return (BillingService) localInterface;
        }

        public static class BillingServiceProxy implements BillingService {

            /**
             * The binder that every proxy transaction goes through; asBinder hands back the same
             * object.
             */
            public IBinder remote;

            public BillingServiceProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public Bundle getBundleWithExtras(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();


                try {
                    // The descriptor token must come first so the receiving side can check that
                    // the caller targets the same interface before it reads any arguments.
                    data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(sku);
                    data.writeString(type);
                    data.writeString(developerPayload);
                    // Code 3 selects this call on the remote side; flags 0 make it a blocking call
                    // that waits for the reply.
                    this.remote.transact(3, data, reply, 0);
                    // Rethrows an exception the remote side wrote into the reply; this must happen
                    // before the result is read.
                    reply.readException();
                    Bundle _result;
                    // A leading int marks whether a Bundle follows: 0 means null, and any other
                    // value means the Bundle's contents come next.
                    if (reply.readInt() != 0) {
                        _result = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }

                    return _result;
                } finally {

                    // Returns both Parcels to the pool; this also runs when transact or a read
                    // throws.
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public Bundle getBundleForType(int apiVersion, String packageName, String type, String continuationToken)
                    throws RemoteException {

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    data.writeString(continuationToken);
                    // Code 4, with the same reply layout as code 3: a presence flag, then an
                    // optional Bundle.
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                    Bundle _result;
                    if (reply.readInt() != 0) {
                        _result = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }

                    return _result;
                } finally {

                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public int getIntResult(int apiVersion, String packageName, String type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int resultVal;
                try {
                    data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    // Code 1; the reply carries a single int after the exception header.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    // The value is captured inside try and returned only after both Parcels are
                    // recycled.
                    resultVal = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return resultVal;
            }


            @Override
            public int getIntResultAlt(int apiVersion, String packageName, String type)
                    throws RemoteException {

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {

                    data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    // Same argument layout as getIntResult, but code 5 selects a different remote
                    // method.
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                    return reply.readInt();

                } finally {

                    reply.recycle();
                    data.recycle();

                }

            }


            @Override
            public Bundle getBundleWithPayload(int apiVersion, String packageName, String type, Bundle bundle) {
                Bundle result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    // Mirrors the reply convention: 1 followed by the Bundle's contents, or 0
                    // alone, so the remote side can tell an absent payload from an empty one.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                    return result;
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            // Rethrows any throwable, checked ones included, without declaring it.
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // The cast to T is erased at run time, so nothing is checked and the same object
                // is thrown. The RuntimeException return type never yields a value; it only lets
                // callers write throw so the compiler sees the method end.
                throw (T) thrown;
            }

        }

    }

}
