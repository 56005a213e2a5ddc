/*
 * Forwards XA transaction calls to a wrapped XAResource and writes a trace of each call through a
 * SpyLoggerForDataSource. Each overridden method first prints a header naming this wrapper and the
 * method, then prints its arguments as formatted by the logger, and then calls the delegate. On
 * success it prints "OK", with the result when there is one. Any Throwable from the delegate is
 * turned into an XAException by the logger and thrown, so "OK" is not printed for a failed call.
 * Instances are numbered from a shared counter, so traces from different wrappers can be told
 * apart.
 */
package com.ibm.fluidquery.jdbcspyeloqua;

import java.util.concurrent.atomic.AtomicInteger;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * SpyXAResource wraps all calls to the underlying XAResource implementation
 * and traces them.
 */
public class SpyXAResource implements XAResource {
	private static String footprint = "$Revision: #1 $";

	/**
	 * The resource that does the real work; isSameRM also reads this field from other instances to
	 * unwrap them.
	 */
	private XAResource delegate;
	private SpyLoggerForDataSource logger;
	private int instanceNumber;
	/**
	 * Shared by all instances and updated atomically, so concurrent constructors get distinct
	 * numbers; incrementAndGet starts the sequence at 1.
	 */
	private static final AtomicInteger instanceCount = new AtomicInteger();

	public SpyXAResource(XAResource xaresource, SpyLoggerForDataSource logger) {
		this.delegate = xaresource;
		this.logger = logger;
		// Fixed for the life of this wrapper and read only by toString, so the first wrapper
		// created prints as XAResource[1].
		instanceNumber = instanceCount.incrementAndGet();
	}

	/* (non-Javadoc)
	 * @see javax.transaction.xa.XAResource#commit(javax.transaction.xa.Xid, boolean)
	 */
	@Override
	public void commit(Xid xid, boolean onePhase) throws XAException {
		// The leading newline separates each call's block in the trace from the one before it.
		logger.println("\n" + this + ".commit(Xid xid, boolean onePhase)");
		logger.println("xid = " + logger.xidToString(xid));
		logger.println("onePhase = " + onePhase);
		try {
			delegate.commit(xid, onePhase);
		} catch (Throwable cause) {
			// Catching Throwable rather than only XAException means runtime exceptions and errors
			// from the delegate also reach the caller as an XAException.
			throw logger.toXAException(cause);
		}
		// Reached only when the delegate returned normally, so a trace without "OK" marks a failed
		// call.
		logger.println("OK");
	}

	/* (non-Javadoc)
	 * @see javax.transaction.xa.XAResource#end(javax.transaction.xa.Xid, int)
	 */
	@Override
	public void end(Xid xid, int flags) throws XAException {
		logger.println("\n" + this + ".end(Xid xid, int flags)");
		logger.println("xid = " + logger.xidToString(xid));
		logger.println("flags = " + logger.flagsToString(flags));
		try {
			delegate.end(xid, flags);
		} catch (Throwable cause) {
			throw logger.toXAException(cause);
		}
		logger.println("OK");
	}

	/* (non-Javadoc)
	 * @see javax.transaction.xa.XAResource#forget(javax.transaction.xa.Xid)
	 */
	@Override
	public void forget(Xid xid) throws XAException {
		logger.println("\n" + this + ".forget(Xid xid)");
		logger.println("xid = " + logger.xidToString(xid));
		try {
			delegate.forget(xid);
		} catch (Throwable cause) {
			throw logger.toXAException(cause);
		}
		logger.println("OK");
	}

	/* (non-Javadoc)
	 * @see javax.transaction.xa.XAResource#getTransactionTimeout()
	 */
	@Override
	public int getTransactionTimeout() throws XAException {
		logger.println("\n" + this + ".getTransactionTimeout()");
		int result;
		try {
			result = delegate.getTransactionTimeout();
		} catch (Throwable cause) {
			throw logger.toXAException(cause);
		}
		logger.println("OK (" + result + ")");
		return result;
	}

