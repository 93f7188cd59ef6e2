/*
 * Builds command 40 from the config's StackParams. On response code 0 it reads an eight-byte
 * header, then registers an AckCounter on a counter it shares with the frame loop. Frames from the
 * config are written while four-byte acks are read back, which holds the number outstanding near
 * ACK_WINDOW. At the end every outstanding ack is read, the terminator is sent, and a final ack
 * byte decides the Boolean result. Sequence mismatches are counted per instance and added to the
 * static totalErrors once that final byte arrives.
 */
package com.dalvolix.playback.command;

import com.dalvolix.service.StreamChannel;
import com.dalvolix.transport.protocol.PlaybackBuffer;
import com.dalvolix.transport.protocol.core.Command;
import com.dalvolix.transport.session.CommandSink;
import com.dalvolix.util.Log2;
import com.dalvolix.util.audio.PlaybackHeader;
import com.dalvolix.util.audio.ProtocolConfig;
import com.dalvolix.util.audio.StackParams;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public final class PlaybackCommand extends Command {
	
	/**
	 * This total is shared by all instances and grows only when a final ack byte is received.
	 */
	public static final AtomicInteger totalErrors = new AtomicInteger(0);

  public PlaybackCommand (ProtocolConfig config) throws PlaybackBuffer {
    super((byte) 40);

    // A null config is rejected with PlaybackBuffer before any packet is built.
    if ( config == null ) {
      throw new PlaybackBuffer();
    }
    setFlag(false);
    this.config = config;

    StackParams params = config.getParams();
    beginPacket();
    write(params.liteMode);
    write(params.forceAbort);
    write(params.fileType);
    write(params.amplitude);
    write(params.blockSize);
    write(params.sampleRate);
    write( (short) 0);

    endPacket();
  }

  private final String tag = getClass().getSimpleName();
  private final ProtocolConfig config;
  private static int ACK_WINDOW = 100;
  /**
   * The buffer holds ACK_WINDOW acks of four bytes each, which is 400 bytes at the current value,
   * so one readAcks call reads at most 100 acks.
   */
  private byte[] buf = new byte[ACK_WINDOW * 4];

  protected int count;
  /**
   * Holds the sequence number the next ack should carry. It starts at 0 for each instance, rises
   * by one per ack read and wraps as a short, from 32767 to -32768.
   */
  private short sequence;

  private AtomicInteger codeErrors = new AtomicInteger(0);
  
  /**
   * This field is package-visible so that AckCounter can read ackType from it.
   */
  PlaybackHeader header;
  
  /**
   * Only the first two bytes are compared, so a longer frame that starts with the terminator bytes
   * also ends the stream.
   */
  private boolean isTerminator (final byte buf[]) {

    return
        buf.length >= 2 &&
        buf[0] == ProtocolConfig.TERMINATOR[0] &&
        buf[1] == ProtocolConfig.TERMINATOR[1];
  }

  private boolean isAckRequest (final byte buf[]) {

    return
        buf.length >= 2 &&
        buf[0] == ProtocolConfig.ACK_REQUEST[0] &&
        buf[1] == ProtocolConfig.ACK_REQUEST[1];
  }

  /**
   * A frame matching this fixed five-byte pattern is written without touching the ack count.
   */
  private boolean isControlFrame (final byte buf[]) {

    return
        buf.length >= 5 &&
        buf[0] == 85 &&
        buf[1] == (byte) 170 &&
        buf[4] == 0;
  }

  /**
   * Reads up to count four-byte acks and checks their sequence numbers.
   * Returns the number of acks read, or -1 on a read error.
   */
  protected int readAcks (InputStream in, int count) {
    int cnt = 0;

    // The count becomes a byte count and is clamped to the buffer. A request for 150 acks asks for
    // 600 bytes, is cut to 400, and returns 100.
    count = Math.min(buf.length, 4 * count);

    try {
      int r = readFully(in, buf, count);

      if ( r < 0 ) {
        throw (new IOException());
      }

      if ( r != count ) {
    	  Log2.log(tag, "readFully rsult " + r + ", expect "+count);
        throw (new IOException());
      }

      int k = 0;

      while ( k < count ) {
        // The sequence number is the little-endian short in bytes 2 and 3 of each ack, and bytes 0
        // and 1 are not examined. For example, bytes 0x05 and 0x01 give 261.
        short seq = (short) ( (buf[k + 2] & 0xFF) | ( (buf[k + 3] & 0xFF) << 8));

        if ( seq == sequence ) {
          ++sequence;
        } else {

        	Log2.log(tag, "sequence error (" + seq + ", " + sequence + ").");
          codeErrors.incrementAndGet();
          // On a mismatch the expected number still advances by one; it does not take on the
          // received seq.
          ++sequence;
        }

        k += 4;
        ++cnt;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      Log2.log(tag, "????? possible lost connection ?????");
      // Any failure, including a short read, returns -1. Callers then return false at once and
      // skip the false result that is normally posted at the end.
      cnt = -1;
    }

    return (cnt);
  }

  @Override
  protected final boolean handleResponse (byte code, CommandSink sink, StreamChannel connection) {
    boolean success = false;
    // AckCounter increments this counter as the config reports frames, and the loop below
    // subtracts the acks it has read.
    AtomicInteger ackCount = new AtomicInteger();
    ackCount.set(0);
    OutputStream out = connection.getOutputStream();
    InputStream in = connection.getInputStream();

    if ( code == 0 ) {
      try {
      
        Log2.log(tag, "Start playing"); 
        //read header
        byte hbuf[] = new byte[8];

        // The header is a big-endian int bufSize followed by the unsigned bytes bufNum, ackType
        // and errCode; the eighth byte is read but never parsed.
        if ( readFully(in, hbuf, hbuf.length) < 0 ) {
          return (success);
        }
        DataInputStream din = new DataInputStream(new ByteArrayInputStream(hbuf));

        header = new PlaybackHeader();
        header.bufSize = din.readInt();
        header.bufNum = din.readByte() & 0xFF;
        header.ackType = din.readByte() & 0xFF;
        header.errCode = din.readByte() & 0xFF;
        
        Log2.log(tag, "bufSize = "+header.bufSize);
        Log2.log(tag, "bufNum = "+header.bufNum);
        Log2.log(tag, "ackType = "+header.ackType);
        Log2.log(tag, "errCode = "+header.errCode);
        
        count = 0;
        
        // The header and listener are handed to the config before open() is called, so the frames
        // it produces can already update ackCount.
        config.setHeader(header);
        config.setAckListener(new AckCounter(this, ackCount));


        din.close();

        if ( header.errCode == 0 ) {
          //
          // Playing process start here
          //

          if ( config.open() ) {
            byte[] frame;

            while ( config.hasNext() ) {
              frame = config.nextFrame();
              if ( frame != null && !isTerminator(frame) ) {
                // An ack-request frame is written, and if any acks are outstanding exactly one
                // four-byte ack is then read, blocking until it arrives.
                if ( isAckRequest(frame) ) {
                  out.write(frame);
                  
                      if ( ackCount.get() > 0 ) {

                          int r = readAcks(in, 1);
                          if ( r < 0 ) {
                            return (success);
                          }
                          ackCount.addAndGet(-r);
                          Log2.log(tag, "#ack=" + ackCount.get() + ") ," + r);
                        }
                  
                
                  continue;
                }
                if ( isControlFrame(frame) ) {
                  out.write(frame);
                  continue;
                }
                out.write(frame);
                
                  //time to get ack
                  if ( ackCount.get() > ACK_WINDOW ) {

                    int r = readAcks(in, ackCount.get() - ACK_WINDOW);
                    if ( r < 0 ) {
                      return (success);
                    }
                    if (r != 0) {
                    	 Log2.log(tag, "remaining ack=(" + ackCount.get() + ") ," + r);
                    	ackCount.addAndGet(-r);
                    }
                   
                  } else {
                	  Log2.log(tag, "remaining ack=(" + ackCount.get() + ")");
                  }
             
              } else {
            	  // A null frame or the terminator ends the loop. Outstanding acks are read in
            	  // batches of at most 100, so 250 are read as 100, 100 and 50, and then the
            	  // terminator is written.
            	  Log2.log(tag, "Before terminator send, clean up remaining ack(" + ackCount.get()  + ")");
            	  
            	  out.flush();
            	  while(ackCount.get() > 0){
            		  int r = readAcks(in, ackCount.get());
            		  if ( r < 0 ) {
                          return (success);
                        }
            		  ackCount.addAndGet(-r);
            	  }
            	
            	  
            	  
            	  Log2.log(tag, "terminator send, remaining ack(" + ackCount.get() + ")");
            	  
            	  out.write(ProtocolConfig.TERMINATOR);
            	  out.flush();
                break;
              }
            }
            config.close();
          } else {
            // When the config fails to open, the terminator is still written so that the final-ack
            // wait below goes ahead.
            out.write(ProtocolConfig.TERMINATOR);
          }

          out.flush();
          Log2.log(tag, "waiting for last ack");

          // The loop polls up to 1000 times at 100 ms, about 100 seconds in total, and an
          // interrupted sleep is ignored. The read below blocks whether or not data has arrived.
          int tries = 1000;

          while ( tries-- > 0 && in.available() == 0 ) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException ex) {

            }
          }
          
          int ack = in.read();

          // A final byte of 0 posts true and any other byte posts false. At end of stream nothing
          // is posted and the method returns false.
          if ( ack != -1 ) {

            Log2.log(tag, "got last ack " + ack);
            Log2.log(tag, "Tere are "+codeErrors.get()+" code errors");
            totalErrors.addAndGet(codeErrors.get());
            Log2.log(tag, "Total error: "+totalErrors.get()+" code errors");
            success = sink.putResult(Boolean.valueOf(ack == 0));
          }

          return (success);
        } else {

        	// A nonzero errCode falls through to the false result posted after the finally block.
        	Log2.log(tag, "parameter error");
        }
      } catch (IOException ex) {
        
    	  Log2.log(tag, ex);
      } finally {
        // The config is closed on every path, including the early returns inside the loop.
        config.close();
      }
    }

    // A false result is posted for a nonzero response code, a header error, or an IOException.
    if ( !success ) {
      success = sink.putResult(Boolean.valueOf(false));
    } 

    return (success);
  }

}
