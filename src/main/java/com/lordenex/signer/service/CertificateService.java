/*
 * Uses a PKCS#11 library to list smart-card certificates and to make CMS signatures with a card's
 * private key, optionally adding an RFC 3161 time-stamp token from a remote server. Each public
 * card call loads the library and walks every slot that has a token present. It opens one session
 * per slot and closes it again. Signing logs in with the PIN only on the session holding the
 * certificate with the requested serial. The public card methods are synchronized, so on one
 * service instance they run one at a time.
 */
package com.lordenex.signer.service;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import com.lordenex.core.exceptions.VadiRuntimeException;
import com.lordenex.signer.model.*;
import com.lordenex.signer.model.SignerInfo;

import java.io.*;
import java.math.BigInteger;
import java.security.*;
import java.util.*;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.*;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.*;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.*;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.*;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

import sun.security.pkcs11.wrapper.*;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.signature.SignatureException;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartCardException;

@Service("certificateService")
public class CertificateService {

	/**
	 * Path of the native PKCS#11 module, read from the signer.pkcs11-library property.
	 */
	@Value("${signer.pkcs11-library}")
	private String pkcs11Library;

	private final RestTemplate restTemplate = new RestTemplate();

	/**
	 * Lists every certificate object on every present token without logging in, so only objects
	 * readable without a PIN are found, and signingTime is left null. Slots whose session cannot
	 * be opened are skipped. An I/O or PKCS#11 failure aborts the whole listing with a
	 * VadiRuntimeException.
	 */
	public synchronized CardListResponse getCards() {
		CardListResponse response = new CardListResponse();
		response.setCertificates(new ArrayList<>());
		try {
			PKCS11 pkcs11 = pkcs11();
			for (long slot : pkcs11.C_GetSlotList(true)) {
				Long session = openSession(pkcs11, slot);
				if (session == null)
					continue;
				for (long handle : findObjects(pkcs11, session, CKO_CERTIFICATE, null))
					response.getCertificates().add(signerInfo(new X509CertificateHolder(attribute(pkcs11, session, handle, CKA_VALUE)), null));
				pkcs11.C_CloseSession(session);
			}
		} catch (IOException | PKCS11Exception e) {
			throw new VadiRuntimeException("Kart okunamadı: " + e.getMessage(), e);
		}
		return response;
	}

	/**
	 * Signs content as CMS SignedData with the card certificate whose serial equals the given hex
	 * string; for example, "1a" is parsed to 26. With encapsulate true the content is embedded in
	 * the result, and with false the signature is detached. The result is DER bytes, time-stamped
	 * when tsSettings is not null. PKCS#11 errors, such as a wrong PIN at login, and the case
	 * where no card holds the serial, both end in SmartCardException.
	 */
	public synchronized byte[] sign(byte[] content, boolean encapsulate, SelectedCertificate selectedCertificate, TsSettings tsSettings)
			throws IOException, NoSuchAlgorithmException, ESYAException, SignatureException, SmartCardException {
		// The serial is parsed before any card is touched, so a non-hex value fails with
		// NumberFormatException straight away.
		BigInteger serialNumber = new BigInteger(selectedCertificate.getSerialNumber(), 16);
		try {
			PKCS11 pkcs11 = pkcs11();
			for (long slot : pkcs11.C_GetSlotList(true)) {
				Long session = openSession(pkcs11, slot);
				if (session == null)
					continue;
				try {
					for (long handle : findObjects(pkcs11, session, CKO_CERTIFICATE, null)) {
						X509CertificateHolder certificate = new X509CertificateHolder(attribute(pkcs11, session, handle, CKA_VALUE));
						if (!certificate.getSerialNumber().equals(serialNumber))
							continue;
						// The login belongs to this session; the inner finally logs out even when
						// key lookup or signing throws.
						pkcs11.C_Login(session, CKU_USER, selectedCertificate.getPin().toCharArray());
						try {
							// The private key is found by sharing the certificate's CKA_ID, and
							// the first such key is used.
							long key = findObjects(pkcs11, session, CKO_PRIVATE_KEY, attribute(pkcs11, session, handle, CKA_ID))[0];
							CMSSignedData signed = createSignedData(pkcs11, session, key, certificate, content, encapsulate);
							// The return runs through both finally blocks, so logout and session
							// close happen after the encoding.
							return (tsSettings == null ? signed : addTimeStamp(signed, tsSettings)).getEncoded();
						} finally {
							pkcs11.C_Logout(session);
						}
					}
				} finally {
					pkcs11.C_CloseSession(session);
				}
			}
		} catch (PKCS11Exception e) {
			throw new SmartCardException("Kart ile imzalanamadı: " + e.getMessage(), e);
		}
		// Reached only when every present slot was searched and none held a certificate with the
		// serial.
		throw new SmartCardException("Seçilen sertifika kartta bulunamadı: " + selectedCertificate.getSerialNumber());
	}

	/**
	 * Builds a SignerInfo from a certificate. The serial is written as lower-case hex, so 26
	 * becomes "1a", the same form sign parses back.
	 */
	public static SignerInfo signerInfo(X509CertificateHolder certificate, Date signingTime) {
		SignerInfo signerInfo = new SignerInfo();
		signerInfo.setSubject(certificate.getSubject().toString());
		signerInfo.setIssuer(certificate.getIssuer().toString());
		signerInfo.setSerialNumber(certificate.getSerialNumber().toString(16));
		signerInfo.setSigningTime(signingTime);
		return signerInfo;
	}

