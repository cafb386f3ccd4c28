/*
 * Mail signing payload: an id, the Base64 MIME message, and an untyped mail package object.
 */
package com.lordenex.signer.model;

import lombok.Data;

@Data
public class KepResult {
	private String id;
	private String mimeMessage;
	private Object mailPaket;
}
