/*
 * Stand-in for the device vendor's system service interface (an AIDL interface on the phone).
 * doIt takes a command bundle ("command", "sim_id", "extra") and fills the answer ("value");
 * it returns true on success. Stub.asInterface wraps a binder as AIDL code does: a binder of
 * this process that implements the interface is returned as it is; no other binder can answer
 * here, so that gives null, as an unbound service does.
 */
package com.melrarex.odm;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDangerousService extends IInterface {
	boolean doIt(Bundle in, Bundle out) throws RemoteException;

	int getSimState(int simId) throws RemoteException;

	abstract class Stub extends Binder implements IDangerousService {
		private static final String DESCRIPTOR = "com.melrarex.odm.IDangerousService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IDangerousService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IDangerousService ? (IDangerousService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
