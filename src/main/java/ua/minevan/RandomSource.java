package ua.minevan;

import java.util.Random;

import ua.jalnedex.author.cryptolib.Prng4145A;

/**
 * The provider's shared random source for key generation and card challenges.
 */
final class RandomSource {
	private static final Random instance = new Prng4145A();

	static Random getInstance() {
		return instance;
	}
}
