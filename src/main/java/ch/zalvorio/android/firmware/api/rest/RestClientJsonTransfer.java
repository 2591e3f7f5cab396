package ch.zalvorio.android.firmware.api.rest;

import static ch.zalvorio.firmware.api.link.LinkCommands.*;

import android.os.Handler;
import android.os.SystemClock;

import ch.zalvorio.android.firmware.api.link.StatisticsLogger;
import ch.zalvorio.android.firmware.api.link.Transmission;
import ch.zalvorio.android.util.HandlerTimeoutManager;
import ch.zalvorio.android.util.TimeoutManager;
import ch.zalvorio.firmware.api.link.Packet;
import ch.zalvorio.firmware.api.link.PacketJsonTransfer;
import ch.zalvorio.firmware.api.link.PacketLog;
import ch.zalvorio.firmware.api.rest.RestClient;
import ch.zalvorio.firmware.api.rest.RestRequest;
import ch.zalvorio.log.Log;
import ch.zalvorio.util.CollectionHelpers;
import ch.zalvorio.util.Consumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A RestClient implementation that encodes Rest request and responses in PacketJsonTransfer
 * packets and transmits them to the device over a {@link Transmission}.
 *
 */
public class RestClientJsonTransfer extends AbstractRestClient
{
    /**
     * See {@link Transmission} interface.
     */
    private Transmission transmission;
    /**
     * See {@link Transmission} interface.
     */
    private int transmissionStatus;

    /**
     * True once the transmission is connected; requests are rejected while false.
     */
    private boolean upstreamReady = false;
    /**
     * A map of queued requests, organized per uri.
     */
    private final Map<String,Deque<RestRequest>> queuedRequests = new HashMap<String,Deque<RestRequest>>();
    /**
     * A place to recycle request deques, which in turn speeds up the message processing process.
     */
    private final Deque<Deque<RestRequest>> recycledRequestDeques = new ArrayDeque<Deque<RestRequest>>();
    /**
     * A deque of uris, containing all uris that have at lease one request queued.
     * This is to hasten the query queue processing.
     */
    private final Deque<String> nextUri = new ArrayDeque<String>();
    /**
     * A timestamp map, containing all uris that were transmitted and for which we wait for an answer.
     */
    private final Map<String,Long> pendingUri = new HashMap<String,Long>();
    /**
     * If true, upon return to the mainLooper we should process the request queue.
     */
    private boolean runProcessRequestQueueScheduled = false;
    /**
     * Runnable that runs processRequestQueue, reused for every post to the handler.
     */
    private final Runnable runProcessRequestQueue = new Runnable()
    {
        @Override
        public void run() {
            // The flag is cleared before processing, so calls to scheduleProcessRequestQueue made
            // during this run can post a new run.
            RestClientJsonTransfer.this.runProcessRequestQueueScheduled = false;
            RestClientJsonTransfer.this.processRequestQueue();
        }
    };

    /**
     * The ping statistics logger.
     */
    private final StatisticsLogger.Double request_ping_stat = new StatisticsLogger.Double(
            StatisticsLogger.Type.AVERAGE, 5000L)
    {
        @Override public void log(java.lang.Double average, double deviation, java.lang.Double min, java.lang.Double max) {
            Log.d(String.format(Locale.ENGLISH, "ping: %.1fms (%.0fms - %.0fms)", average, min, max));
        }
    };

