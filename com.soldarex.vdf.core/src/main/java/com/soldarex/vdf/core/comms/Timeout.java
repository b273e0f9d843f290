package com.soldarex.vdf.core.comms;

/**
 * A wait limit in milliseconds that also carries a timed-out flag the callee sets. 0 means ping,
 * and forever() uses Integer.MAX_VALUE.
 */
public class Timeout
{
	private int ms;
	private boolean timedOut;
	
	public static Timeout ping() { return milliseconds( 0 ); }
	public static boolean isPing(Timeout waitFor) { if( waitFor != null && waitFor.getMs() == 0 ) return true; return false; }
	public static Timeout forever() { return milliseconds( Integer.MAX_VALUE ); }
	/**
	 * A null Timeout counts as forever, but forever() itself uses Integer.MAX_VALUE, not -1, so
	 * isForever is false for it.
	 */
	public static boolean isForever(Timeout waitFor) { if( waitFor == null || waitFor.getMs() == -1 ) return true; return false; }
	
	public static Timeout typical() { return seconds( 15 ); }
	
	/**
	 * int arithmetic: more than 2147483 seconds overflows.
	 */
	public static Timeout seconds(int seconds) { return milliseconds( seconds * 1000 ); }
	public static Timeout milliseconds(int ms) { return new Timeout(ms); }
	private Timeout(int ms)
	{
		this.ms = ms;
	}
	
	public boolean isForever()
	{
		if( ms == -1 ) return true; else return false;
	}
	
	public int getMs()
	{
		return ms;
	}
	
	/**
	 * A null Timeout maps to Integer.MAX_VALUE, the same value forever() uses.
	 */
	public static int getMs(Timeout waitFor)
	{
		return (waitFor != null ? waitFor.getMs() : Integer.MAX_VALUE);
	}
	
	/** Stores a "timed out" flag on the Timeout object, to signal that a caller of an API call could not do work because
	 * a specific timeout elapsed - this state is not cleared automatically
	 */
	public void setTimedOut(boolean timedOut)
	{
		this.timedOut = timedOut;
	}
	
	/** Returns "true" if this Timeout object, when passed into an API as having been Set by that API,
	 * if the caller input a specific timeout value, and the API could not finish its task during that period.  This
	 * value is not reset automatically
	 */
	public boolean isTimedOut()
	{
		return timedOut;
	}
}
