/*
 * Computes MD4 digests incrementally. update appends bytes to a 64-byte block buffer in the shared
 * MD4Context, compresses each full block into the four state words with processBlock, and keeps a
 * 64-bit count of message bits. finish pads the tail with 0x80 and zeros, appends the bit count,
 * compresses the last one or two blocks and writes the state out as 16 little-endian bytes. Each
 * digest method is update followed by finish. Only the constructor and reset reinitialize the
 * context, so hashing a second message on the same instance needs a reset call first.
 */
package com.ibm.fluidquery.eloquautil.encrypt;

/**
 * An implementation of the MD4 message digest.
 */
public class MD4 {

	/**
	 * Holds the chaining words, the bit count and the partly filled block; every method reads and
	 * writes it without synchronization, so one instance should hash one message stream at a time.
	 */
	private MD4Context context = null;
	

	/**
	 * Each call returns a separate object with its own freshly reset context, so instances never
	 * share hashing state.
	 */
	public static MD4 getInstance() {
		return new MD4();
	}

	// Reset to beginning
	public void reset() {
	        // Clears both words of the bit count; stale buffer bytes do no harm because a zero
	        // count makes update and finish start writing at buffer offset 0 and overwrite
	        // everything they later read.
	        context.count[0] = 0; 
	        context.count[1] = 0; 
		context.state[0] = 0x67452301; 
		context.state[1] = 0xefcdab89; 
		context.state[2] = 0x98badcfe; 
		context.state[3] = 0x10325476;
	}

	public void update(byte[] input) {
		update(input, 0, input.length);
	}

	/**
	 * Bytes that complete a 64-byte block are compressed at once, and any remainder waits in
	 * context.buffer for a later update or finish.
	 */
	public void update(byte[] input, int offset, int length) {
		if (length == 0)
			return;

		// Bytes already waiting in the buffer, the byte count modulo 64, taken before the count
		// grows; after 10 earlier bytes count[0] is 80 and index is 10.
		int index = (context.count[0] >>> 3) & 0x3F;
		// The test below bumps the high word when the new low word compares smaller than the
		// amount added, and the step after it adds the top three bits of length that the shift by
		// 3 pushed out.
		context.count[0] += length << 3;
		if (context.count[0] < (length << 3))
			context.count[1]++;

		context.count[1] += (length >> 29);

		// Number of bytes we need to fill in buffer
		int firstpart = 64 - index;

		int i = 0;

		// Transform as many times as possible
		if (length >= firstpart) {
			// Fill buffer with first part of the input.
			System.arraycopy(input, offset, context.buffer, index, firstpart);
			// With index 10 and 100 new bytes, firstpart is 54: those bytes complete the buffer
			// and are compressed here, the loop finds no further whole block because 54 + 63 is
			// not below 100, and the last 46 bytes go to buffer offset 0.
			processBlock(context.state, context.buffer, 0);

			// Transform 64 byte chunks.
			for (i = firstpart; i + 63 < length; i += 64)
				processBlock(context.state, input, offset + i);

			index = 0;
		} else
			i = 0;

		// Buffer remaining input.
		System.arraycopy(input, offset + i, context.buffer, index, length - i);
	}

	public byte[] digest(byte[] input, int offset, int length) {
		update(input, offset, length);
		return finish();
	}

