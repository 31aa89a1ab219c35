/*
 * Stand-in for the Play Store's in-app billing interface (the AIDL the store app serves), with only
 * the calls the project makes. InAppBillingService beside it is the store's side.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        /** The binder handed to onServiceConnected is the service itself (same process). */
        public static IInAppBillingService asInterface(IBinder obj) {
            // Other binders throw ClassCastException; AIDL-generated code wraps them instead.
            return (IInAppBillingService) obj;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
