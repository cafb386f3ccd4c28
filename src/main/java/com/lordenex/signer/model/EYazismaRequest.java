/*
 * Sign request that adds a bearer token and user identifiers for downloading and uploading
 * documents.
 */
package com.lordenex.signer.model;

import lombok.*;

@Data
@EqualsAndHashCode(callSuper = true)
public class EYazismaRequest extends SignRequest {
	private String token;
	private String ihr1personelId;
	private String currentUser;
}
