/*
 * Subject, issuer, hexadecimal serial and signing time of a certificate; the time is null when
 * unknown.
 */
package com.lordenex.signer.model;

import java.util.Date;

import lombok.Data;

@Data
public class SignerInfo {
	private String subject;
	private String issuer;
	private String serialNumber;
	private Date signingTime;
}
