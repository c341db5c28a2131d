/*
 * Serializable record of a provider's address and its provide count.
 */
package com.alvavia.xpush.service.provider;

import java.io.Serializable;

public
class ProviderData implements Serializable
{
	public String ip;
	public int port;
	public long provideringCount;

}
