package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import ibm.security.internal.spec.GCMParameterSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

final class RecordCipher
{
	private SequenceCounter sequence;           // used in GCM cipher text

	final private static String[] strings;

	//
	// Low level "record" crypto module
	//

	private final static Debug debug;

	private final ProtocolVersion version;
	private final Cipher  cipher;
	private final SecretKey key;
	private int blockSize;		// bytes; used for block ciphers
	private final boolean   explicitIv;
	private SecureRandom random;    // caller provided, or created by the constructor
	
	private AlgorithmParameterSpec paramSpec;

	final static RecordCipher nullCipher;

	// for GCM cipher mode only
	final static int TAG_LENGTH = 16;

	// Cache of all-zero IVs, keyed by length.
	private static Hashtable<Integer, IvParameterSpec>        ivCache;


	private RecordCipher()          // Null Cipher
	{
		version = ProtocolVersion.UNKNOWN;
		cipher = null;
		explicitIv = false;
		key = null;
	}
 

	
	private RecordCipher(ProtocolVersion version,
			CipherSuite.Spec suite, SecretKey key, IvParameterSpec iv,
			SecureRandom random, final boolean encrypt)
					throws NoSuchAlgorithmException {
		try {
			this.version = version;
			cipher = JsseJCE.getCipher(suite.name);
			this.key = key;
			int mode = (encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
			explicitIv = suite.explicitIv;

			if (random == null) {
				random = JsseJCE.getSecureRandom();
			}
			this.random = random;

			/*
			 * Without a caller supplied IV, TLS 1.1 and later decryption
			 * starts from a cached all-zero IV.
			 */
			if ((iv == null) && (suite.ivLength != 0)) {
				if (mode == Cipher.DECRYPT_MODE &&
						(version.value >= ProtocolVersion.TLS11.value)) {
					iv = cachedIv(suite.ivLength);
				}
			}
			paramSpec = iv;

			//
			// GCM ciphers are initialized with placeholder parameters here;
			// each record re-initializes them with its own nonce and AAD.
			//
			if (isGcmCipher(cipher)) {
				byte[] nulIV = {},
				           nAad = {0x01, 0x01, 0x01, 0x01, 0x01, 0x01};
				GCMParameterSpec params = new GCMParameterSpec(128, nulIV);

				params.setAAD(nAad, 0, nAad.length);

				cipher.init(mode, key, params);
			} else {
				cipher.init(mode, key, iv, random);
				if (debug != null && debug.isOn(strings[54]))  {
					System.out.println(strings[56] +
							suite.name +
							strings[57] +
							cipher.getProvider());
				}
			}

			// if we're not using a block cipher, none of this works
			blockSize = cipher.getBlockSize();
			if (blockSize == 1) {
				blockSize = 0;
			}

			// for GCM cipher mode only
			if (version.value >= ProtocolVersion.TLS11.value && isGcmCipher(cipher)) {
				sequence = new SequenceCounter();
			}
		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (Exception e) {
			throw new NoSuchAlgorithmException(strings[58] + suite,
					e);
		} catch (ExceptionInInitializerError err) {
			throw new NoSuchAlgorithmException(strings[55]
					+ suite,
					err);
		}
	}


	// Creates a new cipher state.
	static RecordCipher create(ProtocolVersion version,
			CipherSuite.Spec suite, SecretKey key, IvParameterSpec iv,
			SecureRandom random, boolean encrypt)
					throws NoSuchAlgorithmException {
		if (!suite.usable) {
			throw new NoSuchAlgorithmException(strings[52] + suite);
		}

		// The null suite shares a single cipher state.
		if (suite == CipherSuite.NULL_SPEC) {
			return nullCipher;
		}

		return new RecordCipher(version, suite, key, iv, random, encrypt);
	}


	/**
	 * Return a cached "all zeros" IV.  Used for some cipher suites.
	 */
	private static IvParameterSpec cachedIv(int len) {
		/*
		 * Lazy init the hashtable at this point, if necessary.
		 * Lazy-init tolerates additional initializations.
		 */
		if (ivCache == null) {
			ivCache = new Hashtable<Integer, IvParameterSpec>(5 /* size */);
		}

		IvParameterSpec spec = ivCache.get(len);
		if (spec == null) {
			byte[]  zeroes = new byte[len];

			spec = new IvParameterSpec(zeroes);
			ivCache.put(len, spec);
		} 

		return spec;
	}


	/*
	 * Encrypt a single record in place.  The input data is taken from
	 * the array starting at <code>offset</code> up to the specified
	 * length, and the length of the output data is returned.
	 */
	int encryptArray(byte[] buf, int offset, int len, byte contentType)
	{
		if (cipher == null) {
			return len;
		} else if (isGcmCipher(cipher)) {
			return encryptGcmArray(buf, offset, len, contentType);
		}

		try {
			/*
			 * Check if any explicit IV is needed, and if so put it in
			 * the record ahead of the encrypted data.
			 */
			if (blockSize != 0) {
				if (version.value >= ProtocolVersion.TLS11.value) {
					byte[]  iv = new byte[blockSize];

					random.nextBytes(iv);
					System.arraycopy(buf, offset,
							buf, offset + iv.length,
							len);
					System.arraycopy(iv, 0, buf, offset, iv.length);
					len += iv.length;
				}

				len = padBlock(buf, offset, len, blockSize);
			}

			if (debug != null && debug.isOn(strings[61])) {
				HexDumpEncoder hd = new HexDumpEncoder();

				System.out.println(strings[59] + len);
				dumpRange(hd, buf, offset, len);
			}

			int flen = cipher.update(buf, offset, len, buf, offset);

			if (flen != len) {
				throw new RuntimeException(
						strings[60]
								+ cipher.getProvider().getName());
			}
			return flen;
		} catch (ShortBufferException e) {
			throw new ArrayIndexOutOfBoundsException(e.toString());
		}
	}


	/*
	 * Performs in-place encryption on the plaintext in the ByteBuffer.
	 */
	int encryptBuffer(ByteBuffer bb, byte contentType) {
		int len = bb.remaining();

		if (cipher == null) {
			bb.position(bb.limit());
			return len;
		} else if (isGcmCipher(cipher)) {
			return encryptBufferGcm(bb, contentType); 
		}

		try {
			/*
			 * Check if any explicit IV is needed, and if so put it in
			 * the record ahead of the encrypted data.
			 */
			int posn = bb.position();

			if (blockSize != 0) {
				if (version.value >= ProtocolVersion.TLS11.value) {
					byte[]  iv = new byte[blockSize];

					random.nextBytes(iv);

					byte[] array = null;
					int limit = bb.limit();

					if (bb.hasArray()) {
						int offset = bb.arrayOffset();
						array = bb.array();
						System.arraycopy(array, posn + offset,
								array, posn + offset + iv.length,
								limit - posn);
						bb.limit(limit + iv.length);
					} else {
						array = new byte[limit - posn];
						bb.get(array, 0, limit - posn);
						bb.position(posn + iv.length);
						bb.limit(limit + iv.length);
						bb.put(array);
					}

					bb.position(posn);
					bb.put(iv);
					bb.position(posn);
				}

				len = padBuffer(bb, blockSize);
				bb.position(posn);
			}

			if (debug != null && debug.isOn(strings[11])) {
				HexDumpEncoder hd = new HexDumpEncoder();

				System.out.println(strings[10] + len);
				dumpBuffer(hd, bb);
				bb.position(posn);
			}

			ByteBuffer bb2 = bb.duplicate();
			int flen = cipher.update(bb2, bb);
			if ((bb.position() != bb2.position())) {
				throw new RuntimeException(
						strings[9]);
			}

			if (flen != len) {
				throw new RuntimeException(
						strings[12]
								+ cipher.getProvider().getName());
			}
			return flen;
		} catch (ShortBufferException e) {
			RuntimeException rte = new RuntimeException(e.toString());
			rte.initCause(e);
			throw rte;
		}
	}


	/**
	 * Encrypts a buffer using GCM
	 * 
	 * @param bb       ByteBuffer containing plain text
	 * @param ctype    Content type
	 * @return         New limit of the buffer, at the end of the encrypted record
	 */
	int encryptBufferGcm(ByteBuffer bb, byte ctype) {
		int posn = bb.position();
		int len = bb.remaining();
		int limit = bb.limit();

		// Generate the nonce explicit value
		byte[] expNonce = new byte[8];
		random.nextBytes(expNonce);
		byte[] aad = buildAad(sequence.current(), ctype, len);
		// Build the nonce using implicit value and explicit value
		byte[] nonce = buildNonce(((IvParameterSpec)paramSpec).getIV(), expNonce);

		byte[] plainText = new byte[limit - posn];

		for (int i = 0; i < plainText.length; i++) {
			plainText[i] = bb.get(posn + i);
		}

		if (debug != null && Debug.isOn(strings[50])) {
			HexDumpEncoder hd = new HexDumpEncoder();
			System.out.println(strings[44]);
			dumpBytes(hd, nonce);
			System.out.println(strings[45]);
			dumpBytes(hd, aad);
			System.out.println(strings[47] + len);
			dumpBytes(hd, plainText);
		}

		// Create a buffer to store result (with room for the GCM tag at the end)
		byte[] cipherText = new byte[limit - posn + TAG_LENGTH];

		GCMParameterSpec params = new GCMParameterSpec(TAG_LENGTH * 8, nonce);
		params.setAAD(aad, 0, aad.length);

		try {
			// Initialise the cipher
			cipher.init(Cipher.ENCRYPT_MODE, key, params);
			// Encrypt the data
			cipher.doFinal(plainText, 0, plainText.length, cipherText, 0);

			if (debug != null && debug.isOn(strings[46])) {
				HexDumpEncoder hd = new HexDumpEncoder();
				System.out.println(strings[48]);
				dumpBytes(hd, cipherText);
			}

		} catch (Exception e) {
			throw new RuntimeException(strings[49] +
					e.getMessage());
		}

		int cipherLen = cipherText.length + expNonce.length;
		byte[] finalBuf = new byte[cipherLen];
		// Prepend the explicit nonce
		System.arraycopy(expNonce, 0, finalBuf, 0, expNonce.length);
		// Append the cipher text
		System.arraycopy(cipherText, 0, finalBuf, expNonce.length, cipherText.length);

		sequence.next();

		// Overwrite any old contents from plaintext with the cipherText
		int newLimit = posn + cipherLen;
		bb.limit(newLimit);
		bb.position(posn);
		// Put the new data into the ByteBuffer (cipher text followed by auth tag)
		bb.put(finalBuf, 0, cipherLen);
		bb.position(newLimit);

		return newLimit;
	}


	/*
	 * Performs in-place decryption of a record held in the array.
	 */
	int decryptArray(byte[] buf, int offset, int len,  int tagLen,
			byte contentType) throws BadPaddingException {
		if (cipher == null) {
			return len;
		} else if (isGcmCipher(cipher)) {
			return decryptGcmArray(buf, offset, len, contentType); 
		}

		try {
			int    newLen;

			newLen = cipher.update(buf, offset, len, buf, offset);
			if (newLen != len) {
				throw new RuntimeException(
						strings[27]
								+ cipher.getProvider().getName());
			}

			if (debug != null && debug.isOn(strings[28])) {
				HexDumpEncoder hd = new HexDumpEncoder();

				dumpRange(hd, buf, offset, newLen);
			}

			if (blockSize != 0) {
				len = newLen;
				newLen = unpadArray(buf, offset, len, tagLen, blockSize,
						version);

				// TLS 1.1 and later: drop the explicit IV
				if (version.value >= ProtocolVersion.TLS11.value) {
					if (newLen < blockSize) {
						throw new BadPaddingException(
								strings[26]);
					}

					System.arraycopy(buf, offset + blockSize, buf, offset,
							newLen - blockSize);
					newLen -= blockSize;
				}
			}

			return newLen;
		} catch (ShortBufferException e) {
			throw new ArrayIndexOutOfBoundsException(e.toString());
		}
	}


	/*
	 * Performs in-place decryption on the ciphertext in the ByteBuffer.
	 */
	int decryptBuffer(ByteBuffer bb, int tagLen, byte contentType)  throws BadPaddingException {
		int len = bb.remaining();

		if (cipher == null) {
			bb.position(bb.limit());
			return len;
		} else if (isGcmCipher(cipher)) {
			return decryptGcmBuffer(bb, contentType); 
		}

		try {
			int newLen;
			int posn = bb.position();

			ByteBuffer bb2 = bb.duplicate();
			newLen = cipher.update(bb2, bb);
			if (newLen != len) {
				throw new RuntimeException(
						strings[7]
								+ cipher.getProvider().getName());
			}

			if (debug != null && debug.isOn(strings[8])) {
				try {
					HexDumpEncoder hd = new HexDumpEncoder();
					System.out.println(strings[5] + newLen);
					ByteArrayOutputStream o = new ByteArrayOutputStream();
					hd.encodeBuffer(bb.duplicate().position(posn), o);
					System.out.println(o.toString(strings[6]));
				} catch (IOException e) { }
			}

			if (blockSize != 0) {
				bb.position(posn);
				len = newLen;
				newLen = unpadBuffer(bb, tagLen, blockSize,version);

				// TLS 1.1 and later: drop the explicit IV
				if (version.value >= ProtocolVersion.TLS11.value) {
					if (newLen < blockSize) {
						throw new BadPaddingException(
								strings[4]);
					}

					byte[] array = null;
					int limit = bb.limit();

					if (bb.hasArray()) {
						int offset = bb.arrayOffset();
						array = bb.array();
						System.arraycopy(array, posn + offset + blockSize,
								array, posn + offset,
								limit - posn - blockSize);
						bb.limit(limit - blockSize);
					} else {
						array = new byte[limit - posn - blockSize];
						bb.position(posn + blockSize);
						bb.get(array);
						bb.position(posn);
						bb.put(array);
						bb.limit(limit - blockSize);
					}

					bb.position(bb.limit());
					newLen -= blockSize;
				}
			}

			return newLen;
		} catch (ShortBufferException e) {
			RuntimeException rte = new RuntimeException(e.toString());
			rte.initCause(e);
			throw rte;
		}
	}



	/*
	 * Using the TLS block cipher padding model, pad this data.  It
	 * assumes enough space to do so ... that the return padded length
	 * won't be bigger than would be set up by the header.
	 */
	private static int padBlock(byte[] buf, int offset,
			int len, int blockSize) {
		int newlen, padlen;
		byte    pad;

		newlen = len + 1;
		if (newlen % blockSize != 0) {
			newlen += blockSize - 1;
			newlen -= newlen % blockSize;
		}
		padlen = newlen - len;

		// buf.length is >= (offset + newlen)
		if (buf.length < offset + newlen) {
			throw new IllegalArgumentException(
					strings[24]);
		}

		pad = (byte) padlen;
		for (int i = 0; i < pad; i++) {
			buf[offset + len++] = (byte) (pad - 1);
		}

		return newlen;
	}


	/*
	 * Using the TLS block cipher padding model, pad this data in 
	 * the ByteBuffer.  It assumes enough space to do so, i.e. that the 
	 * return padded length won't be bigger than would be set up by the 
	 * header.
	 */
	private static int padBuffer(ByteBuffer bb, int blockSize) {
		int newlen;
		int len = bb.remaining();
		int pos = bb.position();

		newlen = len + 1;
		if (newlen % blockSize != 0) {
			newlen += blockSize - 1;
			newlen -= newlen % blockSize;
		}

		byte pad = (byte) (newlen - len);
		bb.limit(newlen+pos);
		for (int i = 0; i < pad; i++) {
			bb.put(pos + len++, (byte) (pad - 1)); 
		}
		bb.position(pos+len);
		bb.limit(pos+len);
		return newlen;
	}


	/*
	 * Counts the bytes in the range that differ from the pattern
	 * (index 0) and that match it (index 1), going over the range
	 * repeatedly until 257 bytes have been examined.
	 */
	private static int[] countMatches(byte[] buf, int offset,
			int len, byte pattern) {

		if (len <= 0) { 
			throw new RuntimeException(
					strings[53]
							);
		}

		int[] matches = new int[2];

		for (int i=0; i <= 256; ) {
			// check all bytes
			for (int j=0; j < len && i<=256; j++, i++) {
				if (buf[offset+j] != pattern) matches[0]++;
				else matches[1]++;
			}
		}

		return matches;
	}

	/*
	 * Counts the remaining bytes of the buffer that differ from the
	 * pattern (index 0) and that match it (index 1), going over them
	 * repeatedly until 257 bytes have been examined.
	 */
	private static int[] countMatchesBuffer(ByteBuffer bb, byte pattern) {
		if (!bb.hasRemaining()) { 
			throw new RuntimeException(
					strings[34]
							);
		}

		int[] matches = new int[2];
		bb.mark();

		for (int i=0; i <= 256; ) {
			// check all bytes
			while (bb.hasRemaining() && i<=256) {
				if (bb.get() != pattern) matches[0]++;
				else matches[1]++;
				i++;
			}
			bb.reset();
		}

		return matches;
	}


	/*
	 * Checks and strips the block cipher padding, returning the
	 * length of the data without it.
	 */
	private static int unpadArray(byte[] buf, int offset, int len, int tagLen,
			int blockSize, ProtocolVersion protocolVersion) throws BadPaddingException {
		// last byte for pad length
		int padLen = buf[offset + len - 1] & 0x0ff;
		int newlen = len - (1/*last byte*/ + padLen);

		if (newlen - tagLen < 0) {
			// Still count the padding bytes before failing
			countMatches(buf, offset, len, (byte)(padLen & 0xFF));
			throw new BadPaddingException(
					strings[33]
							+ padLen);
		}

		int[] nmatches = countMatches(buf, offset+newlen, padLen + 1,
				(byte)(padLen & 0xFF));
		if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
			// TLS v1.0
			if (nmatches[0] != 0) {
				throw new BadPaddingException(
						strings[31]);
			}
		} else if (padLen > blockSize) {
			throw new BadPaddingException(
					strings[32]);
		}

		return newlen;
	}


	/*
	 * Return the data size that will result from padding plaintext
	 */
	int paddedLength(int dataSize) {
		int newlen;

		if (blockSize != 0) {
			newlen = dataSize + 1;
			if (newlen % blockSize != 0) {
				newlen += blockSize - 1;
				newlen -= newlen % blockSize;
			}
		} else {
			newlen = dataSize;
		}

		return newlen;
	}


	/*
	 * Checks and strips the block cipher padding in the ByteBuffer,
	 * returning the length of the data without it.  The buffer's
	 * position and limit are left at the end of that data.
	 */
	private static int unpadBuffer(ByteBuffer bb, int tagLen,
			int blockSize, ProtocolVersion protocolVersion) throws BadPaddingException {
		int len = bb.remaining();
		int pos = bb.position();

		// last byte for pad length
		int padLen = bb.get(pos+len-1) & 0x0ff;
		int newlen = len - (1/*last byte*/ + padLen);

		if (newlen - tagLen < 0) {
			// Still count the padding bytes before failing
			countMatchesBuffer(bb.duplicate(), (byte)(padLen & 0xFF));
			throw new BadPaddingException(
					strings[64]
							+ padLen);
		}

		int[] nmatches = countMatchesBuffer(bb.duplicate().position(pos+newlen), 
				(byte)(padLen & 0xFF) );
		if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
			// TLS v1.0
			if (nmatches[0] != 0) {
				throw new BadPaddingException(
						strings[62]);
			}
		} else if (padLen > blockSize) {
			throw new BadPaddingException(
					strings[63]);
		}

		bb.position(pos+newlen);
		bb.limit(pos+newlen);
		return newlen;
	}


