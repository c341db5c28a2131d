/*
 * Holds one flag, useOfTrigger, which defaults to true and is read and set through its accessors.
 */
package com.alvavia.xpush.service.repository;

public class RepositoryPolicy {
	private boolean useOfTrigger = true;

	public boolean isUseOfTrigger() {
		return useOfTrigger;
	}

	public void setUseOfTrigger(boolean useOfTrigger) {
		this.useOfTrigger = useOfTrigger;
	}
}
