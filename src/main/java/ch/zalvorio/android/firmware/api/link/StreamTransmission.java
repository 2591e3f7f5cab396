package ch.zalvorio.android.firmware.api.link;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import ch.zalvorio.firmware.api.link.Crc;
import ch.zalvorio.firmware.api.link.Packet;
import ch.zalvorio.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;

public abstract class StreamTransmission extends Transmission {

	static final String TAG = "StreamTransmission";

	// worker threads
	protected Transmitter mTransmitter;
	protected Receiver mReceiver;

	// Last Sequence Numbers used to check for duplicate frames
	// (will only keep length as in configuration)
	final Queue<Integer> mLastSeqNums = new ArrayDeque<Integer>();
	final Queue<PendingFrame> mQueuedFrames = new ArrayDeque<PendingFrame>();
	final Map<Integer,PendingFrame> mPendingFrames = new HashMap<Integer,PendingFrame>();
	int mPendingBytes = 0;

	// In Packet Rate Logging
	protected final StatisticsLogger.Double in_pack_byte_per_sec = new StatisticsLogger.Double(
			StatisticsLogger.Type.THROUGHPUT, 2000){
		@Override
		public void log(java.lang.Double data, double dt, java.lang.Double total, java.lang.Double overallThroughput) {
			Log.d(String.format("packet bytes: %.1fB/s", data));
		}
	};

	// General Members & Constants
	protected final Config mConfig;

	protected static final int MSG_CONN_ESTABLISHED = 100;
	protected static final int MSG_CONN_FAILED = 101;

	protected static final int MSG_BT_FRAME_RECEIVED = 200;
	protected static final int MSG_BT_FRAME_RX_BADHEAD = 201;
	protected static final int MSG_BT_FRAME_RX_BADDATA = 202;
	protected static final int MSG_BT_FRAME_RX_ACK = 203;
	protected static final int MSG_BT_FRAME_RX_SYNC_RQ = 204;
	protected static final int MSG_BT_FRAME_RX_SYNC_ANS = 205;

	protected static final int MSG_THREAD_TX_TERMINATED = 300;
	protected static final int MSG_THREAD_RX_TERMINATED = 301;

	protected static final int MSG_BT_FRAME_TRANSMITTED = 210;
	protected static final int MSG_BT_FRAME_TRANSMIT_FAIL = 211;
	protected static final int MSG_BT_FRAME_ACK_TO = 212;


	/**
	 * true if close is in progress
	 */
	protected boolean close_in_progress = false;
	/**
	 * cause reported to the callbacks of frames that fail because of the close
	 */
	protected int err_closed_cause = PacketCallback.CAUSE_BROKEN;

	public StreamTransmission(Config config, Packet.Factory packetFactory){
		super(packetFactory);
		mConfig = config;
	}

	protected int mSeqNumCounter = 0;
	protected final Set<Integer> mUsedSeqNum = new HashSet<Integer>();

	protected int obtainNextSeqNum(){
		// Only logs; numbers in use are expected to stay within queued plus pending frames.
		if(mUsedSeqNum.size() > mConfig.MAX_QUEUED_FRAMES + mConfig.MAX_PENDING_FRAMES)
			Log.w("used sequence numbers is too high");

		// increment until is not already used
		do {
			mSeqNumCounter++;
			// Numbers wrap within 0..255 because the head stores them in one byte; numbers still
			// held by pending frames are skipped. The first number handed out is 1.
			if(mSeqNumCounter > 0xFF) mSeqNumCounter = 0;
		} while(mUsedSeqNum.contains(mSeqNumCounter));
		// mark as used and return
		mUsedSeqNum.add(mSeqNumCounter);
		return mSeqNumCounter;
	}

	/**
	 * Called when a frame leaves mPendingFrames, freeing its number for reuse.
	 */
	protected void returnSeqNum(Integer seq){
		mUsedSeqNum.remove(seq);
	}

	/**
	 * true while the TX thread is running
	 */
	protected boolean tx_thread_running = false;

	/**
	 * true while the RX thread is running
	 */
	protected boolean rx_thread_running = false;

	public void start(ConnectRunnable connector, Callbacks callbacks) {
		super.start(callbacks);
		if(connector == null) throw new IllegalArgumentException("connectRunnable must not be null");
		if(mStatus != STATUS_INITIALIZING || mTransmitter != null) throw new IllegalStateException("start has already been called once");

		// create and start the new Thread
		mTransmitter = new Transmitter(mHandler, connector, mConfig);
		mTransmitter.start();

		tx_thread_running = true;
		// rx thread will be started in MSG_CONN_ESTABLISHED message
	}

	@Override
	public void close() {
		Log.v("transmission has been requested to close...");
		requestClose(false);
	}

	@Override
	public int getQueuedCount() {
		return mQueuedFrames.size();
	}

	@Override
	public int pushPacket(Packet packet, PacketCallback callback) {
		// Returns PUSH_PACKET_ERROR_INVALID_PARAM for a null packet, PUSH_PACKET_ERROR_CLOSED when
		// closing or not ready, PUSH_PACKET_ERROR_QUEUE_FULL when the queue is full, otherwise the
		// sequence number.
		if(packet == null) return PUSH_PACKET_ERROR_INVALID_PARAM;
		if(!close_in_progress && getStatus() == STATUS_CONNECTED)
			return pushPacketInternal(packet, callback);
		else return PUSH_PACKET_ERROR_CLOSED;
	}

	@Override
	public boolean canPushPacket() {
		if(!close_in_progress && getStatus() == STATUS_CONNECTED)
			return mQueuedFrames.size() < mConfig.MAX_QUEUED_FRAMES;
		else return false;
	}

	/**
	 * push packet without sanity checks. Will return -1 if there is no
	 * space left. Otherwise will return the sequence number if
	 * the packet has been successfully pushed to the queue.
	 * @param packet
	 * @return -1 or the frames sequence number on success
	 */
	protected int pushPacketInternal(Packet packet, PacketCallback callback){
		if(mQueuedFrames.size() >= mConfig.MAX_QUEUED_FRAMES)
			return PUSH_PACKET_ERROR_QUEUE_FULL;
		else {
			int seq = obtainNextSeqNum();
			PendingFrame f = new PendingFrame(new Frame(
							seq,
							packet,
							mConfig.MAX_PAYLOAD),
							callback);
			mQueuedFrames.offer(f);
			tryTransmitFrames();
			return seq;
		}
	}

