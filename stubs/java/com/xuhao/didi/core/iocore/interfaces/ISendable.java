// Stand-in for OkSocket (com.xuhao.didi), written for this project. Only the members the app
// calls are here.
package com.xuhao.didi.core.iocore.interfaces;

/** Something that can be written to the socket. */
public interface ISendable {
    /** The exact bytes to send. */
    byte[] parse();
}
