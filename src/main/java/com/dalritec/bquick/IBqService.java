/*
 * Defines a cross-process request interface together with its Binder marshalling. Stub receives
 * transactions, reads each call's arguments from a Parcel and dispatches them to the abstract
 * methods an implementer supplies. Proxy writes the same arguments and sends them through a remote
 * IBinder. asInterface chooses between the two. Both sides share DESCRIPTOR and the transaction
 * codes, so the order of writes in each Proxy method must match the order of reads in the matching
 * onTransact case.
 */
package com.dalritec.bquick;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface IBqService extends IInterface {
	public static abstract class Stub extends Binder implements IBqService {
		/**
		 * Interface token that every Proxy call writes first and that every incoming call checks
		 * with enforceInterface; a caller using a different token is rejected.
		 */
		private static final String DESCRIPTOR = "com.dalritec.bquick.IBqService";
		/**
		 * The codes are consecutive offsets from FIRST_CALL_TRANSACTION, for example cancelRequest
		 * is FIRST_CALL_TRANSACTION + 1, so renumbering one changes the protocol both sides must
		 * agree on.
		 */
		static final int TRANSACTION_startRequest = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_cancelRequest = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_isRunning = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_onlyWifiDownloadImage = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_onlyDownloadReserveImage = (IBinder.FIRST_CALL_TRANSACTION + 4);

		public Stub() {
			// Registering this object under DESCRIPTOR is what lets queryLocalInterface find it
			// later, when asInterface is called in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IBqService interface, generating a
		 * proxy if needed.
		 */
		public static IBqService asInterface(IBinder obj) {
			// A null binder yields null, so callers must check the result before use.
			if ((obj == null)) {
				return null;
			}
			// A binder that lives in this process returns the implementation itself and skips
			// parceling entirely; otherwise a Proxy wraps the remote binder.
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IBqService))) {
				return ((IBqService) iin);
			}
			return new IBqService.Stub.Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// Answers the framework's descriptor query without checking a token.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_startRequest: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				int _arg1;
				_arg1 = data.readInt();
				String _arg2;
				_arg2 = data.readString();
				java.util.Map _arg3;
				// The map is read with this class's loader so that values of app classes stored in
				// params can be resolved on this side.
				ClassLoader cl = (ClassLoader) this.getClass()
						.getClassLoader();
				_arg3 = data.readHashMap(cl);
				com.dalritec.bquick.IBqRequestCallback _arg4;
				// A null binder becomes a null callback, which matches Proxy writing null when no
				// callback is given.
				_arg4 = com.dalritec.bquick.IBqRequestCallback.Stub
						.asInterface(data.readStrongBinder());
				boolean _arg5;
				// Booleans travel as ints, and any nonzero value reads as true.
				_arg5 = (0 != data.readInt());
				this.startRequest(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
				// The no-exception marker must precede any result, because the caller reads it
				// through readException before reading values.
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_cancelRequest: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				this.cancelRequest(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isRunning: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				boolean _result = this.isRunning(_arg0);
				reply.writeNoException();
				// Sends true as 1 and false as 0; Proxy.isRunning reads this int back.
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_onlyWifiDownloadImage: {
				data.enforceInterface(DESCRIPTOR);
				boolean _arg0;
				_arg0 = (0 != data.readInt());
				this.onlyWifiDownloadImage(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onlyDownloadReserveImage: {
				data.enforceInterface(DESCRIPTOR);
				boolean _arg0;
				_arg0 = (0 != data.readInt());
				this.onlyDownloadReserveImage(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			// Codes not handled above fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements com.dalritec.bquick.IBqService {
			/**
			 * Every call transacts through this remote binder, and asBinder hands it back so the
			 * proxy can be passed on.
			 */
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

			/**
			 * 启动指定URL的网络请求，结果发送到callback.
			 */
			public void startRequest(String action, int method,
					String url, java.util.Map params,
					com.dalritec.bquick.IBqRequestCallback callback,
					boolean autoRestart) throws android.os.RemoteException {
				// Both parcels come from a pool and are recycled in finally, even when transact or
				// readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(action);
					_data.writeInt(method);
					_data.writeString(url);
					_data.writeMap(params);
					// Passes the callback's binder across the process boundary so the service can
					// call back into it; a null callback is sent as a null binder.
					_data.writeStrongBinder((((callback != null)) ? (callback
							.asBinder()) : (null)));
					_data.writeInt(((autoRestart) ? (1) : (0)));
					// Flags 0 makes this a two-way call that waits for the reply.
					mRemote.transact(Stub.TRANSACTION_startRequest, _data,
							_reply, 0);
					// Rethrows any exception the remote side recorded in the reply.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * 取消对应的网络请求。
			 */
			public void cancelRequest(String action)
					throws android.os.RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(action);
					mRemote.transact(Stub.TRANSACTION_cancelRequest, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * 判断一个网络请求是否正在进行。
			 */
			public boolean isRunning(String action)
					throws android.os.RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(action);
					mRemote.transact(Stub.TRANSACTION_isRunning, _data, _reply,
							0);
					_reply.readException();
					// Read only after readException, because a failure reply carries no result
					// int.
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			/**
			 * 设置是否只在Wi-Fi下下载图片
			 */
			public void onlyWifiDownloadImage(boolean onlyWifi)
					throws android.os.RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((onlyWifi) ? (1) : (0)));
					mRemote.transact(Stub.TRANSACTION_onlyWifiDownloadImage,
							_data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * 设置是否只下载预留图片
			 */
			public void onlyDownloadReserveImage(boolean onlyReserve)
					throws android.os.RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((onlyReserve) ? (1) : (0)));
					mRemote
							.transact(
									Stub.TRANSACTION_onlyDownloadReserveImage,
									_data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	/**
	 * 启动指定URL的网络请求，结果发送到callback.
	 */
	public void startRequest(String action, int method, String url,
			java.util.Map params, IBqRequestCallback callback, boolean autoRestart)
			throws android.os.RemoteException;

	/**
	 * 取消对应的网络请求。
	 */
	public void cancelRequest(String action)
			throws android.os.RemoteException;

	/**
	 * 判断一个网络请求是否正在进行。
	 */
	public boolean isRunning(String action)
			throws android.os.RemoteException;

	/**
	 * 设置是否只在Wi-Fi下下载图片
	 */
	public void onlyWifiDownloadImage(boolean onlyWifi)
			throws android.os.RemoteException;

	/**
	 * 设置是否只下载预留图片
	 */
	public void onlyDownloadReserveImage(boolean onlyReserve)
			throws android.os.RemoteException;
}
