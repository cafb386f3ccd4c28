/*
 * One document to sign: its id, Base64 content, and download and upload URLs.
 */
package com.lordenex.signer.model;

import lombok.Data;

@Data
public class DocumentItem {
	private String id;
	private String content;
	private String downloadURL;
	private String uploadURL;
}
