/*
 * Callback that ProtocolConfig calls once for each data frame or ack request it returns.
 */
package com.dalvolix.util.audio;

/**
 * Told of each frame ProtocolConfig hands out: flag 1 for a data frame (acked when the device's
 * ackType is 1), flag 2 for an ack request (always acked).
 */
public interface AckListener {

  void onFrame (int flags);

}
