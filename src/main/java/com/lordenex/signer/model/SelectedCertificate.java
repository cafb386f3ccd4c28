/*
 * Identifies a card certificate by its hexadecimal serial number and carries the PIN used to log
 * in.
 */
package com.lordenex.signer.model;

import lombok.Data;

@Data
public class SelectedCertificate {
	private String serialNumber;
	private String pin;
}
