/*
 * Source URL of a package and the file name to save it under.
 */
package com.lordenex.signer.model;

import lombok.Data;

@Data
public class PackageRequest {
	private String url;
	private String fileName;
}
