package support.resultreceiver;

import static org.junit.Assert.assertEquals;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultReceiverTest {

    @Test
    public void aResultSentThroughTheParcelledCopyReachesTheOriginal() throws RemoteException {
        Recorder original = new Recorder();
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ResultReceiver copy = ResultReceiver.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        Bundle data = new Bundle();
        data.putString("otp", "123456");
        // In another process the copy's binder is a proxy; here a binder without the local
        // interface, passing each transaction on, makes asInterface hand back IResultReceiver's Proxy.
        IBinder sent = copy.receiver.asBinder();
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel in, Parcel reply, int flags) throws RemoteException {
                return sent.transact(code, in, reply, flags);
            }
        };
        IResultReceiver.Stub.asInterface(remote).onReceiveResult(7, data);

        assertEquals(7, original.resultCode);
        assertEquals("123456", original.resultData.getString("otp"));
    }

    /** The class has only its Parcel constructor: a parcel with no binder makes a fresh receiver. */
    static class Recorder extends ResultReceiver {
        int resultCode;
        Bundle resultData;

        Recorder() {
            super(noBinder());
        }

        private static Parcel noBinder() {
            Parcel parcel = Parcel.obtain();
            parcel.writeStrongBinder(null);
            parcel.setDataPosition(0);
            return parcel;
        }

        @Override
        protected void onResult(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }
    }
}
