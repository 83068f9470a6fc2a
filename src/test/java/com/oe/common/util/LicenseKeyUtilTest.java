/*
 * Checks that LicenseKeyUtil.verify refuses null and keys that fail its checksum.
 */
package com.oe.common.util;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LicenseKeyUtilTest {

	@Test
	public void refusesKeysWhoseChecksumDoesNotMatch() {
		assertFalse(LicenseKeyUtil.verify(null));
		assertFalse(LicenseKeyUtil.verify("ABCDEFGHJKLM1234"));
		assertFalse(LicenseKeyUtil.verify("ABCDEFGHJKLMABCDEFGH"));
	}
}