	/*
	 * Do any left over operations in a byte buffer
	 */
	byte[] doFinalBytes(byte[] buf) {
		byte[] b;
		try {
			b = cipher.doFinal(buf);
		} catch (Exception e) {
			b = null;
		}
		return b;
	}


	void release() {
		try {
			if (cipher != null) {
				cipher.doFinal();
			}

			// Only PKCS#11 keys need to be removed explicitly.
			if ((key == null) || !(key instanceof P11Key)) {
				return;
			}

			if (debug != null && debug.isOn(strings[1])) {
				System.out.println(strings[0]);
			}

			((P11Key)key).rm();

		} catch (Exception e) {
		}
	}


	boolean isExplicitIv()
	{
		return explicitIv;
	}

	boolean isNull()
	{
		if (cipher == null)
			return true;
		else
			return false;
	}


	boolean canHoldRecord(int payLoadLim, int recLim)
	{
		if (explicitIv)
		{
			int minHolePad;

			/*
			 * The record limit must be a whole number of blocks.
			 */
			if (recLim % blockSize != 0) {
				return false;
			}

			/*
			 * At least one pad byte, and no less than one block.
			 */
			if (payLoadLim + 1 >= blockSize) {
				minHolePad = payLoadLim + 1;
			} else {
				minHolePad = blockSize;
			}

			/*
			 * For TLS 1.1 we add an explicit IV to all data records.
			 */
			if (version.value >= ProtocolVersion.TLS11.value) {
                               minHolePad += blockSize;
                       }

			if (recLim >= minHolePad) {
				return true;
			}
		} else {

			/*
			 * Without block padding the payload only has to fit.
			 */
			if (recLim >= payLoadLim) {
				return true;
			}
		}

		return false;
	}



