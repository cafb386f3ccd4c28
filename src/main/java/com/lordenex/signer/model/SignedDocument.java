/*
 * Signed result: the source document's id and the Base64 of the CMS signature.
 */
package com.lordenex.signer.model;

import lombok.Data;

@Data
public class SignedDocument {
	private String id;
	private String content;
}
