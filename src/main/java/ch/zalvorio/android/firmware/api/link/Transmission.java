/*
 * Abstract base for a packet link that keeps a status code, a packet factory and a Handler, and
 * passes status changes and received packets to an optional Callbacks listener. Subclasses
 * implement close, queue counting and pushPacket, call setStatus as the link changes state, and
 * call callOnPacket for incoming packets. Both events are silently dropped while no listener is
 * set.
 */
package ch.zalvorio.android.firmware.api.link;

import android.os.Handler;
import android.os.Message;

import ch.zalvorio.firmware.api.link.Packet;

public abstract class Transmission implements Handler.Callback {

    /**
     * Is initializing
     */
    public final static int STATUS_INITIALIZING = 1;

    /**
     * Is not connected, but still ready to reuse the object
     */
    public final static int STATUS_UNCONNECTED = 2;

    /**
     * Is connected (or operating for Stream types)
     */
    public final static int STATUS_CONNECTED = 3;

    /**
     * Is closed and cannot be reused
     */
    public final static int STATUS_CLOSED = 4;

    /**
     * Is not connected due to severe error, try to reconnect or reinstanciate
     */
    public final static int STATUS_BROKEN = 5;

    /**
     * Maps a STATUS_* code to a display name; any other value, such as 0, gives "Invalid
     * statusCode".
     */
    public static String getStatusString(int code) {
        switch (code) {
            case STATUS_BROKEN:
                return "Broken";
            case STATUS_CLOSED:
                return "Closed";
            case STATUS_CONNECTED:
                return "Connected";
            case STATUS_INITIALIZING:
                return "Initializing";
            case STATUS_UNCONNECTED:
                return "Unconnected";
            default:
                return "Invalid statusCode";
        }
    }

    /**
     * Negative pushPacket results that tell why a packet was not accepted.
     */
    public final static int PUSH_PACKET_ERROR_QUEUE_FULL = -1;
    public final static int PUSH_PACKET_ERROR_INVALID_PARAM = -2;
    public final static int PUSH_PACKET_ERROR_CLOSED = -3;

    /**
     * Per-packet outcome listener handed to pushPacket; error passes one of the CAUSE_* codes
     * below.
     */
    public interface PacketCallback {
        public final static int CAUSE_NACK = 1;
        public final static int CAUSE_TIMEOUT = 2;
        public final static int CAUSE_CLOSED = 3;
        public final static int CAUSE_BROKEN = 4;

        void success(int packet_num);
        void error(int packet_num, int cause);
    }

    public interface Callbacks {
        public void onStatusChange(int newStatus);
        public void onPacket(Packet packet);
    }

    protected final Packet.Factory mPacketFactory;
    protected final Handler mHandler;

    protected Callbacks mCallbacks;
    /**
     * Change this only through setStatus, so that listeners are told of each transition.
     */
    protected int mStatus = STATUS_INITIALIZING;

    public Transmission(Packet.Factory factory) {
        mPacketFactory = factory;
        mCallbacks = null;
        // The Handler binds to the Looper of the constructing thread, so a Transmission must be
        // created on a thread that has one.
        mHandler = new Handler(this);
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Only records the listener, exactly as setCallbacks does.
     */
    public void start(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    public abstract void close();
    public abstract int getQueuedCount();
    public abstract boolean canPushPacket();
    public abstract int pushPacket(Packet packet, PacketCallback packetCallback);

    public int getStatus() {
        return mStatus;
    }

    protected void setStatus(int newStatus) {
        // The equality check suppresses repeats: setting CONNECTED twice fires onStatusChange
        // once.
        if(mStatus != newStatus) {
            mStatus = newStatus;
            callOnStatusChange(newStatus);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false claims no message, so the Handler falls back to its own handleMessage
        // unless a subclass overrides this.
        return false;
    }

    protected void callOnPacket(Packet packet) {
        if(mCallbacks == null)
            return;
        mCallbacks.onPacket(packet);
    }

    protected void callOnStatusChange(int newStatus) {
        if(mCallbacks == null)
            return;
        mCallbacks.onStatusChange(newStatus);
    }
}
