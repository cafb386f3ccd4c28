/*
 * Uuids of uploaded files to sign, with certificate choice and time-stamp settings.
 */
package com.lordenex.signer.model;

import java.util.List;

import lombok.Data;

@Data
public class FileSignRequest {
	private List<String> uuids;
	private SelectedCertificate selectedCertificate;
	private TsSettings tsSettings;
}
