// Stand-in for ESYA's DigestAlg, which no registry serves.
package tr.gov.tubitak.uekae.esya.api.crypto.alg;

public enum DigestAlg {
	SHA256
}