    /**
     * The Transmission Callbacks implementation.
     */
    private final Transmission.Callbacks transmissionCallbacks = new Transmission.Callbacks()
    {
        @Override
        public void onPacket(Packet packet)
        {
            // Packets of other types are ignored.
            if(packet instanceof PacketLog)
            {
                PacketLog packetLog = (PacketLog) packet;
                RestClientJsonTransfer.this.callOnDeviceLog(packetLog.getLevelString(), packetLog.getTime(), packetLog.getTimeString(), packetLog.getMessage());
            }
            else if(packet instanceof PacketJsonTransfer)
            {
                PacketJsonTransfer packetJsonTransfer = (PacketJsonTransfer) packet;
                if (packetJsonTransfer.isUpdate())
                {
                    // Update notifications leave the request queues untouched.
                    RestClientJsonTransfer.this.callOnChangeNotification(packetJsonTransfer.getUri());
                }
                else if(packetJsonTransfer.isAnswer()) {
                    String uri = packetJsonTransfer.getUri();
                    // Answers carry only a uri, so they are matched to the head of that uri's
                    // queue. An answer for a uri that is not awaiting one, such as one arriving
                    // after its timeout, is dropped, so it never finishes a request not yet sent.
                    if(!RestClientJsonTransfer.this.pendingUri.containsKey(uri) || false == RestClientJsonTransfer.this.finishRequest(uri, null, RestClientJsonTransfer.translatePacketJsonMethodIntToStatusCode(packetJsonTransfer.getMethod()), null, packetJsonTransfer.getBody(), true, true))
                    {
                        Log.d("unmatched answer packet: "+packetJsonTransfer.toString());
                    }
                }
                else {
                    Log.d("don't know what to do with packet: "+packetJsonTransfer.toString());
                }
            }
        }

        @Override
        public void onStatusChange(int status)
        {
            int oldStatus = RestClientJsonTransfer.this.transmissionStatus;
            RestClientJsonTransfer.this.transmissionStatus = status;
            switch(RestClientJsonTransfer.this.transmissionStatus) {
                case Transmission.STATUS_CONNECTED: {
                    RestClientJsonTransfer.this.transmissionConnected();
                    break;
                }
                case Transmission.STATUS_CLOSED: {
                    // A close from STATUS_CONNECTED counts as having been connected, which selects BROKEN
                    // over CONNECT_FAIL.
                    RestClientJsonTransfer.this.transmissionClosed(false, oldStatus==Transmission.STATUS_CONNECTED);
                    break;
                }
                case Transmission.STATUS_BROKEN: {
                    RestClientJsonTransfer.this.transmissionClosed(true, oldStatus==Transmission.STATUS_CONNECTED);
                    break;
                }
            }
        }
    };

    /**
     * The handler used for posting work and timeouts.
     */
    private final Handler handler = new Handler();
    /**
     * The timeout manager.
     */
    private final TimeoutManager timeoutManager = new HandlerTimeoutManager(handler);

    /**
     * Constructs a new RestClientJsonTransfer object. Please note that this does not start the communication.
     * @param config the RestClient configuration
     */
    public RestClientJsonTransfer(final Transmission transmission, final RestClient.Config config)
    {
        super(config);

        // save references
        this.transmission = transmission;
        // The initial status is captured so the first status change can tell what came before.
        this.transmissionStatus = transmission.getStatus();
    }

    @Override
    public void start(RestClient.Callbacks callbacks)
    {
        // normal handling
        super.start(callbacks);

        // open
        this.transmission.start(this.transmissionCallbacks);
    }

    @Override
    public void stop() {
        // After a close the transmission is null, so stop does nothing.
        if(this.transmission != null) {
            this.transmission.close();
        }
    }

    // ===========================================================================================
    // Rest Handling
    // ===========================================================================================

    /**
     * Passes a REST request into processing by the Rest data model and services.
     * Remember: we are running in the mainLooper here...
     * @param request the request to process
     */
    private void passInternal(final RestRequest request)
    {
        if (this.upstreamReady)
        {
            String uri = request.getUri();

            Deque<RestRequest> requests = this.queuedRequests.get(uri);
            if (requests == null)
            {
                // Recycled deques are cleared before reuse.
                if(this.recycledRequestDeques.size() > 0)
                {
                    requests = this.recycledRequestDeques.pop();
                    requests.clear();
                }
                else
                {
                    requests = new ArrayDeque<RestRequest>();
                }
                this.queuedRequests.put(uri, requests);
            }

            request.setQueued();
            // The uri joins nextUri only when its deque goes from empty to non-empty, so it is not
            // listed once per request.
            if(requests.size() == 0) {
                this.nextUri.add(uri);
            }
            requests.add(request);
            scheduleProcessRequestQueue();
        }
        else {
            // Before connection, and after close, every request fails at once with BADGATE.
            request.finish(RestRequest.StatusCode.BADGATE, "The upstream is not yet ready.");
        }
        // Important:
        request.ensureProcessing();
    }

