// Stand-in for ESYA's TSSettings, which no registry serves.
package tr.gov.tubitak.uekae.esya.api.infra.tsclient;

import tr.gov.tubitak.uekae.esya.api.crypto.alg.DigestAlg;

public class TSSettings {
	private final String address;
	private final String password;
	private final DigestAlg digestAlg;
	private final int userId;

	public TSSettings(String address, int userId, String password, DigestAlg digestAlg) {
		this.address = address;
		this.userId = userId;
		this.password = password;
		this.digestAlg = digestAlg;
	}
}