	/* (non-Javadoc)
	 * @see javax.transaction.xa.XAResource#prepare(javax.transaction.xa.Xid)
	 */
	@Override
	public int prepare(Xid xid) throws XAException {
		logger.println("\n" + this + ".prepare(Xid xid)");
		logger.println("xid = " + logger.xidToString(xid));
		int result;
		try {
			result = delegate.prepare(xid);
		} catch (Throwable cause) {
			throw logger.toXAException(cause);
		}
		// The logger formats the raw int for the trace, but the caller gets the delegate's value
		// unchanged.
		logger.println("OK (" + logger.prepareResultToString(result) + ")");
		return result;
	}

	/* (non-Javadoc)
	 * @see javax.transaction.xa.XAResource#recover(int)
	 */
	@Override
	public Xid[] recover(int flag) throws XAException {
		logger.println("\n" + this + ".recover(int flag)");
		logger.println("flag = " + logger.flagsToString(flag));
		Xid[] result;
		try {
			result = delegate.recover(flag);
		} catch (Throwable cause) {
			/**
			 * If we catch a throwable here print something meaningful
			 */
			throw logger.toXAException(cause);
		}

		/**
		 * Return null if null otherwise return the array and print it
		 */
		if (result == null) {
			logger.println("OK (null)");
		} else {
			// Example: a delegate returning two Xids logs two "==>" lines followed by "OK
			// (Xid[2])"; an empty array logs only "OK (Xid[0])".
			for (int i = 0; i < result.length; ++i) {
				logger.println("==> " + logger.xidToString(result[i]));
			}
			logger.println("OK (Xid[" + result.length + "])");
		}

		return result;
	}

	/* (non-Javadoc)
	 * @see javax.transaction.xa.XAResource#rollback(javax.transaction.xa.Xid)
	 */
	@Override
	public void rollback(Xid xid) throws XAException {
		logger.println("\n" + this + ".rollback(Xid xid)");
		logger.println("xid = " + logger.xidToString(xid));
		try {
			delegate.rollback(xid);
		} catch (Throwable cause) {
			throw logger.toXAException(cause);
		}
		logger.println("OK");
	}

	/* (non-Javadoc)
	 * @see javax.transaction.xa.XAResource#setTransactionTimeout(int)
	 */
	@Override
	public boolean setTransactionTimeout(int seconds) throws XAException {
		logger.println("\n" + this + ".setTransactionTimeout(int seconds)");
		logger.println("seconds = " + seconds);
		boolean result;
		try {
			result = delegate.setTransactionTimeout(seconds);
		} catch (Throwable cause) {
			throw logger.toXAException(cause);
		}
		logger.println("OK (" + result + ")");
		return result;
	}

	/* (non-Javadoc)
	 * @see javax.transaction.xa.XAResource#start(javax.transaction.xa.Xid, int)
	 */
	@Override
	public void start(Xid xid, int flags) throws XAException {
		logger.println("\n" + this + ".start(Xid xid, int flags)");
		logger.println("xid = " + logger.xidToString(xid));
		logger.println("flags = " + logger.flagsToString(flags));
		try {
			delegate.start(xid, flags);
		} catch (Throwable cause) {
			throw logger.toXAException(cause);
		}
		logger.println("OK");
	}

	/* (non-Javadoc)
	 * @see javax.transaction.xa.XAResource#isSameRM(javax.transaction.xa.XAResource)
	 */
	@Override
	public boolean isSameRM(XAResource xares) throws XAException {
		logger.println("\n" + this + ".isSameRM(XAResource xares)");
		logger.println("xares = " + xares);
		boolean result;
		try {
			// A spy argument is replaced by its delegate, so the two real resources are compared;
			// otherwise the delegate would be handed the wrapper instead of the resource it wraps.
			// Only one level of wrapping is removed.
			if (xares instanceof SpyXAResource)
				xares = ((SpyXAResource) xares).delegate;
			result = delegate.isSameRM(xares);
		} catch (Throwable cause) {
			throw logger.toXAException(cause);
		}
		logger.println("OK (" + result + ")");
		return result;
	}

	/**
	 * Final, so the identifier printed in every trace header keeps the form XAResource[n], for
	 * example XAResource[3].
	 */
	@Override
	public final String toString() {
		return "XAResource[" + instanceNumber + "]";
	}
}
