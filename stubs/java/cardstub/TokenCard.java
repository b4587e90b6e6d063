package cardstub;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import javax.smartcardio.CommandAPDU;

import ua.jalnedex.author.cryptolib.EcDHKD;
import ua.jalnedex.author.cryptolib.EcPoint;
import ua.jalnedex.author.cryptolib.Ecc4145;

/**
 * Stand-in for card-reader hardware (not a real card or PC/SC): the token card that
 * ua.minevan.TokenKeyStore speaks to (protocol: shared/notes/card-token.md).
 * <ul>
 * <li>DF 42 with EF SFI 5 (curve block of the standard 191 curve, Uz = the provider's default
 * S-box at 0x8A), EF SFI 9 (key records 1 and 2 = Qx||Qy, both slots always hold a card-made key
 * pair) and EF 0202 (certificate area of {@link #CERT_AREA} bytes, zero at start).</li>
 * <li>PIN (ref 05) = {@link #PIN}, 3 tries; PUK (ref 06) = {@link #PUK}, 5 tries; on the wire
 * both are 8 bytes, right-padded with 00. Writes, key operations, signing and key agreement need
 * the PIN verified (else 6982); reads never do.</li>
 * <li>Admin key (ref 17, 3 tries): EXTERNAL AUTHENTICATE 00 82 00 17 08 answer, where the
 * answer for the last GET CHALLENGE is {@link #adminAnswer}: GOST 28147 ECB encryption of the
 * 8-byte challenge under a fixed 32-byte admin key (fixed S-box). It allows one PIN reset
 * (80 F4).</li>
 * <li>80 E0 (clear selection) drops the PIN and admin state.</li>
 * </ul>
 */
public final class TokenCard extends BaseCard {

	public static final String PIN = "1111", PUK = "22222222";
	/** Size of EF 0202 (FCI bytes 4..5). */
	public static final int CERT_AREA = BaseCard.CERT_AREA;

	private static final byte[] ATR = withTck(new byte[] {0x3B, (byte) 0xB7, (byte) 0x95, 0x00, (byte) 0x81, 0x31,
		(byte) 0xFE, 0x43, 0x20, 0x28, 0x43, 0x33, 0x31, 0x38, 0x02, 0});
	/** Base point of the standard 191 curve. */
	private static final String GX = "714114B762F2FF4A7912A6D2AC58B9B5C2FCFE76DAEB7129",
		GY = "29C41E568B77C617EFE5902F11DB96FA9613CD8D03DB08DA";
	private static final byte[] ADMIN_KEY = "TokenCard stub admin key 32 byte".getBytes(StandardCharsets.US_ASCII);
	private static final AtomicLong SERIALS = new AtomicLong(0x5354554200000001L);	// "STUB" 00 00 00 01

	private final Ecc4145 ecc = new Ecc4145(random);
	private final EcDHKD dh;
	private final byte[] uz = defaultSBox(), ef5 = new byte[0x8A + 64];
	/** Key slots 1 and 2: private key and record (Qx||Qy, MSB first). */
	private final BigInteger[] d = new BigInteger[3];
	private final byte[][] record = new byte[3][];
	/** Slot 1 was cleared (80 4C): the next activation (80 4A 01 01) moves slot 2 into it. */
	private boolean slot1Cleared;

	/** A card with the next serial number (53 54 55 42 00 00 00 01, then ...02, ...). */
	public TokenCard() {
		this(SERIALS.getAndIncrement());
	}

