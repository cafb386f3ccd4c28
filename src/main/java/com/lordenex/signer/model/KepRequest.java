/*
 * Mail to sign, with its certificate choice and optional time-stamp settings.
 */
package com.lordenex.signer.model;

import lombok.Data;

@Data
public class KepRequest {
	private KepResult document;
	private SelectedCertificate selectedCertificate;
	private TsSettings tsSettings;
}
