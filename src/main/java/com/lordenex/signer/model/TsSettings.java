/*
 * Time-stamp server address, basic-auth credentials, and the digest algorithm name for the
 * request.
 */
package com.lordenex.signer.model;

import lombok.Data;

@Data
public class TsSettings {
	private String address;
	private String user;
	private String password;
	private String algo;
}
