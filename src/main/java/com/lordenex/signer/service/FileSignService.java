/*
 * Keeps uploaded files and their signatures in two in-memory maps keyed by a random UUID, so
 * nothing survives a restart. uploadFile stores the original bytes. signFiles reads them back,
 * signs each with the card as encapsulated CMS, and stores the result under the same UUID.
 * download and getSignerList read the signed entry, while delete and deleteAll clear both maps.
 * Contents are held Base64-encoded, and replies that only identify a file carry null content.
 */
package com.lordenex.signer.service;

import com.lordenex.core.exceptions.VadiRuntimeException;
import com.lordenex.signer.model.*;
import com.lordenex.signer.model.SignerInfo;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.cms.*;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.*;
import org.bouncycastle.tsp.*;
import org.springframework.beans.factory.annotation.*;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.signature.SignatureException;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartCardException;

@Service("fileSignService")
public class FileSignService {

	@Autowired
	@Qualifier("certificateService")
	private CertificateService certificateService;

	/**
	 * Original uploads by uuid, with Base64 content.
	 */
	private final Map<String, FileResult> files = new ConcurrentHashMap<>();
	/**
	 * Signed CMS bytes by uuid, in Base64; an entry exists only after signFiles succeeded for that
	 * uuid.
	 */
	private final Map<String, FileResult> signedFiles = new ConcurrentHashMap<>();

	public FileResult uploadFile(MultipartFile multipartFile) throws IOException {
		String uuid = UUID.randomUUID().toString();
		files.put(uuid, fileResult(uuid, multipartFile.getOriginalFilename(), multipartFile.getBytes()));
		// The returned copy has null content; the bytes stay only in the map.
		return fileResult(uuid, multipartFile.getOriginalFilename(), null);
	}

	public List<FileResult> signFiles(FileSignRequest request)
			throws IOException, NoSuchAlgorithmException, ESYAException, SignatureException, SmartCardException {
		List<FileResult> signed = new ArrayList<>();
		// Files are signed one at a time, so a failure leaves earlier ones signed and later ones
		// unsigned. An unknown uuid throws before its own signing starts.
		for (String uuid : request.getUuids()) {
			FileResult file = downloadWithoutSign(uuid);
			byte[] content = Base64.getDecoder().decode(file.getContent());
			// Signing the same uuid again replaces its earlier signature.
			signedFiles.put(uuid, fileResult(uuid, file.getName(), certificateService.sign(content, true, request.getSelectedCertificate(), request.getTsSettings())));
			signed.add(fileResult(uuid, file.getName(), null));
		}
		return signed;
	}

	public FileResult download(String uuid) {
		return find(signedFiles, uuid);
	}

	public FileResult downloadWithoutSign(String uuid) {
		return find(files, uuid);
	}

	/**
	 * Reads each signer of the stored signature and takes its certificate from the embedded
	 * certificate store. Its time comes from a signature time-stamp token when one is present, and
	 * otherwise from the signed signingTime attribute.
	 */
	public List<SignerInfo> getSignerList(String uuid) throws CMSException, IOException, TSPException {
		CMSSignedData signedData = new CMSSignedData(Base64.getDecoder().decode(download(uuid).getContent()));
		List<SignerInfo> signers = new ArrayList<>();
		for (SignerInformation signer : signedData.getSignerInfos()) {
			// The first certificate matching the signer's identifier is taken.
			X509CertificateHolder certificate = (X509CertificateHolder) signedData.getCertificates().getMatches(signer.getSID()).iterator().next();
			Attribute timeStamp = signer.getUnsignedAttributes() == null ? null : signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			signers.add(CertificateService.signerInfo(certificate, timeStamp != null
					? new TimeStampToken(ContentInfo.getInstance(timeStamp.getAttrValues().getObjectAt(0))).getTimeStampInfo().getGenTime()
					: Time.getInstance(signer.getSignedAttributes().get(CMSAttributes.signingTime).getAttrValues().getObjectAt(0)).getDate()));
		}
		return signers;
	}

	/**
	 * Removing a uuid that is absent changes neither map.
	 */
	public void delete(String uuid) {
		files.remove(uuid);
		signedFiles.remove(uuid);
	}

	public void deleteAll() {
		files.clear();
		signedFiles.clear();
	}

	/**
	 * Throws VadiRuntimeException for an unknown uuid, so callers never receive null.
	 */
	private static FileResult find(Map<String, FileResult> files, String uuid) {
		FileResult file = files.get(uuid);
		if (file == null)
			throw new VadiRuntimeException("Dosya bulunamadı: " + uuid);
		return file;
	}

	private static FileResult fileResult(String uuid, String name, byte[] content) {
		FileResult result = new FileResult();
		result.setUuid(uuid);
		result.setName(name);
		// Null content stays null instead of becoming an empty Base64 string.
		result.setContent(content == null ? null : Base64.getEncoder().encodeToString(content));
		return result;
	}
}
