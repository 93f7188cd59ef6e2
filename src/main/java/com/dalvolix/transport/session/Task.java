/*
 * A unit of work that the stack runs with the connection and a result sink; a false return counts
 * as failure.
 */
package com.dalvolix.transport.session;

import com.dalvolix.service.StreamChannel;

import java.io.IOException;

public interface Task {

  boolean execute (CommandSink sink, StreamChannel connection) throws IOException;

}
