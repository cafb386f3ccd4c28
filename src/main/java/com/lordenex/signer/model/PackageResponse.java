/*
 * Local path where a downloaded package was written, as a string.
 */
package com.lordenex.signer.model;

import lombok.Data;

@Data
public class PackageResponse {
	private String path;
}
