/*
 * Printer name and the Base64 document content to send to that printer.
 */
package com.lordenex.signer.model;

import lombok.Data;

@Data
public class PrintRequest {
	private String printerName;
	private String content;
}
