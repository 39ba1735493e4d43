/*
 * Binder interface for request callbacks, in the standard AIDL shape. A holder of a remote IBinder
 * wraps it with Stub.asInterface and gets a Proxy, which writes each call into a Parcel. The
 * receiving side extends Stub, and its onTransact reads the Parcel back and calls its own
 * implementation. Every call carries an action string first. loadBqImageBitmapAtHere is the only
 * call that returns a value: a boolean sent back as an int. Proxy and Stub must agree on the
 * transaction codes and on the order in which fields are written and read.
 */
package com.dalritec.bquick;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBqRequestCallback extends IInterface {
	public static abstract class Stub extends Binder implements IBqRequestCallback {
		/**
		 * Written as the token at the start of every call and checked by enforceInterface. Both
		 * sides must use the same string.
		 */
		private static final String DESCRIPTOR = "com.dalritec.bquick.IBqRequestCallback";
		/**
		 * The codes are offsets from FIRST_CALL_TRANSACTION, one per method; Proxy and Stub must
		 * number them alike.
		 */
		static final int TRANSACTION_onRequestStart = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onRequestProgressUpdate = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onRequestCompleted = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_onRequestCanceled = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_loadBqImageBitmapAtHere = (IBinder.FIRST_CALL_TRANSACTION + 4);

		public Stub() {
			// Registers this object as its own local interface. queryLocalInterface then returns
			// it, and callers in the same process skip parcelling.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IBqRequestCallback asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A binder from this process returns the Stub itself, which is called directly. A
			// remote binder returns null here and is wrapped in a Proxy.
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IBqRequestCallback))) {
				return ((IBqRequestCallback) iin);
			}
			return new IBqRequestCallback.Stub.Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// INTERFACE_TRANSACTION is the framework's query for the descriptor. It is answered
			// without checking a token.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onRequestStart: {
				// Throws before any argument is read if the Parcel's token is not this interface's
				// descriptor.
				data.enforceInterface(DESCRIPTOR);
				this.onRequestStart(data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onRequestProgressUpdate: {
				data.enforceInterface(DESCRIPTOR);
				// Arguments are read in the exact order Proxy wrote them: action, then progress,
				// then max.
				String _arg0 = data.readString();
				long _arg1 = data.readLong();
				long _arg2 = data.readLong();
				this.onRequestProgressUpdate(_arg0, _arg1, _arg2);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onRequestCompleted: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				int _arg1 = data.readInt();
				String _arg2 = data.readString();
				this.onRequestCompleted(_arg0, _arg1, _arg2);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onRequestCanceled: {
				data.enforceInterface(DESCRIPTOR);
				this.onRequestCanceled(data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_loadBqImageBitmapAtHere: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				String _arg1 = data.readString();
				String _arg2 = data.readString();
				boolean _result = this.loadBqImageBitmapAtHere(_arg0, _arg1, _arg2);
				reply.writeNoException();
				// The boolean travels as an int: true as 1 and false as 0. Proxy reads any
				// non-zero value as true.
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			}
			// Any other code goes to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements com.dalritec.bquick.IBqRequestCallback {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			public void onRequestStart(String action) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(action);
					// Flags 0 makes the call synchronous: this thread waits until the other side's
					// onTransact returns.
					mRemote.transact(Stub.TRANSACTION_onRequestStart, _data, _reply, 0);
					// Rethrows an exception that the receiving side wrote into the reply.
					// writeNoException there means there is nothing to throw.
					_reply.readException();
				} finally {
					// Both Parcels go back to the pool even when transact or readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			public void onRequestProgressUpdate(String action, long progress, long max)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(action);
					_data.writeLong(progress);
					_data.writeLong(max);
					mRemote.transact(Stub.TRANSACTION_onRequestProgressUpdate, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void onRequestCompleted(String action, int status, String result)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(action);
					_data.writeInt(status);
					_data.writeString(result);
					mRemote.transact(Stub.TRANSACTION_onRequestCompleted, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void onRequestCanceled(String action) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(action);
					mRemote.transact(Stub.TRANSACTION_onRequestCanceled, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean loadBqImageBitmapAtHere(String action, String savePath, String url)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(action);
					_data.writeString(savePath);
					_data.writeString(url);
					mRemote.transact(Stub.TRANSACTION_loadBqImageBitmapAtHere, _data, _reply, 0);
					_reply.readException();
					// Read only after readException, matching the Stub's writeNoException followed
					// by writeInt.
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}

	public void onRequestStart(String action) throws RemoteException;

	public void onRequestProgressUpdate(String action, long progress, long max) throws RemoteException;

	public void onRequestCompleted(String action, int status, String result) throws RemoteException;

	public void onRequestCanceled(String action) throws RemoteException;

	public boolean loadBqImageBitmapAtHere(String action, String savePath, String url) throws RemoteException;
}
