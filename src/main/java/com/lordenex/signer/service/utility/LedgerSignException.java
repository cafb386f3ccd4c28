/*
 * Checked exception for a ledger whose content cannot be read.
 */
package com.lordenex.signer.service.utility;

public class LedgerSignException extends Exception {
	public LedgerSignException(String message) {
		super(message);
	}
}
