// Stand-in for RootEncoder's StreamBaseClient: the retry controls that every stream client has.
package com.pedro.library.util.streamclient;

public abstract class StreamBaseClient {
    public abstract void setReTries(int reTries);

    /** Reconnects to the last url after delayMillis; says whether it will. */
    public abstract boolean reTry(long delayMillis, String reason);
}
