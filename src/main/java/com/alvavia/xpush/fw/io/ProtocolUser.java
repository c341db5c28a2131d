package com.alvavia.xpush.fw.io;

/**
 * Registry of the servants a {@link Protocol} calls back into. Servants are keyed by their id ("ip:port").
 */
public interface ProtocolUser {

	/**
	 * Registers a servant.
	 *
	 * @return <code>false</code> if there is no room for it
	 */
	public boolean entryServant(Servant servant);

	/**
	 * Closes the servant and removes it.
	 */
	public boolean ejectServant(String id);

	public boolean ejectServant(String id, String reason);

	/**
	 * @return the servant with that id, or <code>null</code>
	 */
	public Servant findServant(String id);
}
