/*
 * Collects what a Dart event-channel listener would receive: each success event and each error's
 * code, in one CopyOnWriteArrayList that tests may read while events are added. End of stream is
 * ignored.
 */
package com.github.elroren.testing;

import io.flutter.plugin.common.EventChannel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Dart's listener on an event channel: keeps each event that arrives. */
public class Events implements EventChannel.EventSink {
    public final List<Object> received = new CopyOnWriteArrayList<>();

    @Override
    public void success(Object event) {
        received.add(event);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        received.add(errorCode);
    }

    @Override
    public void endOfStream() {
    }
}