	/**
	 * Encrypts a record held in an array using GCM
	 * 
	 * @param buf      byte[] containing plain text
	 * @param offset   byte offset of the first byte of the record
	 * @param len      number of bytes making up the record
	 * @param ctype    Content type
	 * @return         number of bytes of encrypted record
	 */
	private int encryptGcmArray(byte[] buf, int offset, int len, byte ctype) {

		// Copy data into new array
		byte[] plainText = new byte[len];
		System.arraycopy(buf, offset, plainText, 0, len);

		// Generate the nonce explicit value
		byte[] expNonce = new byte[8];
		random.nextBytes(expNonce);
		byte[] aad = buildAad(sequence.current(), ctype, len);

		// Build the nonce using implicit value and explicit value
		byte[] nonce = buildNonce(((IvParameterSpec)paramSpec).getIV(), expNonce);

		if (debug != null && Debug.isOn(strings[68])) {
			HexDumpEncoder hd = new HexDumpEncoder();
			System.out.println(strings[75]);
			dumpBytes(hd, nonce);
			System.out.println(strings[66]);
			dumpBytes(hd, aad);
			System.out.println(strings[71] + len);
			dumpBytes(hd, plainText);
		}

		// Create a buffer to store result (with room for the GCM tag at the end)
		byte[] cipherText = new byte[len + TAG_LENGTH];

		GCMParameterSpec params = new GCMParameterSpec(TAG_LENGTH * 8, nonce);
		params.setAAD(aad, 0, aad.length);

		try {
			// Initialise the cipher
			cipher.init(Cipher.ENCRYPT_MODE, key, params);

			if (debug != null && Debug.isOn(strings[73])) {
				System.out.println(strings[70] + cipher.getAlgorithm()
				+ strings[69] + cipher.getProvider());
			}

			// Encrypt the data
			cipher.doFinal(plainText, 0, len, cipherText, 0);
		} catch (Exception e) {
			throw new RuntimeException(strings[74] +
					e.getMessage());
		}

		int cipherLen = len + TAG_LENGTH + expNonce.length;
		byte[] finalBuf = new byte[cipherLen];

		// Prepend the explicit nonce
		System.arraycopy(expNonce, 0, finalBuf, 0, expNonce.length);
		// Append the cipher text
		System.arraycopy(cipherText, 0, finalBuf, expNonce.length, cipherText.length);
		// Copy the final result back to the original buffer
		System.arraycopy(finalBuf, 0, buf, offset, finalBuf.length);

		if (debug != null && debug.isOn(strings[72])) {
			HexDumpEncoder hd = new HexDumpEncoder();
			System.out.println(strings[67] + cipherText.length);
			dumpBytes(hd, cipherText);
		}

		sequence.next();

		return cipherLen;
	}

