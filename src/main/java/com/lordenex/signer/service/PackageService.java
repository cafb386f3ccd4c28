/*
 * Downloads a file from a URL and writes it under the configured package directory with the
 * requested name, then returns the written path.
 */
package com.lordenex.signer.service;

import com.lordenex.core.exceptions.VadiRuntimeException;
import com.lordenex.signer.model.*;

import java.io.IOException;
import java.nio.file.*;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service("packageService")
public class PackageService {

	@Value("${signer.package-dir}")
	private String packageDir;

	private final RestTemplate restTemplate = new RestTemplate();

	public PackageResponse download(PackageRequest packageRequest) {
		// With RestTemplate's default error handling, an error status, such as 404, throws here
		// before anything is written.
		byte[] content = restTemplate.getForObject(packageRequest.getUrl(), byte[].class);
		// The file name is resolved against packageDir; for example, target and p.zip give
		// target/p.zip.
		Path path = Path.of(packageDir, packageRequest.getFileName());
		try {
			// Creates any missing parent folders, so the first download works on a fresh
			// directory.
			Files.createDirectories(path.getParent());
			Files.write(path, content);
		} catch (IOException e) {
			throw new VadiRuntimeException("Paket kaydedilemedi: " + e.getMessage(), e);
		}
		PackageResponse response = new PackageResponse();
		response.setPath(path.toString());
		return response;
	}
}
