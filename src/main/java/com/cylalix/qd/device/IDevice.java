/*
 * Written by hand in the form the aidl tool generates (no aidl step in the Maven build).
 * Original file: IDevice.aidl
 */
package com.cylalix.qd.device;

public interface IDevice extends android.os.IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements com.cylalix.qd.device.IDevice
	{
		/**
		 * Interface token: every Proxy call writes it first and onTransact checks it with
		 * enforceInterface, so both processes must use this exact string or the call is rejected.
		 */
		private static final java.lang.String DESCRIPTOR = "com.cylalix.qd.device.IDevice";
		/** Construct the stub and attach it to the interface. */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}
		/**
		 * Cast an IBinder object into an com.cylalix.qd.device.IDevice interface,
		 * generating a proxy if needed.
		 */
		public static com.cylalix.qd.device.IDevice asInterface(android.os.IBinder obj)
		{
			// A null binder gives a null interface rather than a Proxy wrapped around nothing.
			if ((obj==null)) {
				return null;
			}
			// In the same process, queryLocalInterface returns the Stub itself, so calls run
			// directly with no parceling; only a remote binder is wrapped in a Proxy.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof com.cylalix.qd.device.IDevice))) {
				return ((com.cylalix.qd.device.IDevice)iin);
			}
			return new com.cylalix.qd.device.IDevice.Stub.Proxy(obj);
		}
		@Override public android.os.IBinder asBinder()
		{
			return this;
		}
		@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			switch (code)
			{
				// Answers the framework's descriptor query; no token check applies to this code.
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_initBluetooth:
				{
					// Throws SecurityException when the caller's token differs, before any
					// argument is read.
					data.enforceInterface(DESCRIPTOR);
					java.lang.String _arg0;
					_arg0 = data.readString();
					this.initBluetooth(_arg0);
					// The status header must be written before any result, because the Proxy calls
					// readException before readString; swapping the two would shift the reply.
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_sendApdu:
				{
					data.enforceInterface(DESCRIPTOR);
					java.lang.String _arg0;
					_arg0 = data.readString();
					java.lang.String _result = this.sendApdu(_arg0);
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
				case TRANSACTION_closeConn:
				{
					data.enforceInterface(DESCRIPTOR);
					this.closeConn();
					reply.writeNoException();
					return true;
				}
			}
			// Codes not listed here fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		private static class Proxy implements com.cylalix.qd.device.IDevice
		{
			private android.os.IBinder mRemote;
			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}
			@Override public android.os.IBinder asBinder()
			{
				return mRemote;
			}
			public java.lang.String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}
			@Override public void initBluetooth(java.lang.String mac) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(mac);
					// Flags 0 makes this a blocking two-way call, so the reply is filled by the
					// time transact returns.
					mRemote.transact(Stub.TRANSACTION_initBluetooth, _data, _reply, 0);
					// Rethrows on this side any exception that the remote implementation reported
					// through the reply.
					_reply.readException();
				}
				finally {
					// Recycling in finally returns both parcels to the pool even when transact or
					// readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}
			@Override public java.lang.String sendApdu(java.lang.String apdu) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				java.lang.String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(apdu);
					mRemote.transact(Stub.TRANSACTION_sendApdu, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			@Override public void closeConn() throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_closeConn, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
		/**
		 * Codes are numbered from FIRST_CALL_TRANSACTION in declaration order and shared by Stub
		 * and Proxy; both ends must agree, so renumbering breaks calls between separately built
		 * processes.
		 */
		static final int TRANSACTION_initBluetooth = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_sendApdu = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_closeConn = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
	}
	public void initBluetooth(java.lang.String mac) throws android.os.RemoteException;
	public java.lang.String sendApdu(java.lang.String apdu) throws android.os.RemoteException;
	public void closeConn() throws android.os.RemoteException;
}
