package ua.jalnedex.author.cryptolib;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Криптографически стойкий генератор случайных чисел в виде {@link Random}:
 * все значения берутся из {@link SecureRandom}; setSeed на выход не влияет.
 */
public class Prng4145A extends Random {

	private static final long serialVersionUID = 1L;

	private final SecureRandom source = new SecureRandom();

	public Prng4145A() {
	}

	@Override
	protected int next(int bits) {
		return source.nextInt() >>> (32 - bits);
	}

	@Override
	public void nextBytes(byte[] bytes) {
		source.nextBytes(bytes);
	}
}
