package com.dalverio.crypto.sm2sm3;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.MQVPrivateParameters;
import org.bouncycastle.crypto.params.MQVPublicParameters;
import org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;

/**
 * SM2密钥协商 (GB/T 32918.3): the shared point from own static and ephemeral keys and the peer's
 * public pair.
 */
public class SM2DHBasicAgreement {
	private MQVPrivateParameters privParams;

	/**
	 * Takes MQVPrivateParameters with the static and ephemeral private keys.
	 */
	public void init(CipherParameters key) {
		privParams = (MQVPrivateParameters) key;
	}

	/**
	 * t = (d + x̄(R_self) * r) mod n; the point is [h * t](P_peer + [x̄(R_peer)]R_peer), normalized.
	 */
	public ECPoint Sm2calculateAgreement(CipherParameters pubKey) {
		MQVPublicParameters pubParams = (MQVPublicParameters) pubKey;
		ECDomainParameters params = privParams.getStaticPrivateKey().getParameters();
		BigInteger n = params.getN();
		// w = ceil(ceil(log2 n) / 2) - 1, 127 on the SM2 curve
		int w = (n.bitLength() + 1) / 2 - 1;
		BigInteger t = privParams.getStaticPrivateKey().getD().add(
				xBar(privParams.getEphemeralPublicKey().getQ(), w).multiply(privParams.getEphemeralPrivateKey().getD())).mod(n);
		ECPoint peerEphemeral = pubParams.getEphemeralPublicKey().getQ();
		ECPoint sum = pubParams.getStaticPublicKey().getQ().add(peerEphemeral.multiply(xBar(peerEphemeral, w)));
		return sum.multiply(params.getH().multiply(t)).normalize();
	}

	/**
	 * x̄ = 2^w + (x mod 2^w)
	 */
	private BigInteger xBar(ECPoint point, int w) {
		BigInteger x = point.normalize().getAffineXCoord().toBigInteger();
		return x.mod(BigInteger.ONE.shiftLeft(w)).setBit(w);
	}
}