	private int decryptGcmArray(byte[] buf, int offset, int len, byte ctype)  throws BadPaddingException {
		// The record must hold at least the explicit nonce and the tag
		if (len < 8 + TAG_LENGTH) {
			throw new BadPaddingException(
					"Insufficient data for GCM record: " + len);
		}

		// Copy the record out of the caller's array
		byte[] record = new byte[len];

		System.arraycopy(buf, offset, record, 0, len);

		// Copy the explicit nonce out of the packet
		byte[] explicitNonce = new byte[8];

		System.arraycopy(record, 0, explicitNonce, 0, explicitNonce.length);

		// Build the nonce using implicit value and explicit value
		byte[] nonce = buildNonce(((IvParameterSpec)paramSpec).getIV(), explicitNonce);

		byte[] cipherText = new byte[record.length - explicitNonce.length];

		System.arraycopy(record, explicitNonce.length, cipherText, 0, cipherText.length);

		byte[] aad = buildAad(sequence.current(), ctype, cipherText.length - TAG_LENGTH);
		byte[] plainText = new byte[cipherText.length - TAG_LENGTH];

		if (debug != null && Debug.isOn(strings[19])) {
			HexDumpEncoder hd = new HexDumpEncoder();
			System.out.println(strings[18]);
			dumpBytes(hd, nonce);
			System.out.println(strings[20]);
			dumpBytes(hd, aad);
			System.out.println(strings[17] + cipherText.length);
			dumpBytes(hd, cipherText);
		}

		try {
			GCMParameterSpec params = new GCMParameterSpec(TAG_LENGTH * 8, nonce);

			params.setAAD(aad, 0, aad.length);

			// Initialise the cipher with the key, GCM parameters and the constructed nonce
			cipher.init(Cipher.DECRYPT_MODE, key, params);
			if (debug != null && Debug.isOn(strings[16])) {
				System.out.println(strings[15] + cipher.getAlgorithm()
					+ strings[14] + cipher.getProvider());
			}

			// Decrypt the cipher text using the constructed parameters
			cipher.doFinal(cipherText, 0, cipherText.length, plainText, 0);
		} catch (Exception e) {
			throw new RuntimeException(strings[21] +
					e.getMessage());
		}

		if (debug != null && Debug.isOn(strings[22])) {
			HexDumpEncoder hd = new HexDumpEncoder();
			System.out.println(strings[23] + plainText.length);
			dumpBytes(hd, plainText);
		}

		int plainLen = len - explicitNonce.length - TAG_LENGTH;

		System.arraycopy(plainText, 0, buf, offset, plainText.length);

		sequence.next();

		return plainLen;
	}


