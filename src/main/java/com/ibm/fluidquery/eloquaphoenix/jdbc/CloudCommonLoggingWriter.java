/*
 * Routes text written through a PrintWriter to a java.util.logging logger at FINER level. The
 * print overloads only append to a shared StringBuilder, and println logs the buffered text as one
 * record and empties it, so printed text reaches the log only once println is called. The write
 * overloads skip the buffer and log each call's text straight away, and both printf forms throw
 * UnsupportedOperationException.
 */
package com.ibm.fluidquery.eloquaphoenix.jdbc;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.logging.Logger;

/**  
 * Implements the PrintWriter interface to send all output to 
 * the java.util.logging framework
 * 
 */

public class CloudCommonLoggingWriter extends PrintWriter {

	static String revision = "$Revision: #1 $";
	Logger logger = null;
	/**
	 * Holds printed text until the next println.
	 */
	StringBuilder buffer = new StringBuilder();

	/**
	 * Creates a logging writer
	 * @param loggerName String the name of the logger to write to
	 */
	public CloudCommonLoggingWriter(String loggerName) {
		// The CharArrayWriter only satisfies the PrintWriter constructor; the overridden methods
		// send their output to the logger instead.
		super(new CharArrayWriter());
		logger = Logger.getLogger(loggerName); 

	}


	public void print(boolean value) {
		buffer.append(value);
	}


	public void print(char value) {
		buffer.append(value);
	}


	public void print(char[] value) {
		buffer.append(value);
	}

	public void print(double value) {
		buffer.append(value);
	}


	public void print(float value) {
		buffer.append(value);
	}

	public void print(int value) {
		buffer.append(value);
	}


	public void print(long value) {
		buffer.append(value);
	}

	public void print(Object value) {
		buffer.append(value);
	}

	public void print(String value) {
		buffer.append(value);
	}

	public void println() {
		// Log complete lines and skip leading \n if found
		if (buffer.length() > 0 && buffer.charAt(0) == '\n') {
			buffer.deleteCharAt(0);

			logger.finer("");
		} 
		logger.finer(buffer.toString());
		// Reset so the next line starts empty.
		buffer.setLength(0);
	}

	public void println(boolean value) {
		print(value);
		println();
	}

	public void println(char value) {
		print(value);
		println();
	}

	public void println(char[] value) {
		print(value);
		println();
	}

	public void println(double value) {
		print(value);
		println();
	}

	public void println(float value) {
		print(value);
		println();
	}

	public void println(int value) {
		print(value);
		println();
	}

	public void println(long value) {
		print(value);
		println();
	}

	public void println(Object value) {
		print(value);
		println();
	}

	public void println(String value) {
		print(value);
		println();
	}

	public void write(char[] cbuf, int off, int len) {
		String message = new String(cbuf, off, len);
		logger.finer( message);
	}


	public void write(int value) {

		// The int is taken as a Unicode code point, so a value above the basic plane gives a
		// two-char string and an invalid code point throws IllegalArgumentException.
		int codepoint[] = new int[1];
		codepoint[0] = value;

		String message = new String(codepoint, 0, 1);
		logger.finer( message);
	}

	public void write(String s, int off, int len) {
		logger.finer(s.subSequence(off, off + len).toString());
	}


	public PrintWriter printf(Locale l, String format, Object... args) {
		throw new UnsupportedOperationException("printf functionality not currently supported in SpyLog4JWriter");
	}


	public PrintWriter printf(String format, Object... args) {
		throw new UnsupportedOperationException("printf functionality not currently supported in SpyLog4JWriter");
	}


}