	/** A card with this serial number (8 bytes, big-endian, as 80 F6 answers). */
	public TokenCard(long serial) {
		super(ATR, serial, PIN, PUK, 0, 0x17, ADMIN_KEY);	// PIN and PUK padded with 00
		if (!ecc.SetStdCurve(191, false) || !ecc.SetBasePoint(new EcPoint(GX, GY)))
			throw new IllegalStateException("Ecc4145 rejects the standard 191 curve");
		dh = new EcDHKD(ecc, uz);
		// EF SFI 5: m, A, descriptor (bytes 7, 8 = 02 01), V = sqrt(B), n LSB first, Gx, Gy, Uz
		Object[] c = ecc.GetCurve();
		ef5[0] = (byte) 0xBF;
		ef5[1] = ((Integer) c[0]).byteValue();
		ef5[7] = 2;
		ef5[8] = 1;
		System.arraycopy(sqrt((int[]) c[1]), 0, ef5, 10, 24);
		byte[] n = ecc.toByteArray((BigInteger) c[2]);
		for (int i = 0; i < 24; i++)
			ef5[34 + i] = n[23 - i];
		System.arraycopy(ecc.toByteArray(ecc.GetBasePoint().x), 0, ef5, 58, 24);
		System.arraycopy(ecc.toByteArray(ecc.GetBasePoint().y), 0, ef5, 82, 24);
		System.arraycopy(uz, 0, ef5, 0x8A, 64);
		generate(1);
		generate(2);
	}

	/** The answer EXTERNAL AUTHENTICATE (key 17) expects for this challenge (its first 8 bytes). */
	public static byte[] adminAnswer(byte[] challenge) {
		return adminAnswer(ADMIN_KEY, challenge);
	}

	@Override
	byte[] command(CommandAPDU c, int p1, int p2, byte[] data) {
		switch (c.getCLA() << 8 | c.getINS()) {
		case 0x00A4:
			return select(p1, data);
		case 0x00B0:
			return readBinary(p1, p2, c.getNe());
		case 0x00D6:
			return updateBinary(p1, p2, data);
		case 0x00B2:	// READ RECORD n, SFI 9
			if (p2 != 0x4C)
				return sw(0x6A86);
			return p1 == 1 || p1 == 2 ? ok(record[p1].clone()) : sw(0x6A83);
		case 0x0020:	// VERIFY 00 20 00 ref 08 value (05 PIN, 06 PUK)
			return p2 == 5 || p2 == 6 ? verify(secret(p2), data) : sw(0x6A88);
		case 0x8024:	// CHANGE REFERENCE DATA
			return change(p1, p2, data);
		case 0x80F4:	// PIN reset by the administrator: 05 <tries> <PIN 8>
			return resetPin(p2 == 5 && data.length == 10 && data[0] == 5, data);
		case 0x80F2:	// tries byte
			Secret s = secret(p2);
			return s == null ? sw(0x6A88) : tries(p1, p2, s.tries);
		case 0x804A:
		case 0x804C:
		case 0x8052:
		case 0x8050:
		case 0x8056:
			return pinOk ? keyCommand(c.getINS(), p1, p2, data) : sw(0x6982);
		default:
			return sw(0x6D00);
		}
	}

	/** SELECT: DF 42 by path (P1 08) or FID; EF 0202 by FID answers the FCI (size in bytes 4..5). */
	private byte[] select(int p1, byte[] data) {
		int fid = data.length == 2 ? (data[0] & 0xFF) << 8 | data[1] & 0xFF : -1;
		if (fid == 0xDF42 || p1 == 0 && fid == 0x3F00) {
			certsSelected = false;
			return sw(0x9000);
		}
		if (p1 == 0 && fid == 0x0202) {
			certsSelected = true;
			return ok(new byte[] {0, 0, 2, 2, (byte) (CERT_AREA >> 8), (byte) CERT_AREA});
		}
		return sw(0x6A82);
	}

	/** READ BINARY: SFI 5 (P1 = 85, offset P2) or the current EF (0202); exactly Le bytes. */
	private byte[] readBinary(int p1, int p2, int ne) {
		byte[] f;
		int off;
		if ((p1 & 0x80) != 0) {
			if ((p1 & 0x1F) != 5)
				return sw(0x6A82);
			f = ef5;
			off = p2;
		} else {
			if (!certsSelected)
				return sw(0x6986);
			f = certs;
			off = p1 << 8 | p2;
		}
		if (off >= f.length)
			return sw(0x6B00);
		int n = ne == 0 || ne == 256 ? Math.min(256, f.length - off) : ne;
		if (off + n > f.length)
			return sw(0x6B00);
		return ok(Arrays.copyOfRange(f, off, off + n));
	}

