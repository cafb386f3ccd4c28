// Stand-in for ESYA's StringUtil, which no registry serves.
package tr.gov.tubitak.uekae.esya.api.common.util;

import org.bouncycastle.util.encoders.Hex;

public class StringUtil {
	public static String toString(byte[] bytes) {
		return Hex.toHexString(bytes).toUpperCase();
	}
}
