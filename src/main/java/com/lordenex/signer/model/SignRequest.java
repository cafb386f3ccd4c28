/*
 * Common signing request; bean validation requires a certificate choice and a non-empty document
 * list.
 */
package com.lordenex.signer.model;

import java.util.List;

import javax.validation.constraints.*;

import lombok.Data;

@Data
public class SignRequest {
	@NotNull
	private SelectedCertificate selectedCertificate;
	private TsSettings tsSettings;
	@NotEmpty
	private List<DocumentItem> documents;
}
