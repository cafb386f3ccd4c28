/*
 * Signed documents of a ledger request, each with its id and Base64 content.
 */
package com.lordenex.signer.model;

import java.util.List;

import lombok.Data;

@Data
public class LedgerResponse {
	private List<SignedDocument> documents;
}
