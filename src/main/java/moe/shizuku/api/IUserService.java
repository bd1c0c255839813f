/*
 * Carries this interface's calls between processes over Binder by reflection instead of generated
 * code. Stub's sorted method table numbers the calls the same way on both sides. asInterface wraps
 * a remote binder in a dynamic proxy that writes the interface token and the argument array and
 * then transacts. onTransact in the serving process reads them back, invokes the Stub subclass's
 * method and writes its result or exception.
 */
package moe.shizuku.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The app's binder interface to the rear-display user service (RearUserService), which runs in
 * the privileged process that Shizuku starts. Calls cross processes as Parcel transactions: the
 * transaction code is the method's index in {@link Stub#METHODS}, arguments and result travel as
 * Parcel values.
 */
public interface IUserService extends IInterface {
    String hello() throws RemoteException;
    int getRearDisplayId() throws RemoteException;
    String showBitmap(byte[] png) throws RemoteException;
    String showBitmapEx(byte[] png, boolean overMotion) throws RemoteException;
    void setMotion(String kind, String key, ParcelFileDescriptor fd) throws RemoteException;
    String hide() throws RemoteException;
    void showCharging(byte[] png) throws RemoteException;
    void showNotification(byte[] png) throws RemoteException;
    void showCardPanel(byte[] png) throws RemoteException;
    void setCardArtwork(byte[] chrome, byte[] blob, int[] ends) throws RemoteException;
    void setCardSlugs(String[] slugs) throws RemoteException;
    void setCardIndex(int idx) throws RemoteException;
    void openCardWeb(String slug) throws RemoteException;
    void closeCardWeb() throws RemoteException;
    void cardWebTouch(int x, int y, int action) throws RemoteException;
    void pushCardWebFrame(byte[] png) throws RemoteException;
    String adjust(float alpha, float dx, float dy, float sx, float sy) throws RemoteException;
    float[] queryAdjust() throws RemoteException;
    String setAutoOff(int minutes) throws RemoteException;
    int queryAutoOff() throws RemoteException;
    String powerOff() throws RemoteException;
    String setNotifPollEnabled(boolean on) throws RemoteException;
    boolean queryNotifPollEnabled() throws RemoteException;
    String setAlwaysOnEnabled(boolean on) throws RemoteException;
    boolean queryAlwaysOnEnabled() throws RemoteException;
    String setGestureEnabled(String gid, boolean on) throws RemoteException;
    boolean queryGestureEnabled(String gid) throws RemoteException;
    void setWidgetAssets(byte[] icons, String[] names, int accent) throws RemoteException;
    String launchOnDisplay(String component, int displayId) throws RemoteException;
    String launchRearActivity(String component) throws RemoteException;
    void setActivityMode(boolean on) throws RemoteException;
    void openControlCenter() throws RemoteException;
    String controlCenter(int action) throws RemoteException;
    int[] controlState() throws RemoteException;
    void setControlTiles(String tiles) throws RemoteException;

    abstract class Stub extends Binder implements IUserService {
        public static final String DESCRIPTOR = "moe.shizuku.api.IUserService";
        /**
         * getDeclaredMethods gives no fixed order, so sorting by signature text makes both
         * processes build the same table. Adding, renaming or retyping a method shifts the codes,
         * so caller and service must be built from the same interface.
         */
        static final Method[] METHODS = IUserService.class.getDeclaredMethods();
        static {
            Arrays.sort(METHODS, Comparator.comparing(Method::toGenericString));
        }

        /**
         * Makes queryLocalInterface return this object within its own process, so asInterface
         * calls it directly.
         */
        public Stub() { attachInterface(this, DESCRIPTOR); }

        public static IUserService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IUserService) return (IUserService) local;
            return (IUserService) Proxy.newProxyInstance(IUserService.class.getClassLoader(),
                    new Class<?>[]{IUserService.class}, (p, m, args) -> {
                        // asBinder hands back the remote binder; other Object methods such as
                        // equals or toString run on the binder itself, not across processes.
                        if (m.getName().equals("asBinder")) return obj;
                        if (m.getDeclaringClass() == Object.class) return m.invoke(obj, args);
                        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                        try {
                            data.writeInterfaceToken(DESCRIPTOR);
                            // All arguments go as one array. For a call with no arguments, args is
                            // null, and writeArray and readArray pass that through as null.
                            data.writeArray(args);
                            // The code is the table index plus FIRST_CALL_TRANSACTION, so the
                            // first sorted method uses FIRST_CALL_TRANSACTION itself.
                            obj.transact(Arrays.asList(METHODS).indexOf(m) + FIRST_CALL_TRANSACTION, data, reply, 0);
                            // Rethrows any exception the service wrote before the result is read.
                            // A void method's null result comes back as null, and boxed primitives
                            // are unboxed when the proxy returns.
                            reply.readException();
                            return reply.readValue(Stub.class.getClassLoader());
                        } finally {
                            // Recycled in finally so that both pooled parcels are returned even
                            // when transact or readException throws.
                            data.recycle();
                            reply.recycle();
                        }
                    });
        }

        @Override public IBinder asBinder() { return this; }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int i = code - FIRST_CALL_TRANSACTION;
            // Codes outside the table go to Binder's own handling.
            if (i < 0 || i >= METHODS.length) return super.onTransact(code, data, reply, flags);
            // Rejects a call whose token does not match the one the proxy writes.
            data.enforceInterface(DESCRIPTOR);
            Object[] args = data.readArray(Stub.class.getClassLoader());
            try {
                Object r = METHODS[i].invoke(this, args);
                reply.writeNoException();
                reply.writeValue(r);
            } catch (InvocationTargetException e) {
                Throwable t = e.getCause();
                // Runtime exceptions from the implementation are handed to writeException
                // unchanged. Checked ones become IllegalStateException carrying their text, which
                // the caller's readException rethrows.
                reply.writeException(t instanceof RuntimeException ? (RuntimeException) t
                        : new IllegalStateException(String.valueOf(t)));
            } catch (IllegalAccessException e) {
                reply.writeException(new IllegalStateException(e));
            }
            return true;
        }
    }
}
