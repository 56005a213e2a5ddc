package com.ibm.fluidquery.eloquautil.encrypt;

/**
 * Holds the running MD4 state, bit count and partial block. MD4 reads and writes these fields
 * directly.
 */
public class MD4Context {
	/** Internal state of context. **/
	public int state[] = null;
	/** Number of bits, modulo 2^64 (lsb first). **/
	public int count[] = null;
	/** Input buffer. */
	byte buffer[] = null;

	/** Buffer block size. */
	static final int BLOCK_SIZE = 64;

	/** Basic constructor. */
	public MD4Context() {
		super();
		state = new int[4];
		count = new int[2];
		buffer = new byte[BLOCK_SIZE];
	}
	
}