	private PKCS11 pkcs11() throws IOException, PKCS11Exception {
		CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
		// CKF_OS_LOCKING_OK tells the module it may use operating-system locks for multi-threaded
		// access.
		initArgs.flags = CKF_OS_LOCKING_OK;
		return PKCS11.getInstance(pkcs11Library, "C_GetFunctionList", initArgs, false);
	}

	private Long openSession(PKCS11 pkcs11, long slot) {
		try {
			return pkcs11.C_OpenSession(slot, CKF_SERIAL_SESSION, null, null);
		} catch (PKCS11Exception e) {
			return null; // a token that cannot be opened, such as an uninitialised one
		}
	}

	/**
	 * Finds objects of one class in the session, also matching CKA_ID when id is given, and
	 * returns at most 100 handles. The Init/Find/Final sequence must be closed before the session
	 * can start another search, which the finally ensures even when C_FindObjects throws.
	 */
	private long[] findObjects(PKCS11 pkcs11, long session, long objectClass, byte[] id) throws PKCS11Exception {
		CK_ATTRIBUTE type = new CK_ATTRIBUTE(CKA_CLASS, objectClass);
		pkcs11.C_FindObjectsInit(session, id == null ? new CK_ATTRIBUTE[] {type} : new CK_ATTRIBUTE[] {type, new CK_ATTRIBUTE(CKA_ID, id)});
		try {
			return pkcs11.C_FindObjects(session, 100);
		} finally {
			pkcs11.C_FindObjectsFinal(session);
		}
	}

	/**
	 * The template starts with only the type, and the library fills in the value, which is
	 * returned as bytes.
	 */
	private byte[] attribute(PKCS11 pkcs11, long session, long handle, long type) throws PKCS11Exception {
		CK_ATTRIBUTE[] template = {new CK_ATTRIBUTE(type)};
		pkcs11.C_GetAttributeValue(session, handle, template);
		return template[0].getByteArray();
	}

	/**
	 * Builds CMS SignedData with BouncyCastle while the card makes the RSA signature. BouncyCastle
	 * writes the DER-encoded signed attributes into the signer's stream. getSignature hands those
	 * bytes to the card with CKM_SHA256_RSA_PKCS, which hashes them with SHA-256 on the card,
	 * matching the SHA256withRSA identifier reported.
	 */
	private CMSSignedData createSignedData(PKCS11 pkcs11, long session, long key, X509CertificateHolder certificate,
			byte[] content, boolean encapsulate) throws SignatureException {
		ContentSigner cardSigner = new ContentSigner() {
			// Collects the bytes BouncyCastle asks to be signed; a fresh signer is built for each
			// call.
			private final ByteArrayOutputStream data = new ByteArrayOutputStream();

			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
			}

			public OutputStream getOutputStream() {
				return data;
			}

			public byte[] getSignature() {
				try {
					pkcs11.C_SignInit(session, new CK_MECHANISM(CKM_SHA256_RSA_PKCS), key);
					return pkcs11.C_Sign(session, data.toByteArray());
				} catch (PKCS11Exception e) {
					// ContentSigner.getSignature cannot throw checked exceptions, so PKCS#11
					// errors travel as RuntimeOperatorException and are turned into
					// SignatureException below.
					throw new RuntimeOperatorException(e.getMessage(), e);
				}
			}
		};
		try {
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			// The default digest provider computes the content digest placed in the signed
			// attributes, and the certificate becomes the signer identifier.
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(cardSigner, certificate));
			generator.addCertificate(certificate);
			return generator.generate(new CMSProcessableByteArray(content), encapsulate);
		} catch (CMSException | OperatorCreationException | RuntimeOperatorException e) {
			throw new SignatureException("İmza oluşturulamadı: " + e.getMessage(), e);
		}
	}

	/**
	 * Time-stamps the first signer: it hashes that signer's signature value with algo, asks the
	 * server for a token over that digest, and stores the token as an unsigned attribute. The
	 * SignedData is then rebuilt with the updated signer. The algo name must be accepted both by
	 * MessageDigest and by BouncyCastle's digest finder, which receives it upper-cased.
	 */
	private CMSSignedData addTimeStamp(CMSSignedData signed, TsSettings tsSettings) throws NoSuchAlgorithmException, ESYAException {
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		byte[] digest = MessageDigest.getInstance(tsSettings.getAlgo()).digest(signer.getSignature());
		TimeStampRequest request = new TimeStampRequestGenerator().generate(
				new DefaultDigestAlgorithmIdentifierFinder().find(tsSettings.getAlgo().toUpperCase()).getAlgorithm(), digest);
		HttpHeaders headers = new HttpHeaders();
		headers.set(HttpHeaders.CONTENT_TYPE, "application/timestamp-query");
		headers.setBasicAuth(tsSettings.getUser(), tsSettings.getPassword());
		try {
			TimeStampResponse response = new TimeStampResponse(
					restTemplate.postForObject(tsSettings.getAddress(), new HttpEntity<>(request.getEncoded(), headers), byte[].class));
			// validate throws TSPException when the reply does not answer this request; a refusal
			// leaves the token null, which the next check reports.
			response.validate(request);
			if (response.getTimeStampToken() == null)
				throw new ESYAException("Zaman damgası alınamadı: " + response.getStatusString());
			Attribute timeStamp = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
					new DERSet(response.getTimeStampToken().toCMSSignedData().toASN1Structure()));
			// The new table replaces any unsigned attributes the signer had; a signature made by
			// createSignedData has none.
			signer = SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(timeStamp));
			return CMSSignedData.replaceSigners(signed, new SignerInformationStore(signer));
		} catch (IOException | TSPException e) {
			throw new ESYAException("Zaman damgası alınamadı: " + e.getMessage(), e);
		}
	}
}
