/*
 * Stand-in for Samsung IAP's connector interface (the AIDL the Samsung IAP app serves), with only
 * the calls the project makes. IAPService beside it is the IAP app's side.
 */
package com.sec.android.iap;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAPConnector extends IInterface {

    Bundle init(int mode) throws RemoteException;

    Bundle getItemList(int mode, String packageName, String itemGroupId, int startNum, int endNum, String itemType) throws RemoteException;

    Bundle getItemsInbox(String packageName, String itemGroupId, int startNum, int endNum, String startDate, String endDate) throws RemoteException;

    abstract class Stub extends Binder implements IAPConnector {

        /** The binder handed to onServiceConnected is the service itself (same process). */
        public static IAPConnector asInterface(IBinder obj) {
            // Only casts; a real AIDL asInterface wraps a remote binder in a proxy.
            return (IAPConnector) obj;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
