package ch.zalvorio.firmware.api.link;

public class LinkCommands {
    //
    // Transfer methods used by PacketJsonTransfer.
    // The answers mirror HTTP 1.1 status codes.
    public static final int LINK_PJT_INVALID    = 0;
    public static final int LINK_PJT_RQ_GET     = 1;
    public static final int LINK_PJT_RQ_POST    = 2;
    public static final int LINK_PJT_RQ_PUT     = 3;
    public static final int LINK_PJT_RQ_DELETE  = 4;
    public static final int LINK_PJT_UPDATE     = 29;

    public static final int LINK_PJT_AN_OK          = 20;   // 200 ok
    public static final int LINK_PJT_AN_CREATED     = 21;   // 201 created
    public static final int LINK_PJT_AN_ACCEPTED    = 22;   // 202 accepted
    public static final int LINK_PJT_AN_BADREQ      = 40;   // 400 bad request
    public static final int LINK_PJT_AN_UNAUTH      = 41;   // 401 unauthorized
    public static final int LINK_PJT_AN_FORBIDDEN   = 43;   // 403 forbidden
    public static final int LINK_PJT_AN_NOTFOUND    = 44;   // 404 not found
    public static final int LINK_PJT_AN_INTERR      = 50;   // 500 internal server error
    public static final int LINK_PJT_AN_NOTIMPL     = 51;   // 501 not implemented
    public static final int LINK_PJT_AN_NOTREADY    = 53;   // 503 service not ready

}