    /**
     * Passes a REST request into processing by the Rest data model and services.
     * @param request the request to process
     */
    @Override
    public void pass(final RestRequest request) {
        request.setQueued();
        // All queue state is touched only on the handler's thread. The Handler is bound to the
        // looper of the thread that constructed this client.
        this.handler.post(new Runnable(){
            @Override
            public void run()
            {
                passInternal(request);
            }
        });
    }

    /**
     * Schedules processing of the request queue to be run upon return to the mainLooper.
     */
    private void scheduleProcessRequestQueue()
    {
        // Repeated schedules before the run collapse into a single post.
        if(!this.runProcessRequestQueueScheduled)
        {
            this.runProcessRequestQueueScheduled = true;
            this.handler.post(this.runProcessRequestQueue);
        }
    }

    /**
     * Process the request queue.
     * Remember: we are running in the mainLooper here...
     */
    private void processRequestQueue()
    {
        boolean go = true;
        while(this.nextUri.size()>0 && go)
        {
            String uri = this.nextUri.peek();
            Deque<RestRequest> queue = this.queuedRequests.get(uri);
            // While a uri awaits an answer its requests stay queued, so only one request per uri
            // is in flight. The uri is dropped from nextUri here, and finishRequest re-adds it
            // once the answer arrives.
            if(this.pendingUri.containsKey(uri) || queue==null || queue.size()==0)
            {
                // cleanup
                if(queue != null && queue.size()==0) {
                    this.queuedRequests.remove(uri);
                    // The recycle pool is capped at 100 deques.
                    if(this.recycledRequestDeques.size() < 100) {
                        this.recycledRequestDeques.push(queue);
                    }
                }
                // bye
                this.nextUri.poll();
            }
            else
            {
                RestRequest req = queue.peek();
                String payload = req.getValue();
                if (payload == null || "".equals(payload))
                {
                    payload = "{}"; // UGLY HACK: Let's always add a JSON content...
                }
                // make the packet
                PacketJsonTransfer packet;
                if (req.getMethod() == RestRequest.Method.READ)
                {
                    packet = PacketJsonTransfer.newGetInstance(-1, req.getUri(), payload);
                }
                else if (req.getMethod() == RestRequest.Method.CREATE)
                {
                    packet = PacketJsonTransfer.newPostInstance(-1, req.getUri(), payload);
                }
                else if (req.getMethod() == RestRequest.Method.UPDATE)
                {
                    packet = PacketJsonTransfer.newPutInstance(-1, req.getUri(), payload);
                }
                else if (req.getMethod() == RestRequest.Method.DELETE)
                {
                    packet = PacketJsonTransfer.newDeleteInstance(-1, req.getUri(), payload);
                }
                else
                {
                    // The head is removed without scheduling, and the loop continues on the same
                    // uri. It either sends the next request or clears the uri once it is empty.
                    finishRequest(uri, null, RestRequest.StatusCode.UNAVAILABLE, String.format("Method %s is not supported by the JsonTransfer protocol.", req.getMethod().toString()), null, false, false);
                    // The uri is still at the head of nextUri, so the next iteration picks up what
                    // follows.
                    continue;
                }
                // send the packet, with callback for timeout detection
                int transmitError = this.transmission.pushPacket(packet, new Transmission.PacketCallback()
                {
                    @Override
                    public void success(int sequence)
                    {
                        // The response timeout is only armed once the packet is accepted. It is
                        // keyed by req so finishRequest can remove it.
                        RestClientJsonTransfer.this.timeoutManager.addTimeout(RestClientJsonTransfer.this.config.requestTimeout(), false, req, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // removeTimeout is false because this timeout has already fired.
                                finishRequest(uri, req, RestRequest.StatusCode.GATEWAYTO, "Request Response Timeout.", null, false, true);
                            }
                        });
                        // quickly cycle again over the queue
                        RestClientJsonTransfer.this.scheduleProcessRequestQueue();
                    }

                    @Override
                    public void error(int sequence, int reason)
                    {
                        switch(reason) {
                            // The error callback removes any timeout keyed by req and schedules
                            // the queue again.
                            case Transmission.PacketCallback.CAUSE_TIMEOUT:
                            {
                                finishRequest(uri, req, RestRequest.StatusCode.GATEWAYTO, "Request Packet Timeout.", null, true, true);
                                break;
                            }
                            case Transmission.PacketCallback.CAUSE_CLOSED:
                            case Transmission.PacketCallback.CAUSE_BROKEN:
                            {
                                finishRequest(uri, req, RestRequest.StatusCode.BADGATE, "Transmission is closed.", null, true, true);
                                break;
                            }
                            default:
                            {
                                finishRequest(uri, req, RestRequest.StatusCode.INTERR, "Request Packet NACK.", null, true, true);
                                break;
                            }
                        }
                    }
                });
                // examine outcome
                if(transmitError >= 0)
                {
                    // The request is now in flight. The uri leaves nextUri, and the send time is
                    // kept for the ping measurement.
                    this.nextUri.poll();
                    this.pendingUri.put(uri, SystemClock.uptimeMillis());
                }
                else if(transmitError == Transmission.PUSH_PACKET_ERROR_CLOSED) {
                    // The head request is finished and the loop continues with the same uri, so
                    // every queued request for it is failed in turn.
                    finishRequest(uri, null, RestRequest.StatusCode.BADGATE, "Transmission is closed.", null, false, false);
                }
                else if(transmitError == Transmission.PUSH_PACKET_ERROR_QUEUE_FULL) {
                    // all busy, roll again at next call
                    go = false;
                }
                else {
                    finishRequest(uri, null, RestRequest.StatusCode.INTERR, "Transmission Interface Error.", null, false, false);
                }
            }
        }
    }

    /**
     * Finish a RestRequest for a given uri and containing body.
     * This removes the request from the queue if it is currently first element.
     * @param uri the request uri for which the body is being returned
     * @param requiredFirstRequest if not null required to be the first request in the queue
     * @param statusCode the StatusCode of the outcome
     * @param statusMessage the message that determines the outcome (error message)
     * @param body the body that is the answer to the request (can be null)
     * @param removeTimeout true if the timeout has to be removed
     * @param scheduleQueue true if the request queue is to be scheduled to process the next request
     * @return true if this was a finish for a pending request
     */
    private boolean finishRequest(String uri, RestRequest requiredFirstRequest, RestRequest.StatusCode statusCode, String statusMessage, String body, boolean removeTimeout, boolean scheduleQueue)
    {
        // check
        boolean hasPendingFinish = this.pendingUri.containsKey(uri);
        Deque<RestRequest>  queue = this.queuedRequests.get(uri);
        if(queue !=null && queue.size()>0)
        {
            // A callback or timeout may refer to a request that has already been finished. When
            // requiredFirstRequest is given and is no longer the head, nothing is finished and
            // false is returned.
            if(requiredFirstRequest==null || requiredFirstRequest==queue.peek())
            {
                // pick request from queue
                RestRequest req = queue.poll();
                // shelve empty deque
                if(queue.size() == 0) {
                    this.queuedRequests.remove(uri);
                    if(this.recycledRequestDeques.size() < 100) {
                        this.recycledRequestDeques.push(queue);
                    }
                }
                else if(hasPendingFinish){
                    // More requests remain and the uri was pending, so processRequestQueue had
                    // already dropped it from nextUri; it is re-added here. When the uri was not
                    // pending it is still at the head of nextUri, and adding it again would list
                    // it twice.
                    this.nextUri.add(uri);
                }
                // remove timeout
                if(removeTimeout) {
                    this.timeoutManager.removeTimeout(req);
                }
                // remove pending finish ping
                if(hasPendingFinish) {
                    // The ping is the uptime elapsed since sending. For example, a request sent at
                    // 1000 ms and answered at 1042 ms feeds 42 ms.
                    long start = this.pendingUri.remove(uri);
                    this.analyzeRequestPing(SystemClock.uptimeMillis()-start, uri);
                }
                // finish the request and fetch the reply
                if(statusCode.isOk() && (req.getMethod() == RestRequest.Method.READ || req.getMethod() == RestRequest.Method.CREATE)) {
                    req.finish(statusCode, statusMessage, body);
                }
                else {
                    req.finish(statusCode, statusMessage, null);
                }
            }
            else {
                return false;
            }
        }
        else if(hasPendingFinish)
        {
            // The pending mark is dropped even when no request is queued, so the uri can be sent
            // again.
            this.pendingUri.remove(uri);
        }
        // schedule processing of the queue again
        if(scheduleQueue) {
            this.scheduleProcessRequestQueue();
        }
        // This reports whether the uri was awaiting an answer, not whether a request was finished.
        // A queued but unsent request finished here still yields false.
        return hasPendingFinish;
    }

    /**
     * Analyzes the request ping.
     * @param ping the request ping time
     * @param uri the request uri
     */
    private void analyzeRequestPing(long ping, String uri)
    {
        this.request_ping_stat.feed((double) ping);
    }

    // ===========================================================================================
    // Controller Events
    // ===========================================================================================

    /**
     * Handles a transmissionConnected event of the transmission layer.
     */
    private void transmissionConnected()
    {
        this.upstreamReady = true;
        this.callOnConnected();
    }


    /**
     * Handles a transmissionClosed event of the transmission layer.
     * In this case the controller is no longer usable and must be disposed of.
     * @param failed if true, the closing was prompted by a failure of the transmission layer.
     * @param wasConnected if true, we were connected before the failure. If false the failure occurred during connect.
     */
    private void transmissionClosed(boolean failed, boolean wasConnected)
    {
        this.upstreamReady = false;
        // Callbacks are detached first, so no further packets or status changes reach this client.
        this.transmission.setCallbacks(null);
        this.transmission = null;
        // mop up
        Consumer consumer = new Consumer<RestRequest>()
        {
            @Override
            public void accept(RestRequest request)
            {
                // No queue run is scheduled, since all queues are cleared right after the mop-up.
                RestClientJsonTransfer.this.finishRequest(request.getUri(), null, RestRequest.StatusCode.BADGATE, "Transmission is closed.", null, true, false);
            }
        };
        // The values are copied because finishRequest removes emptied deques from queuedRequests
        // during the mop-up.
        ArrayList<Deque<RestRequest>> all = new ArrayList<Deque<RestRequest>>(this.queuedRequests.values());
        CollectionHelpers.foreEach(all, new Consumer<Deque<RestRequest>>(){
            @Override
            public void accept(Deque<RestRequest> element)
            {
                CollectionHelpers.foreEach(element, consumer);
            }
        });
        // clean from memory
        this.queuedRequests.clear();
        this.nextUri.clear();
        this.pendingUri.clear();
        // we're done
        this.callOnTerminated(failed ?
                (wasConnected ? RestClient.Callbacks.StopReason.BROKEN : RestClient.Callbacks.StopReason.CONNECT_FAIL)
                :
                RestClient.Callbacks.StopReason.STOP
        );
    }

    /**
     * Any code not listed maps to INTERR.
     */
    private static RestRequest.StatusCode translatePacketJsonMethodIntToStatusCode(int method)
    {
        switch(method)
        {
            case LINK_PJT_INVALID:
                return RestRequest.StatusCode.INTERR;
            case LINK_PJT_AN_OK:
                return RestRequest.StatusCode.OK;
            case LINK_PJT_AN_CREATED:
                return RestRequest.StatusCode.OK;
            case LINK_PJT_AN_ACCEPTED:
                return RestRequest.StatusCode.OK;
            case LINK_PJT_AN_NOTFOUND:
                return RestRequest.StatusCode.NOTFOUND;
            case LINK_PJT_AN_NOTREADY:
                return RestRequest.StatusCode.UNAVAILABLE;
            case LINK_PJT_AN_BADREQ:
                return RestRequest.StatusCode.BADREQ;
            case LINK_PJT_AN_UNAUTH:
                return RestRequest.StatusCode.UNAUTH;
            case LINK_PJT_AN_FORBIDDEN:
                return RestRequest.StatusCode.FORBIDDEN;
            case LINK_PJT_AN_NOTIMPL:
                return RestRequest.StatusCode.NOTIMPL;
            case LINK_PJT_AN_INTERR:
                return RestRequest.StatusCode.INTERR;
            default:
                break;
        }
        return RestRequest.StatusCode.INTERR;
    }
}
