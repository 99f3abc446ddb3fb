package standin;

import java.io.IOException;

/**
 * One request type of the stand-in Ebus server (see {@link EbusServer#on}).
 */
interface Handler {

    /**
     * Handles one request.
     *
     * @param s      the client's session
     * @param req    the request frame (decrypted and decompressed)
     * @param p      its body fields
     * @return       the reply (see {@link Frame#reply}), or null when none is due
     */
    Frame handle(Session s, Frame req, Params p) throws IOException;
}
