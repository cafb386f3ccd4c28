/*
 * Stored file's uuid, name and Base64 content; content is null when the object only identifies the
 * file.
 */
package com.lordenex.signer.model;

import lombok.Data;

@Data
public class FileResult {
	private String uuid;
	private String name;
	private String content;
}
