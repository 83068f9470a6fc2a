/*
 * Creates and checks license keys made of a 12-character random base followed by an 8-character
 * checksum. The checksum is the first 8 characters of the base's MD5 hex digest, upper-cased, with
 * '0' written as '#' and 'O' as '&'. verify recomputes the checksum from the base, so any string
 * whose first 20 characters form a matching pair is accepted.
 */
package com.oe.common.util;

import java.security.SecureRandom;

import org.apache.commons.codec.digest.DigestUtils;

public class LicenseKeyUtil {

	private static final int BASE_KEY_LENGTH = 12;
	private static final int CHECKSUM_LENGTH = 8;
	public static final int MAX_LENGTH = BASE_KEY_LENGTH + CHECKSUM_LENGTH;
	public static final int MAX_SEGMENT = 4;
	
	public static final String ALLOWED = "abcdefghijklmnpqrstuvwxyzABCDEFGHIJKLMNPQRSTUVWXYZ123456789#&";

	/**
	 * Shorter keys are rejected; characters 0–11 are the base and 12–19 the checksum, and anything
	 * after is ignored.
	 */
	public static boolean verify (String key) {
		if (key == null || key.isEmpty() || key.length() < MAX_LENGTH) {
			return false;
		}
		String base = key.substring(0, BASE_KEY_LENGTH);
		String checksum = key.substring(BASE_KEY_LENGTH, MAX_LENGTH);
		String checksum2 = DigestUtils.md5Hex(base).substring(0, CHECKSUM_LENGTH).toUpperCase();
		checksum2 = checksum2.replace('0', '#').replace('O', '&');
		return checksum.equals(checksum2);
	}
	
	public static String generate() {
		SecureRandom random = new SecureRandom();
		
		short [] rShort = new short [ BASE_KEY_LENGTH ];
		int j ;
		for( int i = 0; i < BASE_KEY_LENGTH; i++ ) {
			// The int is cut to a short, which can be negative; only its remainder is used below.
			j = (short)(Math.abs( random.nextInt( )));
			j = Math.abs( j );
			rShort[i]  = (short)j;
		}

		String xlat = "ABCDEFGHIJKLMN&PQRSTUVWXYZ#123456789";
		char [ ] rChar = new char[BASE_KEY_LENGTH];
		byte [] rByte = new byte[BASE_KEY_LENGTH];
		int index;
		for( int i = 0; i < BASE_KEY_LENGTH; i++ ) {
			// the short may still be negative (-32768), keep the index in range
			index = Math.abs( rShort[ i ] % xlat.length( ) );
			rChar[i] = xlat.charAt( index );
			rByte[ i ] = (byte)rChar[ i ];
		}

		String md5hash = DigestUtils.md5Hex( rByte );
		String key = new String( rByte ) + md5hash.substring( 0, CHECKSUM_LENGTH ).toUpperCase( );
		// This is the same substitution verify applies to its recomputed checksum.
		key = key.replace('0', '#').replace('O', '&');
		return key;
	}
	
	
	
	
}
