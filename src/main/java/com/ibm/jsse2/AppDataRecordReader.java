package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

/**
 * Record reader used by the SSLEngine. Application data records are sliced
 * out of the caller's buffer; all other records are handed to the base reader.
 */

final class AppDataRecordReader extends RecordReader
{
  private SSLEngineImpl   engine;
  private static ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate( 0 );
  private boolean            pending = false;
  private static final String[] STRINGS;

  static
  {
    String[] encoded = { "", "", "", "", "", "", "", "", "" };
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
            mask = 71;
            break;
          case 1:
            mask = 52;
            break;
          case 2:
            mask = 52;
            break;
          case 3:
            mask = 54;
            break;
          default:
            mask = 46;
            break;
        }
        chars[i] ^= mask;
        i++;
      }
      STRINGS[n] = new String(chars).intern();
    }
  }

  AppDataRecordReader( SSLEngineImpl engine )
  {
    this.engine = engine;
  }

  @Override
  byte contentType()
  {
    return pending ?
           super.contentType() :
           23;   // application data
  }

  int readRecordLength(ByteBuffer recordHeader) throws SSLException
  {
    if (recordHeader.remaining() < HEADER_SIZE)   //Need at least a 5 byte header!
      return -1;              // No length can be read yet.

    int p = recordHeader.position();
    int b0 = recordHeader.get(p);

    boolean sslv2Format                 /* Is msg SSLv2 format ? */;

    if ((!handshakeStarted) && (b0 != 0x16) && (b0 != 0x15))
      sslv2Format = ((b0 & 0x80) != 0);  // Msg of SSLv2 so check for hello type.
    else
      sslv2Format = false;               // Msg of SSLv3

    // Check for SSLv2 hello
    if (sslv2Format &&
        ((recordHeader.get(p + 2) == 0x01) ||
         (recordHeader.get(p + 2) == 0x04)))
    {
      byte majorVer  = recordHeader.get(p + 3),
           minorVer  = recordHeader.get(p + 4);

      ProtocolVersion version = ProtocolVersion.of(majorVer, minorVer);

      checkVersion( version, true );
      int mask;
      if ( (b0 & 0x80) != 0 )       //This is 0x80
      {
        mask = 0x7f;
      }
      else                      //This is 0 or 0x40
      {
        mask = 0x3f;
      }

      int i = ((b0 & mask) << 8) + (recordHeader.get(p + 1) & 0xff) +
              ((sslv2Format) ? 2 : 3); // Remainder of the message

      return i;
    }
    else
    if ((!handshakeStarted) && (b0 != 0x16) && (b0 != 0x15))
    {
      // Before the handshake only SSLv2 hello messages are accepted here
      throw new SSLException(STRINGS[8]);
    }
    else
    {
      checkVersion( ProtocolVersion.of(recordHeader.get(p + 1), recordHeader.get(p + 2)), false );
      handshakeStarted = true;     //is this the best place to do this?
      int tLen = (recordHeader.get(p + 3) & 0xff) << 8 |
                 (recordHeader.get(p + 4) & 0xff);

      return tLen + HEADER_SIZE;
    }
  }

  ByteBuffer decrypt( CipherState macState, RecordCipher cipher, ByteBuffer recBuf ) throws BadPaddingException
  {
    if (pending)
    {
      finishRecord( macState, cipher );
      return EMPTY_BUFFER;
    }

    BadPaddingException deferredError  = null;
    int           macSize       = macState.macLength();
    int           encryptedSize = recBuf.remaining();

    if (cipher.isNull())
    {
      // Nothing to decrypt
    }
    else
    if (cipher.canHoldRecord(macSize, encryptedSize))
    {
      try
      {
        cipher.decryptBuffer( recBuf, macSize, contentType() );
      }
      catch (BadPaddingException e)
      {
        // Defer the error so that the MAC is still checked

        deferredError = e;
      }
      finally {
        recBuf.rewind();
      }
    }
    else
    {
      throw new BadPaddingException(STRINGS[5]);
    }

    if (macSize != 0)
    {
      int dataLen = recBuf.limit() - macSize;

      if (recBuf.remaining() < macSize)
      {
        if (deferredError == null)
          deferredError = new BadPaddingException(STRINGS[3]);
        dataLen = encryptedSize - macSize;
        recBuf.limit(encryptedSize);
      }

      if (verifyMac(contentType(), recBuf, macState, false) && (deferredError == null))
      {
        deferredError = new BadPaddingException(STRINGS[4]);
      }

      if (cipher.isExplicitIv()) // Dummy MAC over the padded length; the result is ignored
      {
        int paddedLen = paddedLength(macState, encryptedSize, dataLen);
        if (paddedLen > buf.length)
          throw new RuntimeException(STRINGS[6]);
        checkMac(contentType(), buf, 0, paddedLen , macState, true);
      }
      recBuf.limit(dataLen);
    }

    if (deferredError != null)
    {
      throw deferredError;
    }

    // Return a slice of the unread portion
    return    recBuf.slice();
  }

  /**
   * Checks the MAC at the end of recBuf and returns true if it does not match.
   * This routine will not do any padding related validation.
   */
  private static boolean verifyMac(byte contentType, ByteBuffer recBuf,
                                   CipherState macState, boolean dummyCheck)
  {
    int        macOffset     = recBuf.limit();
    int        macSize       = macState.macLength();
    int        contentOffset = macOffset - macSize;
    recBuf.limit(contentOffset);

    byte[] checkMacCode = macState.computeMac(contentType, recBuf, dummyCheck);

    if (checkMacCode == null || macSize != checkMacCode.length) {
      throw new RuntimeException(STRINGS[7]);
    }

    recBuf.position(contentOffset);
    recBuf.limit(macOffset);

    boolean badMac = true;

    try {
      int[] verifyResult = compareMac(recBuf, checkMacCode);
      badMac = verifyResult[0] != 0;
    }
    finally                 //Put the limit back for subsequent users!
    {
      recBuf.rewind();
      recBuf.limit(contentOffset);
    }

    return badMac;
  }//verifyMac()


  // Counts mismatching bytes in result[0] and matching bytes in result[1]
  private static int[] compareMac(ByteBuffer recBuf, byte[] macBytes)
  {
    int[] result = new int[2];

    for (int i=0; i<macBytes.length; i++)
    {
      int isMismatch = 0;

      if (recBuf.get() != macBytes[i])
      {
        result[0]++;
        isMismatch = 1;
      }
      result[1] += 1 - isMismatch;
    }
    return result;
  }


  /**
   * Hands the data to the engine's record sink.
   * @param  stream not used
   * @param  buf the buffer to write
   * @param  off not used; the data is copied from index 0
   * @param  len the len of the data
   *
   */
  @Override
  void writeRecord(OutputStream stream, byte[] buf, int off, int len) throws IOException
  {
    ByteBuffer recBuf = ByteBuffer.allocate( len ).put( buf, 0, len ).flip();
    engine.outputSink.writeRecord( recBuf );
  }//writeRecord()


  ByteBuffer unwrapAppData(ByteBuffer recBuf) throws IOException
  {
    if (!handshakeStarted || recBuf.get(recBuf.position()) != 23)   // 23: application data
    {
      pending = true;
      read(new ByteBufferInput(recBuf), null);

      return    EMPTY_BUFFER;
    }

    pending = false;

    int offset = recBuf.position();
    int savedLimit = recBuf.limit();

    checkVersion( ProtocolVersion.of( recBuf.get(offset + 1), recBuf.get(offset + 2) ), false );

    int recordLength = readRecordLength(recBuf);

    assert recordLength > 0;

    if ((debug != null) && Debug.isOn(STRINGS[0]))
    {
      try
      {
        HexDumpEncoder hd = new HexDumpEncoder();
        recBuf.limit(offset+recordLength);
        ByteBuffer recBufDup = recBuf.duplicate();

        System.out.println(STRINGS[2] + recordLength);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        hd.encodeBuffer(recBufDup, baos);

        System.out.println(baos.toString(STRINGS[1]));

      }
      catch (IOException e) {} //Swallow errors in debug printing!
    }

    recBuf.position(offset + HEADER_SIZE);          //Skip hdr.
    recBuf.limit(offset+recordLength);              //Ensure we don't read beyond end of record.
    ByteBuffer out = recBuf.slice();                //Store this
    recBuf.position(recBuf.limit());                //Skip rest of record.
    recBuf.limit(savedLimit);                       //Put buffer limit pointer back.
    return    out;                                  //Return the slice.
  }
}
