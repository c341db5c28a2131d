/*
 * Enumerates the database systems this code supports; Oracle is the only constant.
 */
package com.alvavia.xpush.service.repository;

public enum SupportableDbms {
	Oracle;
	
}