	/**
	 * Decrypt GCM data stored in the supplied ByteBuffer.
	 * 
	 * @param bb       ByteBuffer containing encrypted data
	 * @param ctype    Content type
	 * @return         The size of the decrypted data in bytes
	 * 
	 */
	private int decryptGcmBuffer(ByteBuffer bb, byte ctype)  throws BadPaddingException {
		// Get the current position and limit from the ByteBuffer
		int posn = bb.position();
		int limit = bb.limit();

		// The record must hold at least the explicit nonce and the tag
		if (limit - posn < 8 + TAG_LENGTH) {
			throw new BadPaddingException(
					"Insufficient data for GCM record: " + (limit - posn));
		}

		// Copy the explicit nonce out of the packet
		byte[] explicitNonce = new byte[8];

		for (int i = 0; i < explicitNonce.length; i++)
			explicitNonce[i] = bb.get(posn + i);

		// Build the nonce using implicit value and explicit value
		byte[] nonce = buildNonce(((IvParameterSpec)paramSpec).getIV(), explicitNonce);

		int cipherLen = limit - posn - explicitNonce.length - TAG_LENGTH;

		byte[] aad = buildAad(sequence.current(), ctype, cipherLen);
		byte[] cipherText = new byte[cipherLen + TAG_LENGTH];
		byte[] plainText = new byte[cipherLen];

		for (int i = 0; i < cipherText.length; i++) {
			cipherText[i] = bb.get(posn + explicitNonce.length + i);
		}

		try {
			GCMParameterSpec params = new GCMParameterSpec(TAG_LENGTH * 8, nonce);

			params.setAAD(aad, 0, aad.length);

			// Initialise the cipher with the key, GCM parameters and the constructed nonce
			cipher.init(Cipher.DECRYPT_MODE, key, params);
			if (debug != null && Debug.isOn(strings[43])) {
				System.out.println(strings[41] + cipher.getAlgorithm()
					+ strings[40] + cipher.getProvider());
			}

			// Decrypt the cipher text using the constructed parameters
			cipher.doFinal(cipherText, 0, cipherText.length, plainText, 0);
		} catch (Exception e) {
			throw new RuntimeException(strings[36] +
					e.getMessage());
		}

		if (debug != null && Debug.isOn(strings[42])) {
			HexDumpEncoder hd = new HexDumpEncoder();
			System.out.println(strings[38]);
			dumpBytes(hd, nonce);
			System.out.println(strings[39]);
			dumpBytes(hd, aad);
			System.out.println(strings[35] + plainText.length);
			dumpBytes(hd, plainText);
		}

		// Write the plain text back into the buffer
		bb.put(plainText, 0, cipherLen);
		bb.limit(posn + cipherLen);

		sequence.next();

		return cipherLen;
	}


