/*
 * Binder IPC contract for controlling a server from another process: start it with a string
 * argument, stop it, and query whether it runs and on which port. Stub is the service side, where
 * onTransact checks the interface token, unpacks arguments by transaction code, calls the abstract
 * method and writes a no-exception header followed by any result. asInterface gives callers the
 * local object in the same process, or otherwise a Proxy that packs each call into a Parcel and
 * sends it through transact. Both sides must agree on the descriptor string, on codes 1 to 4 and
 * on the order of values in each Parcel. If a transaction is not handled remotely, Proxy falls
 * back to an implementation installed with setDefaultImpl, and Default is a no-op one.
 */
package com.zalletia.hisenseshare;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHttpServer extends IInterface {
    void startServer(String data) throws RemoteException;

    void stopServer() throws RemoteException;

    boolean isRunning() throws RemoteException;

    int getPort() throws RemoteException;

    abstract class Stub extends Binder implements IHttpServer {
        private static final String DESCRIPTOR = "com.zalletia.hisenseshare.IHttpServer";
        static final int TRANSACTION_startServer = 1;
        static final int TRANSACTION_stopServer = 2;
        static final int TRANSACTION_isRunning = 3;
        static final int TRANSACTION_getPort = 4;

        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface in
            // asInterface finds it for in-process callers, letting their calls skip Parcel
            // marshalling.
            this.attachInterface(this, "com.zalletia.hisenseshare.IHttpServer");
        }

        /**
         * A null binder gives null; a local Stub is returned as is; any other binder is wrapped in
         * a new Proxy on each call.
         */
        public static IHttpServer asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.zalletia.hisenseshare.IHttpServer");
                return (iin != null && iin instanceof IHttpServer) ? (IHttpServer) iin : new Stub.Proxy(obj);
            }
        }

        /**
         * enforceInterface throws SecurityException when the caller wrote a different descriptor,
         * so every numbered case checks it before reading arguments. Replies always carry the
         * exception header first and then the value, which is the order Proxy reads.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.zalletia.hisenseshare.IHttpServer");
                    this.startServer(data.readString());
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.zalletia.hisenseshare.IHttpServer");
                    this.stopServer();
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.zalletia.hisenseshare.IHttpServer");
                    boolean running = this.isRunning();
                    reply.writeNoException();
                    // The boolean travels as an int; Proxy treats any nonzero value as true, so 1
                    // reads back as true and 0 as false.
                    reply.writeInt(running ? 1 : 0);
                    return true;
                case 4:
                    data.enforceInterface("com.zalletia.hisenseshare.IHttpServer");
                    int port = this.getPort();
                    reply.writeNoException();
                    reply.writeInt(port);
                    return true;
                // The platform's descriptor query is answered without a token check, because the
                // caller is asking which interface this is.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.zalletia.hisenseshare.IHttpServer");
                    return true;
                // Codes this interface does not know are passed to Binder's default handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * One-shot: once a default is installed, any further call throws, even with null. A null
         * passed before that returns false and leaves the slot empty.
         */
        public static boolean setDefaultImpl(IHttpServer impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static IHttpServer getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IHttpServer {
            private IBinder mRemote;
            /**
             * Static, so a single fallback is shared by all proxies.
             */
            public static IHttpServer sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.zalletia.hisenseshare.IHttpServer";
            }

            /**
             * Parcels come from a pool and are recycled in finally, which also runs on the early
             * fallback return and when readException throws.
             */
            public void startServer(String json) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.zalletia.hisenseshare.IHttpServer");
                    _data.writeString(json);
                    // transact returns false when the remote side did not handle the code; the
                    // call is then rerun on the default implementation if one is installed, and
                    // otherwise falls through to reading the reply.
                    boolean _status = this.mRemote.transact(1, _data, _reply, 0);
                    if (!_status && IHttpServer.Stub.getDefaultImpl() != null) {
                        IHttpServer.Stub.getDefaultImpl().startServer(json);
                        return;
                    }

                    // Rethrows here any exception the service wrote into the reply, since Stub
                    // writes the header before any result.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void stopServer() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.zalletia.hisenseshare.IHttpServer");
                    boolean _status = this.mRemote.transact(2, _data, _reply, 0);
                    if (!_status && IHttpServer.Stub.getDefaultImpl() != null) {
                        IHttpServer.Stub.getDefaultImpl().stopServer();
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public boolean isRunning() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                boolean _result;
                try {
                    _data.writeInterfaceToken("com.zalletia.hisenseshare.IHttpServer");
                    boolean _status = this.mRemote.transact(3, _data, _reply, 0);
                    if (!_status && IHttpServer.Stub.getDefaultImpl() != null) {
                        _result = IHttpServer.Stub.getDefaultImpl().isRunning();
                        return _result;
                    }

                    _reply.readException();
                    // Reads the value Stub wrote as 1 or 0 after the header.
                    _result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public int getPort() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken("com.zalletia.hisenseshare.IHttpServer");
                    boolean _status = this.mRemote.transact(4, _data, _reply, 0);
                    if (!_status && IHttpServer.Stub.getDefaultImpl() != null) {
                        _result = IHttpServer.Stub.getDefaultImpl().getPort();
                        return _result;
                    }

                    _reply.readException();
                    // The port is read after the exception header, matching the order Stub writes
                    // them.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
        }
    }

    /**
     * No-op implementation: start and stop do nothing, isRunning reports false, getPort 0 and
     * asBinder null; it fits as the fallback for setDefaultImpl.
     */
    class Default implements IHttpServer {
        public void startServer(String serverName) throws RemoteException {
        }

        public void stopServer() throws RemoteException {
        }

        public boolean isRunning() throws RemoteException {
            return false;
        }

        public int getPort() throws RemoteException {
            return 0;
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