	public byte[] digest(byte[] input) {
		update(input);
		return finish();
	}
        
  
  public byte[] finish()
  {
    byte[] bits = null;
    
    
    // Bytes in the last partial block; this decides whether the 8-byte length still fits after the
    // padding in the same block.
    int index1 = (context.count[0] >>> 3) & 0x3F;

    // Below 56 the 0x80 marker, the zeros and the length fit in one block; for example index 10
    // pads 46 bytes, filling offsets 10 to 55.
    if (index1 < 56) 
    {
       System.arraycopy(PADDING, 0, context.buffer, index1, 56 - index1);
       // Store bit count
       context.buffer[56] =  (byte) ((context.count[0] >>  0) & 0xff);
       // With the byte above, writes count[0] then count[1], least significant byte first, so the
       // 64-bit bit length is little-endian.
       context.buffer[57] =  (byte) ((context.count[0] >>  8) & 0xff);
       context.buffer[58] =  (byte) ((context.count[0] >> 16) & 0xff);
       context.buffer[59] =  (byte) ((context.count[0] >> 24) & 0xff);
       context.buffer[60] =  (byte) ((context.count[1] >>  0) & 0xff);
       context.buffer[61] =  (byte) ((context.count[1] >>  8) & 0xff);
       context.buffer[62] =  (byte) ((context.count[1] >> 16) & 0xff);
       context.buffer[63] =  (byte) ((context.count[1] >> 24) & 0xff);
       // Transform
       processBlock(context.state, context.buffer, 0);
    }
    else
    {
       // From 56 up the length does not fit, so this block is padded to its end and compressed,
       // and a second block of zeros plus the length follows; for example index 60 pads 4 bytes
       // here.
       System.arraycopy(PADDING, 0, context.buffer, index1, 64 - index1);
       // Transform
       processBlock(context.state, context.buffer, 0);
       // Copying from offset 1 gives the second block only zeros, since the 0x80 marker already
       // went into the first.
       System.arraycopy(PADDING, 1, context.buffer, 0, 56);
       // Store bit count
       context.buffer[56] =  (byte) ((context.count[0] >>  0) & 0xff);
       context.buffer[57] =  (byte) ((context.count[0] >>  8) & 0xff);
       context.buffer[58] =  (byte) ((context.count[0] >> 16) & 0xff);
       context.buffer[59] =  (byte) ((context.count[0] >> 24) & 0xff);
       context.buffer[60] =  (byte) ((context.count[1] >>  0) & 0xff);
       context.buffer[61] =  (byte) ((context.count[1] >>  8) & 0xff);
       context.buffer[62] =  (byte) ((context.count[1] >> 16) & 0xff);
       context.buffer[63] =  (byte) ((context.count[1] >> 24) & 0xff);
       // Transform
       processBlock(context.state, context.buffer, 0);
    }
  
    // Serializes the four state words little-endian, so a word 0x67452301 becomes the bytes 01 23
    // 45 67.
    bits = new byte[16];
    byte[] d = bits;
    int i = 0, index = 0;

    for(int j=0; j<4; j++)
    {
      i = context.state[j];
      d[index   ] = (byte)(i         & 0xff);
      d[index+1 ] = (byte)((i >>  8) & 0xff);
      d[index+2 ] = (byte)((i >> 16) & 0xff);
      d[index+3 ] = (byte)((i >> 24) & 0xff);
      index += 4;     
    }        
    
    return bits;
  }

	/** A padding array. */
	final public static byte PADDING[] = { (byte) 0x80, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, };

	/** Basic constructor. */
	private MD4() {
		super();
		context = new MD4Context();

		// reset must come after the context is created, since it writes into the arrays MD4Context
		// allocates.
		reset();
	}

	/**
	 * Bitwise choice: each result bit comes from b where a is 1 and from c where a is 0.
	 */
	private final int ff(int a, int b, int c) {
		return (a & b) | (~a & c);
	}

	/**
	 * Bitwise majority: a result bit is 1 when at least two of the three input bits are 1.
	 */
	private final int gg(int a, int b, int c) {
		return (a & b) | (a & c) | (b & c);
	}

	private final int hh(int a, int b, int c) {
		return (a ^ b ^ c);
	}

	/**
	 * 32-bit left rotation; every caller here passes a shift between 3 and 19.
	 */
	private final int rotateLeft(int a, int n) {
		return (a << n) | (a >>> (32 - n));
	}

	/**
	 * Round-1 step: adds the choice function and a message word to a, then rotates; unlike the
	 * other two step kinds it adds no constant.
	 */
	private final int ffStep(int a, int b, int c, int d, int x, int s) {
		a += ff(b, c, d) + x;
		a = rotateLeft(a, s);
		return a;
	}

	/**
	 * Round-2 step, adding the standard MD4 round-2 constant; hhStep below adds the round-3
	 * constant the same way.
	 */
	private final int ggStep(int a, int b, int c, int d, int x, int s) {
		a += gg(b, c, d) + x + 0x5a827999;
		a = rotateLeft(a, s);
		return a;
	}

	private final int hhStep(int a, int b, int c, int d, int x, int s) {
		a += hh(b, c, d) + x + 0x6ed9eba1;
		a = rotateLeft(a, s);
		return a;
	}

