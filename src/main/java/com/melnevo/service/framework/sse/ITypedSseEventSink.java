package com.melnevo.service.framework.sse;

import java.util.concurrent.CompletionStage;

public interface ITypedSseEventSink<DATA> extends AutoCloseable {
    /** Whether the connection of this event sink is closed. */
    boolean isClosed();

    /** Sends an event to the client. */
    CompletionStage<?> send(DATA data);

    /** Closes and unregisters the sink. Send an error event to the client. */
    void closeWithError(String message);

    @Override
    void close();
}
