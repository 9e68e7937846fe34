/*
 * Parcelable whose only payload is a binder, letting another process send a result back to the
 * object that wrote it. writeToParcel lazily creates a ReceiverStub and writes its binder; the
 * Parcel constructor on the other side turns that binder into an IResultReceiver. A call on it
 * arrives at the ReceiverStub, which posts a ResultDelivery to handler when one is set and
 * otherwise calls onResult directly on the incoming binder thread.
 */
package support.resultreceiver;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("BanParcelableUsage")
public class ResultReceiver implements Parcelable {
    public static final Creator<ResultReceiver> CREATOR = new Creator<ResultReceiver>() {
        @Override
        public ResultReceiver createFromParcel(Parcel in) {
            return new ResultReceiver(in);
        }

        @Override
        public ResultReceiver[] newArray(int size) {
            return new ResultReceiver[size];
        }
    };
    final Handler handler;
    IResultReceiver receiver;

    class ReceiverStub extends IResultReceiver.Stub {
        ReceiverStub(){
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            if (handler != null) {
                handler.post(new ResultDelivery(resultCode, resultData));
            } else {
                onResult(resultCode, resultData);
            }
        }
    }

    class ResultDelivery implements Runnable {
        final int resultCode;
        final Bundle resultData;

        ResultDelivery(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void run() {
            ResultReceiver.this.onResult(this.resultCode, this.resultData);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Locking makes the lazy creation happen once, so every write of this object carries the
        // same binder.
        synchronized (this) {
            if (this.receiver == null) {
                this.receiver = new ReceiverStub();
            }
            out.writeStrongBinder(this.receiver.asBinder());
        }
    }

    /**
     * Hook for subclasses; the default ignores the result.
     */
    protected void onResult(int resultCode, Bundle resultData) {
    }

    ResultReceiver(Parcel in) {
        this.handler = null;
        this.receiver = IResultReceiver.Stub.asInterface(in.readStrongBinder());
    }
}
