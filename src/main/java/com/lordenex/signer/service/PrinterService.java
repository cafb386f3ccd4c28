/*
 * Lists the printers known to the Java print service lookup and sends a Base64 document to one
 * chosen by name. The print service detects the document format.
 */
package com.lordenex.signer.service;

import com.lordenex.core.exceptions.VadiRuntimeException;
import com.lordenex.signer.model.PrintRequest;

import java.io.ByteArrayInputStream;
import java.util.*;
import java.util.stream.Collectors;

import javax.print.*;

import org.springframework.stereotype.Service;

@Service("printerService")
public class PrinterService {

	public List<String> getPrinters() {
		return Arrays.stream(PrintServiceLookup.lookupPrintServices(null, null)).map(PrintService::getName).collect(Collectors.toList());
	}

	public void print(PrintRequest printRequest) {
		// The name must match exactly, case included, and the first matching printer is used.
		PrintService printer = Arrays.stream(PrintServiceLookup.lookupPrintServices(null, null))
				.filter(service -> service.getName().equals(printRequest.getPrinterName())).findFirst()
				.orElseThrow(() -> new VadiRuntimeException("Yazıcı bulunamadı: " + printRequest.getPrinterName()));
		// Decoding comes after the printer lookup, so an unknown printer is reported even when the
		// content is empty.
		byte[] document = Base64.getDecoder().decode(printRequest.getContent());
		try {
			// AUTOSENSE leaves format detection to the print service, which reads the stream's
			// bytes.
			printer.createPrintJob().print(new SimpleDoc(new ByteArrayInputStream(document), DocFlavor.INPUT_STREAM.AUTOSENSE, null), null);
		} catch (PrintException e) {
			throw new VadiRuntimeException("Yazdırılamadı: " + e.getMessage(), e);
		}
	}
}