	/** UPDATE BINARY of EF 0202 (PIN needed). */
	private byte[] updateBinary(int p1, int p2, byte[] data) {
		if ((p1 & 0x80) != 0 || !certsSelected)
			return sw(0x6986);
		return updateCerts(p1 << 8 | p2, data);
	}

	/**
	 * 80 24 P1 ref 10 old new: checks old against ref (05 PIN, 06 PUK), then sets new as ref's
	 * value, or with P1 01 as the PIN (unblocking it).
	 */
	private byte[] change(int p1, int ref, byte[] data) {
		Secret s = ref == 5 || ref == 6 ? secret(ref) : null;
		if (s == null || p1 > 1)
			return sw(0x6A86);
		return change(s, p1 == 1 ? pin : s, data);
	}

	/**
	 * Key slot commands (PIN verified): 80 4A n 00 new key pair in slot n; 80 4A 01 01 activate
	 * slot 1 (after 80 4C: slot 2 moves into slot 1 and slot 2 gets a new pair); 80 4C clear slot 1;
	 * 80 52 00 00 / 80 50 02 00 sign the 32-byte hash with slot 1 / slot P1; 80 56 n 00 agreement.
	 */
	private byte[] keyCommand(int ins, int p1, int p2, byte[] data) {
		if (ins == 0x4C) {
			slot1Cleared = true;
			return sw(0x9000);
		}
		int slot = ins == 0x52 ? 1 : p1;
		if (slot != 1 && slot != 2)
			return sw(0x6A86);
		if (ins == 0x4A) {
			if (p2 != 0 && slot != 1)
				return sw(0x6A86);
			if (p2 == 0)
				generate(slot);
			else if (slot1Cleared) {
				d[1] = d[2];
				record[1] = record[2];
				generate(2);
			}
			if (slot == 1)
				slot1Cleared = false;
			return sw(0x9000);
		}
		if (slot == 1 && slot1Cleared)
			return sw(0x980D);
		if (ins != 0x56) {	// sign
			if (data.length != 32)
				return sw(0x6700);
			return ok(ecc.Sign(d[slot], data));
		}
		if (data.length != 48)
			return sw(0x6700);
		// S = d*Qpeer; answer k0 || k1 as EcDHKD.DeriveKeyReceive makes them (sbox = Uz)
		EcPoint peer = new EcPoint(Arrays.copyOf(data, 24), Arrays.copyOfRange(data, 24, 48));
		Object[] k = dh.DeriveKeyReceive(peer, d[slot]);
		if (k == null)
			return sw(0x980E);
		byte[] res = Arrays.copyOf((byte[]) k[0], 64);
		System.arraycopy((byte[]) k[1], 0, res, 32, 32);
		return ok(res);
	}

	/** New key pair in slot: d random, record = Q = -d*G = (x, x + y). */
	private void generate(int slot) {
		d[slot] = ecc.GeneratePrivateKey();
		EcPoint q = minusDG(ecc, d[slot]);
		byte[] rec = Arrays.copyOf(ecc.toByteArray(q.x), 48);
		System.arraycopy(ecc.toByteArray(q.y), 0, rec, 24, 24);
		record[slot] = rec;
	}

	/** Square root in GF(2^191) (x^191 + x^9 + 1): b^(2^190), 24 bytes MSB first. */
	private byte[] sqrt(int[] b) {
		BigInteger v = new BigInteger(1, ecc.toByteArray(b));
		for (int k = 0; k < 190; k++) {
			BigInteger s = BigInteger.ZERO;
			for (int i = v.bitLength() - 1; i >= 0; i--)
				if (v.testBit(i))
					s = s.setBit(2 * i);
			for (int i = s.bitLength() - 1; i >= 191; i--)
				if (s.testBit(i))
					s = s.flipBit(i).flipBit(i - 191).flipBit(i - 182);
			v = s;
		}
		return ecc.toByteArray(v);
	}

	/** ua.minevan.Consts.defaultKeyBytesA (package-private); 64 zero bytes, its value now, if absent. */
	private static byte[] defaultSBox() {
		try {
			Field f = Class.forName("ua.minevan.Consts").getDeclaredField("defaultKeyBytesA");
			f.setAccessible(true);
			return ((byte[]) f.get(null)).clone();
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			return new byte[64];
		}
	}
}
