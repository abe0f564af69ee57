package unnamed;

import android.os.RemoteException;

public final class RemoteErrors {

    /**
     * Always throws a RemoteException with no message.
     */
    public static void throwRemoteException() throws RemoteException {
        throw new RemoteException();
    }

}
