package cardstub;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.smartcardio.CommandAPDU;

import ua.jalnedex.author.cryptolib.EcPoint;
import ua.jalnedex.author.cryptolib.Ecc4145;
import ua.jalnedex.author.cryptolib.Gost28147;

/**
 * Stand-in for a smart card (a device that does not exist here): what {@link TokenCard} and
 * {@link AvtCard} have in common.
 * <ul>
 * <li>ATR, serial (80 F6), EF 0202 of {@link #CERT_AREA} bytes (zero at start).</li>
 * <li>PIN (ref 05, 3 tries), PUK (ref 06, 5 tries), 8 bytes padded as the card says, and the
 * admin key (its own ref, 3 tries): EXTERNAL AUTHENTICATE answers the last GET CHALLENGE with
 * {@link #adminAnswer(byte[], byte[])} under the card's admin key.</li>
 * <li>transmit answers 00 84, 00 82, 80 F6 and 80 E0 (clear selection: drops the PIN and admin
 * state) here; every other command goes to {@link #command}.</li>
 * </ul>
 */
abstract class BaseCard implements CardModel {

	/** Size of EF 0202. */
	static final int CERT_AREA = 0x2000;
	/** S-box for the admin cipher: the DSTU 4145 default DKE in the project's 64-byte format. */
	private static final byte[] ADMIN_SBOX = HexFormat.of().parseHex("8a09cd469e6b74b52f3113fc57e0a8d23f86d5986ebbfa042c50c3a742e9117d"
		+ "2f889e7957f200bdcc16d1e5ab34634a13283be566d4be8af2acc157799f0d40");

	final SecureRandom random = new SecureRandom();
	final byte[] certs = new byte[CERT_AREA];
	final Secret pin, puk, admin;
	// session state
	boolean pinOk, adminOk, certsSelected;
	private byte[] challenge;
	private final byte[] atr, serial, adminKey;
	private final int adminRef;

	/**
	 * atr as the card answers it; serial 8 bytes big-endian; pin and puk padded with pad; the admin
	 * key has the reference adminRef and the 32-byte key adminKey.
	 */
	BaseCard(byte[] atr, long serial, String pin, String puk, int pad, int adminRef, byte[] adminKey) {
		this.atr = atr;
		this.serial = ByteBuffer.allocate(8).putLong(serial).array();
		this.pin = new Secret(pin, pad, 0x33);
		this.puk = new Secret(puk, pad, 0x55);
		admin = new Secret("", pad, 0x33);
		this.adminRef = adminRef;
		this.adminKey = adminKey;
	}

	/** GOST 28147 ECB encryption of the challenge's first 8 bytes under key (fixed S-box). */
	static byte[] adminAnswer(byte[] key, byte[] challenge) {
		byte[] b = Arrays.copyOf(challenge, 8);
		new Gost28147(ADMIN_SBOX, key).M1Enc(b, 0, 8);
		return b;
	}

	@Override
	public byte[] atr() {
		return atr.clone();
	}

	@Override
	public byte[] transmit(byte[] command) {
		CommandAPDU c;
		try {
			c = new CommandAPDU(command);
		} catch (IllegalArgumentException e) {
			return sw(0x6700);
		}
		int p2 = c.getP2();
		byte[] data = c.getData();
		switch (c.getCLA() << 8 | c.getINS()) {
		case 0x0084:	// GET CHALLENGE
			challenge = new byte[8];
			random.nextBytes(challenge);
			return ok(challenge.clone());
		case 0x0082:	// EXTERNAL AUTHENTICATE with the admin key
			if (p2 != adminRef)
				return sw(0x6A88);
			if (data.length != 8)
				return sw(0x6700);
			if (challenge == null)
				return sw(0x6985);
			int r = admin.check(data, adminAnswer(adminKey, challenge));
			challenge = null;
			adminOk = r == 0x9000;
			return sw(r);
		case 0x80F6:	// serial
			return ok(serial.clone());
		case 0x80E0:	// clear selection / security state
			pinOk = adminOk = certsSelected = false;
			challenge = null;
			return sw(0x9000);
		default:
			return command(c, c.getP1(), p2, data);
		}
	}

