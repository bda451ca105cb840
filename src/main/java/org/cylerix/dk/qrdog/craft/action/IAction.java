package org.cylerix.dk.qrdog.craft.action;

/**
 * An action that can be performed on decoded data
 * 
 * 
 */
public interface IAction  {
	/**
	 * arg is expected to be a List of strings, or null; each implementation casts it and reads
	 * elements by position.
	 */
	public void perform(Object arg);
}