	/**
	 * Compresses the 64 bytes at index into state: the block is read as 16 little-endian words,
	 * three rounds of 16 steps mix them into copies of the state words, and the results are added
	 * back onto state.
	 */
	private final void processBlock(int[] state, byte[] buffer, int index) {
		int ar = 0, br = 0, cr = 0, dr = 0; // Buffer for registers
		int[] x = new int[16]; // Buffer for input

		decodeBlock(buffer, index, x);

		// Works on local copies so the original state words are still there for the final
		// additions.
		ar = state[0];
		br = state[1];
		cr = state[2];
		dr = state[3];

		/** Round 1 - F step {s1, s2, s3, s4}. */
		ar = ffStep(ar, br, cr, dr, x[0], 3);
		// Each step updates one register while the roles rotate through a, d, c, b, with the
		// shifts 3, 7, 11, 19 repeating.
		dr = ffStep(dr, ar, br, cr, x[1], 7);
		cr = ffStep(cr, dr, ar, br, x[2], 11);
		br = ffStep(br, cr, dr, ar, x[3], 19);
		ar = ffStep(ar, br, cr, dr, x[4], 3);
		dr = ffStep(dr, ar, br, cr, x[5], 7);
		cr = ffStep(cr, dr, ar, br, x[6], 11);
		br = ffStep(br, cr, dr, ar, x[7], 19);
		ar = ffStep(ar, br, cr, dr, x[8], 3);
		dr = ffStep(dr, ar, br, cr, x[9], 7);
		cr = ffStep(cr, dr, ar, br, x[10], 11);
		br = ffStep(br, cr, dr, ar, x[11], 19);
		ar = ffStep(ar, br, cr, dr, x[12], 3);
		dr = ffStep(dr, ar, br, cr, x[13], 7);
		cr = ffStep(cr, dr, ar, br, x[14], 11);
		br = ffStep(br, cr, dr, ar, x[15], 19);

		/** Round 2 - G step {s1, s2, s3, s4}. */
		ar = ggStep(ar, br, cr, dr, x[0], 3);
		// Round 2 reads the words in column order: 0, 4, 8, 12, then 1, 5, 9, 13, and so on.
		dr = ggStep(dr, ar, br, cr, x[4], 5);
		cr = ggStep(cr, dr, ar, br, x[8], 9);
		br = ggStep(br, cr, dr, ar, x[12], 13);
		ar = ggStep(ar, br, cr, dr, x[1], 3);
		dr = ggStep(dr, ar, br, cr, x[5], 5);
		cr = ggStep(cr, dr, ar, br, x[9], 9);
		br = ggStep(br, cr, dr, ar, x[13], 13);
		ar = ggStep(ar, br, cr, dr, x[2], 3);
		dr = ggStep(dr, ar, br, cr, x[6], 5);
		cr = ggStep(cr, dr, ar, br, x[10], 9);
		br = ggStep(br, cr, dr, ar, x[14], 13);
		ar = ggStep(ar, br, cr, dr, x[3], 3);
		dr = ggStep(dr, ar, br, cr, x[7], 5);
		cr = ggStep(cr, dr, ar, br, x[11], 9);
		br = ggStep(br, cr, dr, ar, x[15], 13);

		/** Round 3 - H step {s1, s2, s3, s4}. */
		ar = hhStep(ar, br, cr, dr, x[0], 3);
		// Round 3 reads the words in the order 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7,
		// 15.
		dr = hhStep(dr, ar, br, cr, x[8], 9);
		cr = hhStep(cr, dr, ar, br, x[4], 11);
		br = hhStep(br, cr, dr, ar, x[12], 15);
		ar = hhStep(ar, br, cr, dr, x[2], 3);
		dr = hhStep(dr, ar, br, cr, x[10], 9);
		cr = hhStep(cr, dr, ar, br, x[6], 11);
		br = hhStep(br, cr, dr, ar, x[14], 15);
		ar = hhStep(ar, br, cr, dr, x[1], 3);
		dr = hhStep(dr, ar, br, cr, x[9], 9);
		cr = hhStep(cr, dr, ar, br, x[5], 11);
		br = hhStep(br, cr, dr, ar, x[13], 15);
		ar = hhStep(ar, br, cr, dr, x[3], 3);
		dr = hhStep(dr, ar, br, cr, x[11], 9);
		cr = hhStep(cr, dr, ar, br, x[7], 11);
		br = hhStep(br, cr, dr, ar, x[15], 15);

                // Adding the round result to the previous state, modulo 2^32 through int overflow,
                // chains this block to every earlier one.
                state[0] += ar;
		state[1] += br;
                state[2] += cr;
                state[3] += dr;
	}

	private final void decodeBlock(byte[] input, int offset, int[] output) {
		// Throws SecurityException when fewer than 64 bytes remain in the array after offset; the
		// check is against the array length, not the length given to update.
		if (input.length - offset < 64)
			throw new SecurityException(
					"Input buffer length must be at least 64 bytes");
		
		// Little-endian: the bytes 01 02 03 04 become the word 0x04030201.
		for (int i = 0; i < 16; i++)
		    output[i] = ((input[offset++]  & 0xff)          ) |
                                ((input[offset++]  & 0xff) <<  8  ) |
				((input[offset++]  & 0xff) << 16  ) |
                                ((input[offset++]  & 0xff) << 24  ) ;
        }
}