	/** Answers the commands transmit leaves to the card kind (6D00 for unknown ones). */
	abstract byte[] command(CommandAPDU c, int p1, int p2, byte[] data);

	/** The secret with this reference (05 PIN, 06 PUK, the admin key's), or null. */
	Secret secret(int ref) {
		return ref == 5 ? pin : ref == 6 ? puk : ref == adminRef ? admin : null;
	}

	/** VERIFY of s with 8 bytes; a right PIN sets pinOk, a wrong one clears it. */
	byte[] verify(Secret s, byte[] data) {
		if (data.length != 8)
			return sw(0x6700);
		int r = s.check(data, s.value);
		if (s == pin)
			pinOk = r == 0x9000;
		return sw(r);
	}

	/** CHANGE REFERENCE DATA: data = old (checked against s) || new (set as t's value). */
	byte[] change(Secret s, Secret t, byte[] data) {
		if (data.length != 16)
			return sw(0x6700);
		int r = s.check(Arrays.copyOf(data, 8), s.value);
		if (r != 0x9000)
			return sw(r);
		t.value = Arrays.copyOfRange(data, 8, 16);
		t.reset();
		return sw(0x9000);
	}

	/** 80 F4 PIN reset (admin key authenticated, once): data = 05 tries PIN8, if wellFormed. */
	byte[] resetPin(boolean wellFormed, byte[] data) {
		if (!adminOk)
			return sw(0x6982);
		if (!wellFormed)
			return sw(0x6A80);
		adminOk = false;
		pin.value = Arrays.copyOfRange(data, 2, 10);
		pin.tries = data[1] & 0xFF;
		return sw(0x9000);
	}

	/** 80 F2 answer: tries t of ref, P1 80 -> 8 bytes (byte 7), P1 00 -> 1 byte. */
	static byte[] tries(int p1, int ref, int t) {
		return ok(p1 == 0x80 ? new byte[] {(byte) ref, 0, 0, 0, 0, 0, 0, (byte) t} : new byte[] {(byte) t});
	}

	/** UPDATE BINARY of EF 0202 (selected) at off (PIN needed). */
	byte[] updateCerts(int off, byte[] data) {
		if (!pinOk)
			return sw(0x6982);
		if (off + data.length > certs.length)
			return sw(0x6B00);
		System.arraycopy(data, 0, certs, off, data.length);
		return sw(0x9000);
	}

	/** Q = -dG = (x, x + y) of dG. */
	static EcPoint minusDG(Ecc4145 ecc, BigInteger d) {
		EcPoint q = ecc.ScalarMul(d, ecc.GetBasePoint());
		for (int i = 0; i < q.y.length; i++)
			q.y[i] ^= q.x[i];
		return q;
	}

	/** atr with its last byte (TCK) set to the XOR of bytes 1 .. length - 2. */
	static byte[] withTck(byte[] atr) {
		for (int i = 1; i < atr.length - 1; i++)
			atr[atr.length - 1] ^= atr[i];
		return atr;
	}

	static byte[] ok(byte[] data) {
		byte[] r = Arrays.copyOf(data, data.length + 2);
		r[data.length] = (byte) 0x90;
		return r;
	}

	static byte[] sw(int sw) {
		return new byte[] {(byte) (sw >> 8), (byte) sw};
	}

	/** PIN, PUK or admin key; tries: high nibble = max, low nibble = remaining. */
	static final class Secret {
		byte[] value;
		int tries;

		/** value padded with pad to 8 bytes. */
		Secret(String value, int pad, int tries) {
			byte[] v = value.getBytes(StandardCharsets.US_ASCII);
			this.value = Arrays.copyOf(v, 8);
			Arrays.fill(this.value, Math.min(v.length, 8), 8, (byte) pad);
			this.tries = tries;
		}

		/** 9000 (counter reset), 63Cx (x tries left) or 6983 (blocked). */
		int check(byte[] given, byte[] expected) {
			if ((tries & 15) == 0)
				return 0x6983;
			if (MessageDigest.isEqual(given, expected)) {
				reset();
				return 0x9000;
			}
			tries--;
			return (tries & 15) == 0 ? 0x6983 : 0x63C0 | tries & 15;
		}

		/** Remaining tries back to the max. */
		void reset() {
			tries = tries & 0xF0 | tries >> 4;
		}
	}
}
