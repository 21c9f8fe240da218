package com.dalverio.crypto.adv;

/**
 * Digest codes for RSASign and RSAVerify; any other value means SHA-1.
 */
public class AdvConst {
	public static final int ALGO_HASH_SHA1 = 1;
	public static final int ALGO_HASH_MD5 = 2;
	public static final int ALGO_HASH_SM3 = 3;
	public static final int ALGO_HASH_SHA224 = 4;
	public static final int ALGO_HASH_SHA256 = 5;
	public static final int ALGO_HASH_SHA384 = 6;
	public static final int ALGO_HASH_SHA512 = 7;
}
