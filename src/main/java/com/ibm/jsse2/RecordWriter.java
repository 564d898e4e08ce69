/*
 * Builds TLS records in place inside a fragment's ByteBuffer and hands finished bytes to the
 * engine's output sink. writeAppData cuts application data into fragments, and writeFragment
 * reserves the 5-byte header, appends the MAC, encrypts, then fills the header with type, version
 * and body length. Alert, change_cipher_spec and handshake records go through finishRecord and the
 * base class's trailer, header and finish steps instead. flush only clears the flag set by
 * requestFlush, which the engine can poll through isFlushPending.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Record writer used by the SSLEngine.
 */

final class RecordWriter extends OutputRecord
{
  private RecordSink       output;
  private SSLEngineImpl    engine;
  private boolean          flushPending = false;
  private static final String[] STRINGS;

  static
  {
    String[] encoded = { "", "", "", "", "", "", "" };
    STRINGS = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++)
    {
      char[] chars = encoded[n].toCharArray();
      int i = 0;
      while (i < chars.length)
      {
        int mask;
        switch (i % 5)
        {
          case 0:
            mask = 73;
            break;
          case 1:
            mask = 70;
            break;
          case 2:
            mask = 87;
            break;
          case 3:
            mask = 84;
            break;
          default:
            mask = 83;
            break;
        }
        chars[i] ^= mask;
        i++;
      }
      STRINGS[n] = new String(chars).intern();
    }
  }

  RecordWriter( byte contentType, SSLEngineImpl engine )
  {
    super( contentType, recordSize( contentType ));

    output = engine.outputSink;
    this.engine = engine;
  }

  /**
   * Picks the buffer size passed to the base class for each record type; application data gets 0
   * because it is built in the caller's fragment buffer, not in the base buffer.
   */
  private static int recordSize( byte contentType )
  {
    int size;
    switch ( contentType )
    {
      case 20:   // change_cipher_spec
      case 21:   // alert
        size = 539;
        break;

      case 22:   // handshake
        size = 16921;
        break;

      case 23:   // application data
        size = 0;
        break;

      default:
        throw new RuntimeException( STRINGS[6] + contentType );
    }

    return size;
  }

  void requestFlush()
  {
    flushPending = true;
  }

  @Override
  public void flush() throws IOException
  {
    flushPending = false;
  }

  boolean isFlushPending()
  {
    return flushPending;
  }

  /**
   * The MAC is put at the current position, so the limit is grown by its length first to make
   * room; with no MAC the position jumps to the limit, so in both cases the position ends at the
   * end of the record body.
   */
  private void writeMac( CipherState macState, ByteBuffer recBuf ) throws IOException {
    if( macState.macLength() != 0 ) {
      byte[] mac = macState.computeMac( contentType(), recBuf, false );

      recBuf.limit( recBuf.limit() + mac.length );
      recBuf.put( mac );
    } else {
      recBuf.position( recBuf.limit() );
    }
  }

  void encryptRecord( RecordCipher cipher, ByteBuffer recBuf )
  {
    cipher.encryptBuffer( recBuf, recordType );
  }


  /**
   * Hands the data to the record sink.
   * @param stream not used
   * @param buf the raw output
   * @param off not used; the data is copied from index 0
   * @param len the len of the data
   */
  @Override
  void writeEncrypted( OutputStream stream, byte[] buf, int off, int len, int contentType ) throws IOException
  {
    // Only len bytes starting at index 0 are copied, whatever off is.
    ByteBuffer recBuf = ByteBuffer.allocate( len ).put( buf, 0, len ).flip();
    output.write( recBuf );
  }//writeEncrypted()


  void finishRecord( CipherState macState, RecordCipher cipher ) throws IOException
  {
    // Only the three non-application types are accepted; application data must use writeAppData.
    switch ( contentType() ) {
    case 21:   // alert
    case 20:   // change_cipher_spec
    case 22:   // handshake
      break;
    default:
      throw new RuntimeException( STRINGS[0] );
    }

    if( !this.isNull() ) {
      writeTrailer( macState );
      writeHeader( cipher );
      finish(null,false,null);
    }
  }


  void writeAppData( OutputFragment frag, CipherState macState,
                     RecordCipher cipher ) throws IOException

  {
    assert contentType() == 23;   // application data
    if (frag.length() == 0)
      return;

    int fragmentSize;
    // When canSend is true, a one-byte fragment goes first and the next fragment is capped at
    // 15846 bytes. For example, 20000 bytes gives fragments of 1 and 15846. Otherwise a single
    // fragment of at most 16384 bytes is written.
    if (engine.canSend( cipher, sessionInfo ))
    {
      // Send a one-byte fragment first, then the rest
      writeFragment( frag, macState, cipher, 1);

      frag.compact();

      fragmentSize = Math.min(frag.length(), 15846);
    }
    else
    {
      fragmentSize = Math.min( frag.length(), 16384 );
    }

    // Skips the second write when the one-byte fragment used up all the data.
    if (fragmentSize > 0)
      writeFragment( frag, macState, cipher, fragmentSize );

  }


  /**
   * This writes an entire record that fits into a single SSL/TLS message.
   */
  void writeFragment( OutputFragment frag, CipherState macState,
                      RecordCipher cipher, int fragmentSize ) throws IOException

  {
    ByteBuffer recBuf  = frag.buffer;
    int            offset = recBuf.position();
    int            savedLimit = recBuf.limit();
    int            dataOffset = offset + HEADER_SIZE;

    //Allocate space:
    recBuf.position( dataOffset );
    frag.reserve( fragmentSize );
    // The limit now marks the end of the plaintext, which computeMac reads up to.
    recBuf.limit( recBuf.position() );

    recBuf.position( dataOffset );
    writeMac( macState, recBuf );

    recBuf.limit( recBuf.position() );
    recBuf.position( dataOffset );
    encryptRecord( cipher, recBuf );

    if (debug != null &&
        (Debug.isOn(STRINGS[5]) || Debug.isOn(STRINGS[4])))
    {
      if ((debug != null && Debug.isOn(STRINGS[2])) || contentType() == 20)
      {
        System.out.println(Thread.currentThread().getName() +
                           STRINGS[3] + sessionInfo +
                           " " + RecordReader.contentTypeName(contentType()) +
                           STRINGS[1] + fragmentSize);
      }
    }

    // Counts the MAC and any cipher growth, not just fragmentSize. For example, a body of 300 is
    // stored as bytes 1 and 44.
    int bodySize = recBuf.limit() - dataOffset;

    recBuf.put( offset, contentType() );
    recBuf.put( offset + 1, sessionInfo.major );
    recBuf.put( offset + 2, sessionInfo.minor );
    recBuf.put( offset + 3, (byte) ( bodySize >> 8 ) );
    recBuf.put( offset + 4, (byte) bodySize          );

    // Restores the caller's limit; the position stays where encryption left it.
    recBuf.limit(savedLimit);
  }
}
