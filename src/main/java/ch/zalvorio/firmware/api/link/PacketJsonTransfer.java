/*
 * Carries a REST-like request, update or answer over the link: a method code, a 16-bit session id,
 * a URI and a body. Static factories build requests with the matching method code, and GET and
 * DELETE default the body to "{}". Serialization writes the method, session id and a URI size
 * byte, then the URI and body each UTF-8 encoded with a trailing zero; parseBuffer reverses this
 * with length and terminator checks. Received packets are classified by isUpdate, isAnswer and
 * isError from the method code alone.
 */
package ch.zalvorio.firmware.api.link;

import static ch.zalvorio.firmware.api.link.LinkCommands.*;
import static ch.zalvorio.firmware.api.link.LinkConstants.PACKETTYPE_JSON_TRANSFER;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class PacketJsonTransfer extends Packet {

    private static final String TAG = "PacketJsonTransfer";               //DEBUG
    /**
     * Both directions encode and decode with UTF-8, so sizes and content use the same byte counts.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    //
    // payload layout:
    //
    // struct {
    //   uint8_t     method          see LinkCommands
    //   uint16_t    session_id
    //   uint8_t     uri_sz          (1+) bytes containing the URI/resource, NULL-Terminated
    //   char        uri[uri_sz]
    //   char        data[]          remaining data until end of Packet, NULL-Terminated
    // }

    private int method = LINK_PJT_INVALID ;
    /**
     * Written as 16 bits and read back unsigned, so ids outside 0..65535 do not survive a round
     * trip.
     */
    private int session_id = 0 ;
    /**
     * Empty defaults let a no-arg instance serialize to a 6-byte payload.
     */
    private String uri = "" ;
    private String body = "" ;

    public PacketJsonTransfer() {
        super(PACKETTYPE_JSON_TRANSFER);
    }
    /**
     * Protected; callers use the static factories, which fix the method code.
     */
    protected PacketJsonTransfer(int session_id, int method, String uri, String json) {
        super(PACKETTYPE_JSON_TRANSFER);
        this.method = method ;
        this.session_id = session_id ;
        this.uri = uri ;
        this.body = json ;
    }

    // Instance Generator
    public static PacketJsonTransfer newGetInstance(
            int session_id,
            String uri) {
        // An empty JSON object is the default request body.
        return newGetInstance(session_id, uri, "{}");
    }
    public static PacketJsonTransfer newGetInstance(
            int session_id,
            String uri,
            String requestData) {
        // The body is sent as given; no JSON validation happens here.
        return new PacketJsonTransfer(session_id,LINK_PJT_RQ_GET,uri, requestData);
    }
    public static PacketJsonTransfer newPostInstance(
            int session_id,
            String uri,
            String requestData) {
        return new PacketJsonTransfer(session_id,LINK_PJT_RQ_POST,uri, requestData) ;
    }
    public static PacketJsonTransfer newPutInstance(
            int session_id,
            String uri,
            String requestData) {
        return new PacketJsonTransfer(session_id,LINK_PJT_RQ_PUT,uri, requestData) ;
    }
    public static PacketJsonTransfer newDeleteInstance(
            int session_id,
            String uri) {
        return newDeleteInstance(session_id, uri, "{}") ;
    }
    public static PacketJsonTransfer newDeleteInstance(
            int session_id,
            String uri,
            String requestData) {
        return new PacketJsonTransfer(session_id,LINK_PJT_RQ_DELETE,uri, requestData) ;
    }

    /**
     * Update packets are neither requests nor answers.
     */
    public boolean isUpdate() {
        return method == LINK_PJT_UPDATE;
    }
    /**
     *
     * @return true if its an answer
     */
    public boolean isAnswer() {
        // Any code other than invalid, the four requests and update counts as an answer, even one
        // no constant names; 20 and 44 both return true.
        switch(method) {
            case LINK_PJT_INVALID:
                return false;
            case LINK_PJT_RQ_GET:
                return false;
            case LINK_PJT_RQ_POST:
                return false;
            case LINK_PJT_RQ_PUT:
                return false;
            case LINK_PJT_RQ_DELETE:
                return false;
            case LINK_PJT_UPDATE:
                return false;
        }
        return true;
    }

    /**
     * @return true unless the method is a request, an update or a successful answer
     */
    public boolean isError() {
        // Treats INVALID and any unlisted code as an error: 44 returns true, while 20 and 1 return
        // false.
        switch(method) {
            case LINK_PJT_AN_OK:
            case LINK_PJT_AN_CREATED:
            case LINK_PJT_AN_ACCEPTED:
            case LINK_PJT_RQ_GET:
            case LINK_PJT_RQ_POST:
            case LINK_PJT_RQ_PUT:
            case LINK_PJT_RQ_DELETE:
            case LINK_PJT_UPDATE:
                return false;
        }
        return true;
    }

    public String getUri() { return uri; }
    public String getBody() { return body; }

    public int getMethod() {
        return method;
    }

    public String getMethodAsString() {
        switch(getMethod()) {
            case LINK_PJT_INVALID:
                return "INVALID";
            case LINK_PJT_RQ_GET:
                return "GET";
            case LINK_PJT_RQ_POST:
                return "POST";
            case LINK_PJT_RQ_PUT:
                return "PUT";
            case LINK_PJT_RQ_DELETE:
                return "DELETE";
            case LINK_PJT_UPDATE:
                return "UPDATE";
            case LINK_PJT_AN_OK:
                return "OK";
            case LINK_PJT_AN_CREATED:
                return "CREATED";
            case LINK_PJT_AN_ACCEPTED:
                return "ACCEPTED";
            case LINK_PJT_AN_BADREQ:
                return "BADREQ";
            case LINK_PJT_AN_UNAUTH:
                return "UNAUTH";
            case LINK_PJT_AN_FORBIDDEN:
                return "FORBID";
            case LINK_PJT_AN_NOTFOUND:
                return "NOTFND";
            case LINK_PJT_AN_INTERR:
                return "INTERR";
            case LINK_PJT_AN_NOTIMPL:
                return "NOTIMP";
            case LINK_PJT_AN_NOTREADY:
                return "NOTRDY";
        }
        // Codes with no constant fall through to lowercase "invalid", distinct from the INVALID
        // code.
        return "invalid";
    }

    @Override
    public String toString() {
        // Short names are padded so URIs line up, e.g. "GET  /a" and "OK   /a".
        switch(getMethod()) {
            case LINK_PJT_INVALID:
                return "INVALID";
            case LINK_PJT_RQ_GET:
                return "GET  " + uri;
            case LINK_PJT_RQ_POST:
                return "POST " + uri;
            case LINK_PJT_RQ_PUT:
                return "PUT  " + uri;
            case LINK_PJT_RQ_DELETE:
                return "DEL  " + uri;
            case LINK_PJT_UPDATE:
                return "UPD  " + uri;
            case LINK_PJT_AN_OK:
                return "OK   " + uri;
            case LINK_PJT_AN_CREATED:
                return "CRT  " + uri;
            case LINK_PJT_AN_ACCEPTED:
                return "ACC  " + uri;
            case LINK_PJT_AN_BADREQ:
                return "BADREQ " + uri;
            case LINK_PJT_AN_UNAUTH:
                return "UNAUTH " + uri;
            case LINK_PJT_AN_FORBIDDEN:
                return "FORBID " + uri;
            case LINK_PJT_AN_NOTFOUND:
                return "NOTFND " + uri;
            case LINK_PJT_AN_INTERR:
                return "INTERR " + uri;
            case LINK_PJT_AN_NOTIMPL:
                return "NOTIMP " + uri;
            case LINK_PJT_AN_NOTREADY:
                return "NOTRDY " + uri;
        }
        return "invalid";
    }

    // Packet implementations below

    @Override
    protected int getPayloadSize() {
        // For uri "/a" and body "{}": 4 + 3 + 3 = 10 payload bytes, 13 with the packet header.
        return 4 +                                      // method + session_id + uri_sz
               (uri.getBytes(UTF8).length + 1) +        // uri, null term. string
               (body.getBytes(UTF8).length + 1);        // body, null terminated string
    }

    @Override
    protected void payloadToBuffer(ByteBuffer dst) {
        dst.put((byte)method);
        dst.putShort((short)session_id);
        byte[] uriBytes = uri.getBytes(UTF8);
        // The size byte counts the terminator, so it holds URIs of at most 254 encoded bytes.
        dst.put((byte)(uriBytes.length + 1));
        dst.put(uriBytes);
        dst.put((byte)0);
        // The body length is not written; the reader derives it from the packet length.
        dst.put(body.getBytes(UTF8));
        dst.put((byte)0);
    }

    @Override
    protected boolean parseBuffer(final int payloadSize, final ByteBuffer src) {
        // The 4 fixed bytes must be present before any field is read.
        if (payloadSize < 4 || src.remaining() < payloadSize) {
            return false;
        }
        // The method is stored without checking it against the known codes.
        this.method = src.get();
        this.session_id = src.getShort() & 0xFFFF;
        int uri_len = src.get() & 0xFF;
        // The body fills whatever the URI leaves: payload 10 with uri_len 3 gives body_len 3.
        int body_len = payloadSize - uri_len - 4;
        // Both parts need at least their terminator byte.
        if (uri_len < 1 || body_len < 1) {
            return false;
        }
        byte[] uri_data = new byte[uri_len];
        byte[] body_data = new byte[body_len];
        src.get(uri_data);
        src.get(body_data);

        // We have to be nul-terminated
        if ((uri_data[uri_len-1] != 0) || (body_data[body_len-1] != 0)) {
            return false;
        }

        // Decoding stops before the terminator; earlier zero bytes, if any, stay in the string.
        this.uri = new String(uri_data, 0, uri_len-1, UTF8);
        this.body = new String(body_data, 0, body_len-1, UTF8);
        return true;
    }
}