	/**
	 * call this when frames were dequeued or consumed (ACK/NACK)
	 */
	protected void tryTransmitFrames(){
		while(!mQueuedFrames.isEmpty()){
			// pending upper bound not reached
			PendingFrame pf = mQueuedFrames.peek();
			// Frames leave the queue strictly in order: the first that exceeds the frame or byte
			// limit stops the loop even if a smaller one behind it would fit. E.g.
			// MAX_PENDING_BYTES 100 with 80 pending holds back a 26-byte frame.
			if(mPendingFrames.size() + 1 > mConfig.MAX_PENDING_FRAMES
					|| mPendingBytes + pf.getFrameSize() > mConfig.MAX_PENDING_BYTES) {
				return;
			} else {
				// can transmit
				PendingFrame p = mQueuedFrames.poll();
				p.transmit();
			}
		}
	}

	protected String bytearrayToString(byte[] b){
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < b.length; i++){
			sb.append(String.format(" %02X", b[i] & 0xFF));
		}
		return sb.toString();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// The receiver is created only here because its input stream exists only once connect has
		// succeeded on the TX thread.
		case MSG_CONN_ESTABLISHED:
			// tell outer class
			callOnStatusChange(STATUS_UNCONNECTED);
			// warmup and create the rx thread
			mReceiver = new Receiver(mTransmitter.getInputStream(), mHandler, mConfig);
			mReceiver.start();
			// The empty frames that follow take SEQ_NUM_HISTORY_LENGTH fresh sequence numbers,
			// enough to push every older entry out of a history of that length, as kept in
			// mLastSeqNums.
			rx_thread_running = true;
			// send empty frames first
			for(int i=0; i<mConfig.SEQ_NUM_HISTORY_LENGTH; i++)
				pushPacketInternal(null, null);
			// set ready once the messages queued so far have been handled
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					// Posted rather than set directly, so STATUS_CONNECTED, which pushPacket and
					// canPushPacket require, is reached only after the messages already queued;
					// the warmup frames use pushPacketInternal to get past that check.
					setStatus(STATUS_CONNECTED);
				}
			});

			break;
		case MSG_CONN_FAILED:
			requestClose(true);
			break;
		case MSG_BT_FRAME_RECEIVED:
			Bundle extras = msg.getData();
			// Frame must be loadable when the Bundle unparcels it, which the Bundle's default
			// class loader does not guarantee.
			extras.setClassLoader(getClass().getClassLoader());
			Frame frame = extras.getParcelable("frame");
			boolean recv_req_hasAck = frame.getType() == Frame.TYPE_DATA;
			// check against duplicates
			Packet packet = mPacketFactory.fromBuffer(frame.getPayload());
			Integer seq = frame.getSeqNum();
			// An unparsable payload on an acked frame is NACKed so the peer resends; NOACK frames
			// get neither.
			if(packet != null){
				// store packet for duplicate detection
				// and send to listener
				if(mTransmitter != null && recv_req_hasAck)
					mTransmitter.transmitAck(seq);
				// The ACK above is sent even for a duplicate, because a repeated sequence number
				// means the peer missed the earlier ACK and will keep resending until one arrives.
				if(!mLastSeqNums.contains(seq)){
					// The history is a FIFO capped at SEQ_NUM_HISTORY_LENGTH: with length 4 and
					// seqs 1..5 received, 1 is evicted, so a late repeat of 1 is delivered again.
					if(mLastSeqNums.size() >= mConfig.SEQ_NUM_HISTORY_LENGTH)
						mLastSeqNums.poll();
					mLastSeqNums.offer(seq);
					in_pack_byte_per_sec.feed((double) packet.getSize());
					callOnPacket(packet);
				} else Log.d("dropping duplicate packet " + seq);
			} else {
				if(mTransmitter != null && recv_req_hasAck)
					mTransmitter.transmitNack(seq);
				Log.v("Cannot parse packet: " + bytearrayToString(frame.getPayload()));
			}
			break;
		case MSG_BT_FRAME_RX_BADHEAD:
			byte[] data = msg.getData().getByteArray("head");
			// A corrupt head gives no trustworthy sequence number to NACK, so a resync is
			// requested instead.
			if(mTransmitter != null)
				mTransmitter.transmitSyncRequest();
			Log.v("Corrupt head:" + bytearrayToString(data));
			break;
		case MSG_BT_FRAME_RX_BADDATA:
			extras = msg.getData();
			extras.setClassLoader(getClass().getClassLoader());
			frame = extras.getParcelable("frame");
			if(mTransmitter != null && frame.getType() == Frame.TYPE_DATA)
				mTransmitter.transmitNack(frame.getSeqNum());
			Log.v("Corrupt data: " + bytearrayToString(frame.getPayload()));
			break;
		case MSG_BT_FRAME_RX_ACK:
			extras = msg.getData();
			Integer seqnum = extras.getInt("seq");
			PendingFrame pframe = mPendingFrames.get(seqnum);
			if(pframe != null){
				if(extras.getBoolean("ack")){
					pframe.success();
				} else {
					extras.setClassLoader(getClass().getClassLoader());
					Frame f = extras.getParcelable("frame");
					// NACK_OL adds a pause before the resend and does not count as a retry; a
					// plain NACK does.
					if(!f.isNackOverload()){
						Log.v("Received NACK! " + seqnum);
						pframe.nack(false);
					} else {
						Log.v("OL " + seqnum);
						pframe.nack(true);
					}
				}
			} else
				Log.v("Received unmatched ACK "+ seqnum);
			// A consumed ACK frees a pending slot, so queued frames may now fit.
			tryTransmitFrames();
			break;
		case MSG_BT_FRAME_RX_SYNC_RQ:
			if(mTransmitter != null)
				mTransmitter.transmitSyncAnswer();
			Log.v("Received resync request!");
			break;
		case MSG_BT_FRAME_RX_SYNC_ANS:
			Log.v("Received resync answer!");
			break;
		case MSG_THREAD_TX_TERMINATED:
			Log.v("TX thread has terminated");
			// requestClose does nothing when already closing; the final status waits until both
			// flags are false.
			requestClose(true);
			tx_thread_running = false;
			checkClosed();
			break;
		case MSG_THREAD_RX_TERMINATED:
			Log.v("RX thread has terminated");
			requestClose(true);
			rx_thread_running = false;
			checkClosed();
			break;
		case MSG_BT_FRAME_TRANSMIT_FAIL:
			seq = msg.getData().getInt("seq");
			pframe = mPendingFrames.get(seq);
			if(pframe != null)
				pframe.tx_fail();
			break;
		case MSG_BT_FRAME_TRANSMITTED:
			seq = msg.getData().getInt("seq");
			pframe = mPendingFrames.get(seq);
			// pframe may be null if frame was acked/freed before being
			// marked transmitted
			if(pframe != null)
				pframe.sent();
			break;
		case MSG_BT_FRAME_ACK_TO:
			// The PendingFrame itself is the message object, which lets removeFromPending cancel
			// exactly this timeout.
			pframe = (PendingFrame) msg.obj;
			if(pframe != null){
				Log.v("Frame timeout! "+pframe.getSeqNum());
				pframe.timeout();
			}
			tryTransmitFrames();
			break;
		default:
			return super.handleMessage(msg);
		}
		return true;
	}

	/**
	 * Terminates the transmitter thread and closes the underlying streams.
	 * The final status is set once both threads have terminated.
	 * @param error_condition false if the close was requested by the user
	 */
	protected void requestClose(boolean error_condition){
		if(close_in_progress) return;
		// The first request fixes the cause: CAUSE_CLOSED for a user close, otherwise the default
		// CAUSE_BROKEN; checkClosed maps these to final STATUS_CLOSED and STATUS_BROKEN.
		if(!error_condition)
			err_closed_cause = PacketCallback.CAUSE_CLOSED;
		close_in_progress = true;
		// The receiver leaves its loop only on an IOException from the stream; the transmitter on
		// TERMINATE or a failed write.
		if(mTransmitter != null)
			mTransmitter.terminate();
		closeStreams();
	}

	protected void checkClosed(){
		if(!rx_thread_running && !tx_thread_running) {
			// threads terminated
			if(mReceiver != null) try {
				// Both threads post their terminated message as their last step, so these joins
				// only wait for them to return.
				mReceiver.join();
			} catch (InterruptedException e) {}
			if(mTransmitter != null) try {
				mTransmitter.join();
			} catch (InterruptedException e) {}
			mReceiver = null;
			mTransmitter = null;
			// fail all frames
			for(Object seq : mPendingFrames.keySet().toArray()){
				PendingFrame pf = mPendingFrames.get(seq);
				pf.tx_fail();
			}
			// Queued frames never reached the pending map, so they only get the error callback.
			while(!mQueuedFrames.isEmpty()){
				PendingFrame pf = mQueuedFrames.poll();
				if(pf != null)
					pf.err_closed();
			}
			setStatus((err_closed_cause == PacketCallback.CAUSE_BROKEN) ? STATUS_BROKEN : STATUS_CLOSED);
		}
	}

	protected abstract void closeStreams();

	protected class PendingFrame {

		private long pushedTime = -1;
		private long transmittedTime = -1;
		private long timeoutTime = -1;
		private int retries = 0;
		private boolean to_added = false;
		private final Frame frame;
		private Transmission.PacketCallback cb;

		public PendingFrame(Frame frame, Transmission.PacketCallback cb){
			this.frame = frame;
			this.cb = cb;
			pushedTime = SystemClock.uptimeMillis();
		}
		protected int getSeqNum(){
			return frame.getSeqNum();
		}

		/**
		 * Counts the whole frame, head and CRC included: a 20-byte payload counts 26 toward
		 * MAX_PENDING_BYTES.
		 */
		public int getFrameSize(){
			return frame.data.length;
		}

		public void transmit(){
			doTransmit();
		}

		public void sent(){
			transmittedTime = SystemClock.uptimeMillis();
			// uptimeMillis is the time base of sendMessageAtTime, so the timeout fires
			// ACKNOWLEDGE_TIMEOUT after the reported write.
			timeoutTime = transmittedTime + StreamTransmission.this.mConfig.ACKNOWLEDGE_TIMEOUT;
			Message msg = StreamTransmission.this.mHandler.obtainMessage(
					StreamTransmission.MSG_BT_FRAME_ACK_TO,
					this);
			StreamTransmission.this.mHandler.sendMessageAtTime(msg, timeoutTime);
			to_added = true;
		}
		public void tx_fail(){
			removeFromPending();
			callError(StreamTransmission.this.err_closed_cause);
		}
		public void err_closed(){
			callError(StreamTransmission.this.err_closed_cause);
		}
		public void timeout(){
			to_added = false;
			doRetransmit(true, PacketCallback.CAUSE_TIMEOUT, false);
		}
		public void success(){
			removeFromPending();
			callSuccess();
		}
		public void nack(boolean isOverload){
			doRetransmit(!isOverload, PacketCallback.CAUSE_NACK, isOverload);
		}

		protected void removeFromPending(){
			// Cancels the armed timeout so it cannot resend a frame that has left the pending map.
			if(to_added){
				StreamTransmission.this.mHandler.removeMessages(MSG_BT_FRAME_ACK_TO, this);
				to_added = false;
			}
			Integer seqNum = getSeqNum();
			StreamTransmission.this.mPendingFrames.remove(seqNum);
			StreamTransmission.this.mPendingBytes -= this.getFrameSize();
			StreamTransmission.this.returnSeqNum(seqNum);
		}
		protected void callSuccess(){
			// Cleared after use, so each frame reports at most once.
			if(cb != null){
				cb.success(this.getSeqNum());
				cb = null;
			}
		}
		protected void callError(int cause){
			if(cb != null){
				cb.error(this.getSeqNum(), cause);
				cb = null;
			}
		}
		protected void doTransmit(){
			if(StreamTransmission.this.mTransmitter != null){
				// Added to the pending map before the write is queued, so the TRANSMITTED message
				// from the TX thread finds it.
				StreamTransmission.this.mPendingFrames.put(this.getSeqNum(), this);
				StreamTransmission.this.mPendingBytes += this.getFrameSize();
				StreamTransmission.this.mTransmitter.transmitFrame(this.frame);
			} else {
				this.callError(StreamTransmission.this.err_closed_cause);
			}
		}
		protected void doRetransmit(boolean retryInc, int nackCause, boolean pauseOverload){
			if(to_added){
				StreamTransmission.this.mHandler.removeMessages(MSG_BT_FRAME_ACK_TO, this);
				to_added = false;
			}
			// The first transmission is not counted: with MAX_TRANSMIT_RETRIES 3 a frame is sent
			// up to four times, then fails with CAUSE_TIMEOUT after a timeout or CAUSE_NACK after a NACK.
			// Overload NACKs never increment, so they alone never exhaust the retries.
			if(retries >= StreamTransmission.this.mConfig.MAX_TRANSMIT_RETRIES){
				this.removeFromPending();
				this.callError(nackCause);
			} else {
				if(StreamTransmission.this.mTransmitter != null){
					// The frame stays in the pending map with its bytes counted; the timer is
					// re-armed when the TX thread reports the new write.
					transmittedTime = -1;
					timeoutTime = -1;
					if(retryInc) this.retries++;
					if(pauseOverload)
						StreamTransmission.this.mTransmitter.transmitOverloadPause();
					StreamTransmission.this.mTransmitter.transmitFrame(this.frame);
				} else {
					this.removeFromPending();
					this.callError(StreamTransmission.this.err_closed_cause);
				}
			}
		}
	}

	public static interface ConnectRunnable {
		public void connect() throws Exception;
		public OutputStream getOutputStream();
		public InputStream getInputStream();
	}

	/**
	 * A structure for holding comprehensible configuration values
	 */
	public static abstract class Config {
		/** Maximum Payload per Frame */
		public int MAX_PAYLOAD;
		/** Number of submitted but unacknowledged Frames */
		public int MAX_PENDING_FRAMES;
		/** Number of queued Frames, waiting to be submitted */
		public int MAX_QUEUED_FRAMES;
		/** Number of bytes held inside the pending buffers */
		public int MAX_PENDING_BYTES;
		/** Maximum number of transmit retries (after this followed by
		 * an error callback) */
		public int MAX_TRANSMIT_RETRIES;
		/** Number of equal consecutive bytes the Rx Thread detects as a sync series */
		public int SYNC_THRESHOLD;
		/** Number of sync bytes sent by the Tx Thread */
		public int SYNC_LENGTH;
		/** Timeout until not acknowledged frames are retransmitted */
		public int ACKNOWLEDGE_TIMEOUT;
		/** Pause in milliseconds inserted before retransmitting after an
		 * overload NACK */
		public int OVERLOAD_PAUSE_DURATION;
		/** Number of previous sequence numbers held in memory for duplicate
		 * detection. */
		public int SEQ_NUM_HISTORY_LENGTH;
	}

	/**
	 * Raw link frame. A data frame consists of a {@link #HEAD_LENGTH} byte head
	 * (type, total frame length, sequence number, CRC7), the payload and a CRC16
	 * of the payload. An ACK/NACK frame consists of the head only (type, ACK kind,
	 * sequence number, CRC7).
	 */
	protected static class Frame implements Parcelable {
		/** length of the frame head */
		public static final int
		HEAD_LENGTH = 4;

		public static final byte
		ACK          = (byte) 0xDA,
		NACK         = (byte) 0x93,
		NACK_OL      = 0x26,
		HEAD_DATA    = 0x5A,
		HEAD_ACK     = (byte) 0xA5,
		HEAD_DATA_NOACK = 0x55,
		SYNC_ANS_VALUE = 0x00,
		SYNC_RQ_VALUE = (byte) 0xFF;

		public static final int
		TYPE_INVALID = -1,
		TYPE_DATA = 1,
		TYPE_DATA_NOACK = 2,
		TYPE_ACK = 3;

		/** raw frame data */
		public byte[] data = null;

		/**
		 * From the first byte of the head, infer the frame type.
		 * @param b the bytearray-data
		 * @param offset frame offset within the data
		 * @return the type as in TYPE_* or TYPE_INVALID if not determinable
		 */
		public static int determineType(byte[] b, int offset){
			if(b == null) return TYPE_INVALID;
			byte f_type = b[offset + 0];
			switch (f_type) {
			case HEAD_DATA_NOACK:
				return TYPE_DATA_NOACK;
			case HEAD_DATA:
				return TYPE_DATA;
			case HEAD_ACK:
				return TYPE_ACK;
			default:
				return TYPE_INVALID;
			}
		}

		/**
		 * for an ACK Frame determine if it is an ACK or NACK
		 * @param b
		 * @param offset
		 * @return true if ACK false if NACK
		 */
		public static boolean determineAckNack(byte[] b, int offset){
			return b[offset + 1] == ACK;
		}
		/**
		 * for a NACK Frame, determine if it was due to overload
		 * @param b
		 * @param offset
		 * @return true if was overload
		 */
		public static boolean determineNackOverload(byte[] b, int offset){
			return b[offset + 1] == NACK_OL;
		}

		/**
		 * From head-part (first at least {@link #HEAD_LENGTH} bytes), determine
		 * the frames total length from the head type. No CRC check is
		 * made. It is up to the user to check in advance.
		 * This method does not verify if the bytearray b is long enough
		 * @param b
		 * @param offset
		 * @return the frame length or 0 if unknown
		 */
		public static int determineLength(byte[] b, int offset){
			switch (determineType(b, offset)) {
			case TYPE_DATA:
				return (b[offset + 1] & 0xFF);
			case TYPE_DATA_NOACK:
				return (b[offset + 1] & 0xFF);
			case TYPE_ACK:
				return HEAD_LENGTH;
			default:
				return 0;
			}
		}

		/**
		 * Internal helper function for checking a head
		 * @param b
		 * @param offset
		 * @param log whether to log why the head is invalid
		 * @param max_payload
		 * @return true if valid
		 */
		public static boolean checkHead(byte[] b, int offset, boolean log, int max_payload){
			byte f_type = b[offset + 0];
			if(f_type == HEAD_DATA || f_type == HEAD_DATA_NOACK){
				// Data Frame
				// check for head CRC
				int crc = Crc.CRC7Calc(b, offset, HEAD_LENGTH-1);
				// CRC7 covers the first three head bytes and is stored in the fourth.
				if(b[offset + HEAD_LENGTH-1] != crc){
					if(log) Log.d("Head CRC does not match!");
					return false;
				} else {
					// the length must be at least (4 head + 2 CRC) byte long
					int length = b[offset + 1] & 0xFF;
					// Valid lengths run from 6 (empty payload) to max_payload + 6.
					if(length < 6){
						if(log) Log.d("Data Frame too short! ("+length+")");
						return false;
					} else if(length > max_payload + 6){
						if(log) Log.d("Data Frame too long! ("+length+")");
						return false;
					} else {
						return true;
					}
				}
			} else if(f_type == HEAD_ACK){
				// ACK Frame
				// check for head CRC
				int crc = Crc.CRC7Calc(b, offset, HEAD_LENGTH-1);
				if(b[offset + HEAD_LENGTH-1] != crc){
					if(log) Log.d("Head CRC does not match!");
					return false;
				} else {
					// check for content
					switch(b[offset + 1]){
					case NACK:
						return true;
					case ACK:
						return true;
					case NACK_OL:
						return true;
					}
					if(log) Log.d("Invalid ACK type! ("+b[offset+1]+")");
					return false;
				}
			} else {
				// Sync bytes pass through the head search routinely, so they are rejected without
				// a log line.
				if(f_type != SYNC_ANS_VALUE && f_type != SYNC_RQ_VALUE
						&& log)
					Log.d("Invalid Frame type! ("+b[offset + 0]+")");
				return false;
			}
		}


		/**
		 * Internal helper function for checking a Data Frame and Data Frame's Payload
		 * @param b
		 * @param offset
		 * @return true if valid
		 */
		public static boolean checkData(byte[] b, int offset, boolean log){
			int length_of_frame = determineLength(b, offset);
			// The CRC takes the frame's last two bytes: for a 16-byte frame it sits at offset 14 and
			// covers the 10 bytes from offset 4.
			int crc_idx = offset + length_of_frame - 2;
			int data_len = length_of_frame - HEAD_LENGTH - 2;
			int crc = (b[crc_idx+0] & 0xFF) | ((b[crc_idx+1] & 0xFF) << 8);
			int calc_crc = Crc.CRC16Calc(b, offset + HEAD_LENGTH, data_len);
			if(crc == calc_crc){
				return true;
			} else {
				if(log) Log.d("Data CRC does not match!");
			}
			return false;
		}

		public int getType(){
			return determineType(data, 0);
		}

		/**
		 * @return Sequence Number of (Data) Frame
		 */
		public int getSeqNum(){
			return data[2] & 0xFF;
		}

		/**
		 * @return the data length (without header- and crc- part)
		 */
		public int getSize(){
			int s = determineLength(data, 0);
			// ACK frames have length 4, so their size is 0 and their payload empty.
			if(s<6) return 0;
			else return s - HEAD_LENGTH - 2;
		}

		public byte[] getPayload(){
			return Arrays.copyOfRange(data, HEAD_LENGTH, HEAD_LENGTH + getSize());
		}

		public boolean isAck(){
			if(getType() != TYPE_ACK) return false;
			else return determineAckNack(data, 0);
		}
		public boolean isNack(){
			if(getType() != TYPE_ACK) return false;
			else return !determineAckNack(data, 0);
		}
		public boolean isNackOverload(){
			if(!isNack()) return false;
			else return determineNackOverload(data, 0);
		}
		public boolean isHeadValid(int max_payload){
			return checkHead(data, 0, false, max_payload);
		}
		public boolean isDataValid(){
			int length_of_frame = data.length;
			int crc_idx = length_of_frame - 2;
			int data_len = length_of_frame - HEAD_LENGTH - 2;
			int crc = (data[crc_idx+0] & 0xFF) | ((data[crc_idx+1] & 0xFF) << 8);
			int calc_crc = Crc.CRC16Calc(data, HEAD_LENGTH, data_len);
			return crc == calc_crc;
		}
		public boolean isValidDataFrame(int max_payload){
			if(!isHeadValid(max_payload)) return false;
			if(getType() != TYPE_DATA && getType() != TYPE_DATA_NOACK)
				return false;
			else return isDataValid();
		}

		public Frame(int sequenceNumber, byte[] payload, int max_payload){
			this(sequenceNumber, payload, 0, payload.length, max_payload);
		}

		public Frame(int sequenceNumber, byte[] payload, int plength, int max_payload){
			this(sequenceNumber, payload, 0, plength, max_payload);
		}

		/**
		 * Builds only ACK or NACK; NACK_OL is only recognised on receipt.
		 */
		public Frame(int sequenceNumber, boolean ack){
			data = new byte[HEAD_LENGTH];
			data[0] = HEAD_ACK;
			data[1] = ack ? ACK : NACK;
			data[2] = (byte) sequenceNumber;
			data[HEAD_LENGTH-1] = Crc.CRC7Calc(data, HEAD_LENGTH-1);
		}

		/**
		 * Construct a new Frame by directly passing the packet data and source
		 * offset instead of building a separate data array
		 * @param sequenceNumber
		 * @param payload
		 * @param offset
		 * @param payload_length
		 * @param max_payload
		 */
		public Frame(int sequenceNumber, byte[] payload, int offset, int payload_length, int max_payload){
			if(payload_length > max_payload){
				Log.e("Payload size must be lower than MAX_PAYLOAD ("+max_payload+")");
				payload_length = max_payload;
			}
			data = new byte[ payload_length + HEAD_LENGTH + 2 ];
			data[0] = HEAD_DATA;
			// The length byte holds the whole frame (payload + 4 head + 2 CRC), so the total must
			// fit in 255, i.e. a payload of at most 249; e.g. a 10-byte payload gives 16.
			data[1] = (byte)(payload_length + HEAD_LENGTH + 2);
			data[2] = (byte)sequenceNumber;
			data[HEAD_LENGTH-1] = Crc.CRC7Calc(data, HEAD_LENGTH-1);
			System.arraycopy(payload, offset, data, HEAD_LENGTH, payload_length);
			int crc = Crc.CRC16Calc(payload, offset, payload_length);
			// CRC16 is stored low byte first, matching the decoding in checkData.
			data[HEAD_LENGTH + payload_length + 0] = (byte) crc;
			data[HEAD_LENGTH + payload_length + 1] = (byte) (crc >> 8);
		}

		public Frame(int sequenceNumber, Packet packet, int max_payload){
			// A null packet yields a 6-byte frame with an empty payload, as pushed during warmup.
			int payload_length = packet != null ? packet.getSize() : 0;
			if(payload_length > max_payload){
				Log.e("Payload size must be lower than MAX_PAYLOAD ("+max_payload+")");
				payload_length = max_payload;
			}
			data = new byte[ payload_length + HEAD_LENGTH + 2 ];
			data[0] = HEAD_DATA;
			data[1] = (byte)(payload_length + HEAD_LENGTH + 2);
			data[2] = (byte)sequenceNumber;
			data[HEAD_LENGTH-1] = Crc.CRC7Calc(data, HEAD_LENGTH-1);
			if(packet != null)
				packet.toBuffer(data, HEAD_LENGTH);
			int crc = Crc.CRC16Calc(data, HEAD_LENGTH, payload_length);
			data[HEAD_LENGTH + payload_length + 0] = (byte) crc;
			data[HEAD_LENGTH + payload_length + 1] = (byte) (crc >> 8);
		}

		/**
		 * Construct a frame from a complete bytearray. USE WITH CAUTION.
		 * @param packet
		 * @param offset
		 * @param length
		 */
		public Frame(byte[] packet, int offset, int length){
			// Copies, so the receive buffer can be reused once the frame is built.
			data = Arrays.copyOfRange(packet, offset, offset + length);
		}

		private Frame(Parcel in){
			data = new byte[in.readInt()];
			in.readByteArray(data);
		}

		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel out, int flags) {
			// The length goes first because the reading constructor must size the array before
			// readByteArray, which requires an exactly matching length.
			out.writeInt(data.length);
			out.writeByteArray(data);
		}
		public static final Parcelable.Creator<Frame> CREATOR
		= new Parcelable.Creator<Frame>() {
			public Frame createFromParcel(Parcel in) {
				return new Frame(in);
			}
			public Frame[] newArray(int size) {
				return new Frame[size];
			}
		};
	}


	protected static class Receiver extends Thread {

		protected static final int RxState_Idle = 0;
		protected static final int RxState_FindHead = 1;
		protected static final int RxState_Head = 2;
		protected static final int RxState_RxData = 3;

		protected final InputStream mStream;
		protected final Config mConfig;
		protected Handler mHandler;
		protected byte[] buffer = null;
		protected int buffer_pos = 0;

		/** byte recognized last time. For Sync check */
		protected byte syncd_lastb = 0;
		/** how many consecutive equal bytes have been recognized */
		protected int syncd_counter = 0;
		protected boolean syncd_fired = false;

		// In Byte Rate Logging
		protected final StatisticsLogger.Double in_bytes_per_sec = new StatisticsLogger.Double(
				StatisticsLogger.Type.THROUGHPUT, 5000){
			@Override
			public void log(java.lang.Double data, double dt, java.lang.Double total, java.lang.Double overallThroughput) {
				Log.d(String.format("reading: %.1fkB/s", data / 1024));
			}
		};

		public Receiver(InputStream is, Handler h, Config config){
			super("Stream RX Thread");
			mStream = is;
			mHandler = h;
			mConfig = config;
		}

		/**
		 * Only runs of 0x00 and 0xFF produce a message; runs of any other byte are ignored.
		 */
		protected void handleSyncSeries(byte b){
			switch (b) {
			case Frame.SYNC_ANS_VALUE:
				mHandler.obtainMessage(MSG_BT_FRAME_RX_SYNC_ANS).sendToTarget();
				break;
			case Frame.SYNC_RQ_VALUE:
				mHandler.obtainMessage(MSG_BT_FRAME_RX_SYNC_RQ).sendToTarget();
				break;
			}
		}

		/**
		 * Does at most one read and may return false with fewer than count bytes; the state loop
		 * retries. Returns true without reading when enough is buffered.
		 */
		protected boolean readUpTo(int count) throws IOException{
			if(buffer_pos >= count) return true;
			int c = mStream.read(buffer, buffer_pos, count - buffer_pos);
			if(c < 0) throw new IOException("end of stream");
			in_bytes_per_sec.feed((double) c);
			// sync check for series of equal bytes
			for(int i = buffer_pos; i < buffer_pos + c; i++){
				// Runs of equal bytes are counted across reads over all traffic, payloads
				// included. A run fires once: at the end of a chunk when it has reached
				// SYNC_THRESHOLD, or when a different byte ends it unfired. E.g. threshold 8 and
				// ten 0xFF bytes give one sync request.
				if(syncd_lastb == buffer[i])
					syncd_counter++;
				else {
					if(syncd_counter >= mConfig.SYNC_THRESHOLD && !syncd_fired){
						handleSyncSeries(syncd_lastb);
					}
					syncd_counter = 1;
					syncd_lastb = buffer[i];
					syncd_fired = false;
				}
			}
			if(syncd_counter >= mConfig.SYNC_THRESHOLD && !syncd_fired){
				handleSyncSeries(syncd_lastb);
				syncd_fired = true;
			}
			// end sync check
			buffer_pos += c;
			return buffer_pos >= count;
		}

		/**
		 * Shifts the bytes from start onward to index 0; a start at or past buffer_pos empties the
		 * buffer.
		 */
		protected void moveToStart(int start){
			if(buffer_pos <= start){
				buffer_pos = 0;
			} else {
				System.arraycopy(buffer, start, buffer, 0, buffer_pos - start);
				buffer_pos -= start;
			}
		}

		protected void detectedBadHead(int offset){
			Message msg = mHandler.obtainMessage(MSG_BT_FRAME_RX_BADHEAD);
			byte[] bp = new byte[Frame.HEAD_LENGTH];
			System.arraycopy(buffer, offset, bp, 0, Frame.HEAD_LENGTH);
			msg.getData().putByteArray("head", bp);
			msg.sendToTarget();
		}

		@Override
		public void run() {
			buffer = new byte[1024];
			int read = 0;
			int payload_length = 0;
			// buffer position from where the next head is searched
			int search_end = 0;
			int state = RxState_FindHead;
			try {
				loop: while(true) {
					switch(state){
					case RxState_Idle:
					case RxState_FindHead:
						int stream_available = mStream.available();
						if(stream_available < 0) stream_available = 0;
						// read what is available, but at least a head beyond the
						// search position
						read = Math.max(buffer_pos + stream_available, search_end + Frame.HEAD_LENGTH);
						// Compacts by dropping the bytes already searched, then caps the target at
						// the buffer size.
						if(read > buffer.length){
							moveToStart(search_end);
							read -= search_end;
							if(read > buffer.length)
								read = buffer.length;
							search_end = 0;
						}
						readUpTo(read);
						// search for a head
						for(; search_end + Frame.HEAD_LENGTH <= buffer_pos; search_end++){
							if(Frame.checkHead(buffer, search_end, false, mConfig.MAX_PAYLOAD)){
								moveToStart(search_end);
								search_end = 0;
								state = RxState_Head;
								continue loop;
							}
							// no head found at current position. if still in idle state,
							// report bad head
							if(state == RxState_Idle){
								byte _b = buffer[search_end];
								if(_b == Frame.HEAD_ACK
										|| _b == Frame.HEAD_DATA
										|| _b == Frame.HEAD_DATA_NOACK){
									// looks like a head, but is not valid
									detectedBadHead(search_end);
								} else if(_b == Frame.SYNC_RQ_VALUE
										|| _b == Frame.SYNC_ANS_VALUE){
									// sync series are handled while reading
									continue;
								} else {
									detectedBadHead(search_end);
								}
								state = RxState_FindHead;
							}
						}
						// no head found, continue searching
						break;
					case RxState_Head:
						// read until head is complete
						if(!readUpTo(Frame.HEAD_LENGTH)) continue loop;
						// get type, go in data state
						if( !Frame.checkHead(buffer, 0, true, mConfig.MAX_PAYLOAD)){
							detectedBadHead(0);
							// Resumes the search one byte past the rejected head.
							search_end = 1;
							state = RxState_FindHead;
							continue loop;
						}
						switch(Frame.determineType(buffer, 0)){
						case Frame.TYPE_ACK:
							// An ACK frame is the head alone, so it is complete once the head is.
							Frame frame = new Frame(buffer, 0, Frame.determineLength(buffer, 0));
							moveToStart(0 + Frame.determineLength(buffer, 0));
							// check results
							Message msg = mHandler.obtainMessage(MSG_BT_FRAME_RX_ACK);
							msg.getData().putBoolean("ack", frame.isAck());
							msg.getData().putInt("seq", frame.getSeqNum());
							msg.getData().putParcelable("frame", frame);
							msg.sendToTarget();
							search_end = 0;
							state = RxState_Idle;
							continue loop;
						case Frame.TYPE_DATA:
						case Frame.TYPE_DATA_NOACK:
							// Holds the total frame length from the head, not the payload length,
							// so RxData waits for head, payload and CRC together; e.g. a 10-byte
							// payload gives 16.
							payload_length = Frame.determineLength(buffer, 0);
							state = RxState_RxData;
							break;
						default:
							continue loop;
						}
					// Reached by falling through from the data branch of RxState_Head, so a data
					// head goes straight on to reading the rest of the frame without another loop
					// pass.
					case RxState_RxData:
						// read until data is ready
						if(!readUpTo(payload_length)) continue loop;
						// read it, check CRC and send to handler
						if(Frame.checkData(buffer, 0, true)){
							Frame f = new Frame(buffer, 0, Frame.determineLength(buffer, 0));
							moveToStart(0 + Frame.determineLength(buffer, 0));
							// check results
							Message msg = mHandler.obtainMessage(MSG_BT_FRAME_RECEIVED);
							msg.getData().putInt("seq", f.getSeqNum());
							msg.getData().putParcelable("frame", f);
							msg.sendToTarget();
							search_end = 0;
							state = RxState_Idle;
							continue loop;
						} else {
							Frame f = new Frame(buffer, 0, Frame.determineLength(buffer, 0));
							moveToStart(0 + Frame.determineLength(buffer, 0));
							// check results
							Message msg = mHandler.obtainMessage(MSG_BT_FRAME_RX_BADDATA);
							msg.getData().putParcelable("frame", f);
							msg.sendToTarget();
							search_end = 0;
							state = RxState_Idle;
							continue loop;
						}
					}
				}
			} catch (IOException e) {
				// Receiving ends only on an IOException; the terminated message then lets the
				// outer class finish the close.
				Log.v("terminating...");
			}
			// leaving loop in error case
			mHandler.obtainMessage(MSG_THREAD_RX_TERMINATED).sendToTarget();
			mHandler = null;
		}
	}

	protected static class Transmitter extends Thread {
		static final String TAG = "Transmitter Thread";

		protected final Config mConfig;
		protected Handler mHandler;
		protected ConnectRunnable mConnectRunnable;
		protected OutputStream mOStream = null;
		protected InputStream mIStream = null;

		protected boolean mTerminated = false;

		/** A sorted listed of things to do in this transmit thread */
		protected final PriorityBlockingQueue<WorkUnit> mQueue = new PriorityBlockingQueue<WorkUnit>();

		// Out Byte Rate Logging
		protected final StatisticsLogger.Double out_bytes_per_sec = new StatisticsLogger.Double(
				StatisticsLogger.Type.THROUGHPUT, 5000){
			@Override
			public void log(java.lang.Double data, double dt, java.lang.Double total, java.lang.Double overallThroughput) {
				Log.d(String.format("writing: %.1fkB/s", data / 1024));
			}
		};

		protected long rq_seq = 0;
		protected static class WorkUnit implements Comparable<WorkUnit>{
			public enum Kind {
				/** must be first! its the most important one */
				TERMINATE,
				/** pauses come next */
				PAUSE,
				/** next prio are the sync bytes */
				SYNC_ANSWER, SYNC_REQUEST,
				/** ACK is high prio, too */
				ACK,
				/** finally there are data frames */
				FRAME
			};
			/** global order number of the request */
			protected final long seq;
			protected final Kind kind;
			protected final Frame frame;
			public WorkUnit(long seq, Kind kind){
				this.seq = seq; this.kind = kind; frame = null;
			}
			public WorkUnit(long seq, Kind kind, Frame frame){
				this.seq = seq; this.kind = kind; this.frame = frame;
			}
			public Kind getKind(){ return kind; }
			public Frame getFrame(){ return frame; }
			/**
			 * Compares this object to the specified object to determine their relative
			 * order. The transmitter thread shall always transmit control data (sync, ack)
			 * before data frames, and earlier requests before later ones of the same kind.
			 */
			@Override
			public int compareTo(WorkUnit another) {
				// Kind order decides priority, so reordering the enum changes what is written
				// first; seq keeps units of one kind in request order, which PriorityBlockingQueue
				// does not do for equal elements.
				int cmp = kind.compareTo(another.kind);
				if(cmp == 0)
					return Long.valueOf(seq).compareTo(another.seq);
				else return cmp;
			}
		}

		public Transmitter(Handler h, ConnectRunnable cRunnable, Config config){
			super("Stream TX Thread");
			mHandler = h;
			mConnectRunnable = cRunnable;
			mConfig = config;
		}

		@Override
		public void run() {
			// TERMINATE or a failed frame write sets this false.
			boolean running = true;
			// connect
			try {
				mConnectRunnable.connect();
			} catch (Exception e) {
				// The receiver never started, so TX_TERMINATED alone lets checkClosed finish.
				mHandler.obtainMessage(MSG_CONN_FAILED).sendToTarget();
				mHandler.obtainMessage(MSG_THREAD_TX_TERMINATED).sendToTarget();
				mHandler = null;
				return;
			}
			// grab streams
			mOStream = mConnectRunnable.getOutputStream();
			// Assigned under the lock getInputStream takes, so the handler thread sees the stream;
			// MSG_CONN_ESTABLISHED is sent only afterwards.
			synchronized (this) {
				mIStream = mConnectRunnable.getInputStream();
			}
			mConnectRunnable = null;
			mHandler.obtainMessage(MSG_CONN_ESTABLISHED).sendToTarget();
			try {
				// successfully opened
				loop: while(running){
					try {
						WorkUnit u = mQueue.take();
						switch (u.getKind()) {
						// TERMINATE outranks everything, so data still queued behind it is never
						// written and is reported as failed after the loop.
						case TERMINATE:
							running = false;
							break;
						case PAUSE:
							// remove following pauses from the queue
							WorkUnit next;
							// Consecutive PAUSE units sort together, so several overload NACKs in
							// a row cost one pause, not one each.
							while((next = mQueue.peek()) != null)
								if(next.getKind() == WorkUnit.Kind.PAUSE)
									mQueue.remove(next);
								else break;
							// An interrupt here lands in the inner catch and the loop continues.
							sleep(mConfig.OVERLOAD_PAUSE_DURATION);
							break;
						case SYNC_ANSWER:
						case SYNC_REQUEST:
							byte fill =
							(WorkUnit.Kind.SYNC_ANSWER == u.getKind()) ? Frame.SYNC_ANS_VALUE : Frame.SYNC_RQ_VALUE;
							byte[] b = new byte[mConfig.SYNC_LENGTH];
							Arrays.fill(b, fill);
							mOStream.write(b);
							mOStream.flush();
							// Both sync kinds sort next to each other, so the loop below drops
							// every queued one; the series just written answers them all.
							out_bytes_per_sec.feed((double) b.length);
							// remove possible other sync requests (since they are sorted
							// together, they follow directly after the first one
							// sent)
							while((next = mQueue.peek()) != null)
								if(next.getKind() == WorkUnit.Kind.SYNC_ANSWER
								|| next.getKind() == WorkUnit.Kind.SYNC_REQUEST)
									mQueue.remove(next);
								else continue loop;
							break;
						case ACK:
						case FRAME:
							Frame f = u.getFrame();
							// write to stream, on exception quit thread (possible connection loss)
							boolean success = false;
							try {
								mOStream.write(f.data);
								out_bytes_per_sec.feed((double) f.data.length);
								success = true;
							} catch (IOException e) {
								// The data frame is still reported below as failed, and the loop
								// ends after this unit.
								running = false;
							}
							// if Data frame inform handler that packet is being transmitted
							if(f.getType() == Frame.TYPE_DATA || f.getType() == Frame.TYPE_DATA_NOACK){
								Message msg = mHandler.obtainMessage(success ?
										StreamTransmission.MSG_BT_FRAME_TRANSMITTED :
										StreamTransmission.MSG_BT_FRAME_TRANSMIT_FAIL);
								msg.getData().putInt("seq", f.getSeqNum());
								msg.sendToTarget();
							}
							break;
						}
					} catch (InterruptedException e1) {
						// keep working
					}
				}
			} catch (IOException e) {
				// connection loss after open, quit thread
			}
			// fail all data frames still queued
			while(!mQueue.isEmpty()){
				// Only data frames are reported; queued ACK, sync and pause units are dropped.
				WorkUnit unit = mQueue.poll();
				switch(unit.getKind()){
				case FRAME:
					Frame f = unit.getFrame();
					if(f.getType() == Frame.TYPE_DATA || f.getType() == Frame.TYPE_DATA_NOACK){
						Message msg = mHandler.obtainMessage(StreamTransmission.MSG_BT_FRAME_TRANSMIT_FAIL);
						msg.getData().putInt("seq", f.getSeqNum());
						msg.sendToTarget();
					}
					break;
				default:
					break;
				}
			}
			mHandler.obtainMessage(MSG_THREAD_TX_TERMINATED).sendToTarget();
			mHandler = null;
		}

		public InputStream getInputStream(){
			// make sure it has been set before returning
			synchronized (this) {
				return mIStream;
			}
		}

		/**
		 * Queues a sync request.
		 */
		public synchronized void transmitSyncRequest(){
			mQueue.put(new WorkUnit(rq_seq++, WorkUnit.Kind.SYNC_REQUEST));
		}
		/**
		 * Queues a sync answer, see {@link #transmitSyncRequest()}
		 */
		public synchronized void transmitSyncAnswer(){
			mQueue.put(new WorkUnit(rq_seq++, WorkUnit.Kind.SYNC_ANSWER));
		}

		public void transmitAck(int seqNum){
			transmitAckNack(seqNum, true);
		}
		public void transmitNack(int seqNum){
			transmitAckNack(seqNum, false);
		}
		public void transmitAckNack(int seqNum, boolean ack){
			Frame frame = new Frame(seqNum, ack);
			mQueue.put(new WorkUnit(rq_seq++, WorkUnit.Kind.ACK, frame));
		}

		public void transmitOverloadPause(){
			mQueue.put(new WorkUnit(rq_seq++, WorkUnit.Kind.PAUSE));
		}

		public void transmitFrame(Frame frame){
			mQueue.put(new WorkUnit(rq_seq++, WorkUnit.Kind.FRAME, frame));
		}

		public void terminate(){
			mQueue.put(new WorkUnit(rq_seq++, WorkUnit.Kind.TERMINATE));
		}
	};
}