	private boolean isGcmCipher(Cipher cipher) {
		return cipher.getAlgorithm().equalsIgnoreCase(strings[25]);
	}


	private byte[] buildAad(byte[] seq, byte ctype, int len) {
		byte[] aad = new byte[13];

		System.arraycopy(seq, 0, aad, 0, seq.length);
		aad[8] = ctype;
		aad[9] = version.major;
		aad[10] = version.minor;
		aad[aad.length - 2] = (byte)(len >> 8);
		aad[aad.length - 1] = (byte)len;

		return aad;
	}


	private byte[] buildNonce(byte[] fixedPartOfNonce, byte[] expNonce) {
		byte[] nonce = new byte[12];
		int fixedPartOfNonceLen = fixedPartOfNonce.length;
		System.arraycopy(fixedPartOfNonce, 0, nonce, 0, fixedPartOfNonceLen);
		System.arraycopy(expNonce, 0, nonce, fixedPartOfNonceLen, 8);
		return nonce;
	}


	/**
	 * Dump supplied data bytes to the debug log.
	 */
	private static void dumpBytes(HexDumpEncoder hd, byte[] b) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		if (b == null) {
			System.out.println(strings[2]);
		} else {
			try {
				hd.encodeBuffer(b, o);
				System.out.println(o.toString(strings[3]));
				o.reset();
			} catch (IOException e) { }
		}
	}


	/**
	 * Dump supplied data bytes (specified by offset and length) to the debug log.
	 */
	private static void dumpRange(HexDumpEncoder hd, byte[] b, int offset, int l) {
		byte[] d = new byte[l];
		System.arraycopy(b, offset, d, 0, l);
		dumpBytes(hd, d);
	}


	/**
	 * Dump supplied data bytes to the debug log.
	 */
	private static void dumpBuffer(HexDumpEncoder hd, ByteBuffer b) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		if (b.limit() == 0) {
			System.out.println(strings[29]);
			return;
		}
		try {
			hd.encodeBuffer(b, o);
			System.out.println(o.toString(strings[30]));
			o.reset();
		} catch (IOException e) { }
	}


	/*
	 * Reverses the XOR encoding of the string table entries.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 1;
					break;
				case 1:
					mask = 112;
					break;
				case 2:
					mask = 31;
					break;
				case 3:
					mask = 1;
					break;
				default:
					mask = 19;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}


	static {
		String[] strs = new String[76];
		strs[ 0] = decode("");
		strs[ 1] = decode("");
		strs[ 2] = decode("");
		strs[ 3] = decode("");
		strs[ 4] = decode("");
		strs[ 5] = decode("");
		strs[ 6] = decode("");
		strs[ 7] = decode("");
		strs[ 8] = decode("");
		strs[ 9] = decode("");
		strs[10] = decode("");
		strs[11] = decode("");
		strs[12] = decode("");
		strs[13] = decode("");
		strs[14] = decode("");
		strs[15] = decode("");
		strs[16] = decode("");
		strs[17] = decode("");
		strs[18] = decode("");
		strs[19] = decode("");
		strs[20] = decode("");
		strs[21] = decode("");
		strs[22] = decode("");
		strs[23] = decode("");
		strs[24] = decode("");
		strs[25] = decode("");
		strs[26] = decode("");
		strs[27] = decode("");
		strs[28] = decode("");
		strs[29] = decode("");
		strs[30] = decode("");
		strs[31] = decode("");
		strs[32] = decode("");
		strs[33] = decode("");
		strs[34] = decode("");
		strs[35] = decode("");
		strs[36] = decode("");
		strs[37] = decode("");
		strs[38] = decode("");
		strs[39] = decode("");
		strs[40] = decode("");
		strs[41] = decode("");
		strs[42] = decode("");
		strs[43] = decode("");
		strs[44] = decode("");
		strs[45] = decode("");
		strs[46] = decode("");
		strs[47] = decode("");
		strs[48] = decode("");
		strs[49] = decode("");
		strs[50] = decode("");
		strs[51] = decode("");
		strs[52] = decode("");
		strs[53] = decode("");
		strs[54] = decode("");
		strs[55] = decode("");
		strs[56] = decode("");
		strs[57] = decode("");
		strs[58] = decode("");
		strs[59] = decode("");
		strs[60] = decode("");
		strs[61] = decode("");
		strs[62] = decode("");
		strs[63] = decode("");
		strs[64] = decode("");
		strs[65] = decode("");
		strs[66] = decode("");
		strs[67] = decode("");
		strs[68] = decode("");
		strs[69] = decode("");
		strs[70] = decode("");
		strs[71] = decode("");
		strs[72] = decode("");
		strs[73] = decode("");
		strs[74] = decode("");
		strs[75] = decode("");
		strings = strs;

		nullCipher = new RecordCipher();

		debug = Debug.getInstance(decode(""));
	}

}
