package cardstub;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicLong;

import javax.smartcardio.CommandAPDU;

import ua.jalnedex.author.cryptolib.EcDHKD;
import ua.jalnedex.author.cryptolib.EcPoint;
import ua.jalnedex.author.cryptolib.Ecc4145;
import ua.jalnedex.author.cryptolib.Gost34311;

/**
 * Stand-in for a smart card (a device that does not exist here): the AVT card that
 * ua.minevan.CardKeyStore speaks to (protocol: shared/notes/card-avt.md §3). Only the commands
 * CardKeyStore/SmartCard send are answered; values are LE on the wire as the notes say.
 * <ul>
 * <li>Applet AID FA 41 56 54 53 47 34 31 34 35; serial (80 F6) 8 bytes, different per instance.</li>
 * <li>4 key slots (80 5A slot 4 answers 6A83): header (record 0) and records 1..5 written by the
 * host (80 4A P2 00, then five times P2 01), record 6 = the compressed Q = -dG of a key pair the
 * card makes on the slot's curve after the fifth record. An all-zero header empties the slot.</li>
 * <li>EF 0202: certificate area of 0x2000 bytes, zero at start (SELECT answers FCP, size in
 * bytes 4..5).</li>
 * <li>PIN (ref 05) = {@link #PIN}, 3 tries; PUK (ref 06) = {@link #PUK}, 5 tries; 8 bytes on the
 * wire, padded with FF. Key writes, 80 4C, 80 52, 80 56 and UPDATE BINARY need the PIN verified
 * (else 6982); reads never do. Wrong value: 63Cx (x tries left), none left: 6983.</li>
 * <li>Admin key (ref 07, 3 tries): 00 82 00 07 08 answer, where the answer for the last GET
 * CHALLENGE (00 84) is {@link #adminAnswer} (public for tests): GOST 28147 ECB encryption of the
 * challenge under a fixed 32-byte admin key. It allows one PIN reset (80 F4).</li>
 * <li>Secure channel: 80 7A 00 answers the card's own point and a DSTU 4145 signature made with
 * the card's own key. No issuer signed that key, so the host's check fails (error 30), as for any
 * card the issuer did not sign; 80 7C and 80 80 are not implemented. 80 7A 01 answers 9000.
 * Tests get past the channel by setting sessionOpen = true on the opened CardKeyStore.</li>
 * <li>80 E0 (clear selection) drops the PIN and admin state.</li>
 * </ul>
 */
public final class AvtCard extends BaseCard {

	public static final String PIN = "1111", PUK = "22222222";

	private static final int SLOTS = 4;
	/** Its last byte, the TCK, is F6. */
	private static final byte[] ATR = withTck(new byte[] {0x3B, (byte) 0x98, 0x11, (byte) 0x81, 0x31, (byte) 0xFE,
		0x43, 0x30, 0x41, 0x56, 0x54, 0, 0, 0, 1, 0});
	private static final HexFormat HEX = HexFormat.of();
	private static final byte[] AID = HEX.parseHex("FA415654534734313435"), MF = {0x3F, 0},
		FCP = {0x62, 0x04, (byte) 0x80, 0x02, (byte) (CERT_AREA >> 8), (byte) CERT_AREA};
	/** KDF info block without UKM (ECDHSTD/ECDHCFT). */
	private static final byte[] INFO31 = HEX.parseHex("000000013019300F060B2A862402010101010101050500A206040400000100");
	private static final byte[] ADMIN_KEY = "AvtCard stub admin key, 32 bytes".getBytes(StandardCharsets.US_ASCII);
	private static final AtomicLong SERIALS = new AtomicLong(0x4156540000000001L);	// "AVT" 00 00 00 00 01

	private final Slot[] slots = new Slot[SLOTS];
	/** The card's own key pair on the standard 191 curve (secure channel only). */
	private final Ecc4145 cardEcc = new Ecc4145(random);
	private final BigInteger cardD;
	private final EcPoint cardQ;

	public AvtCard() {
		super(ATR, SERIALS.getAndIncrement(), PIN, PUK, 0xFF, 7, ADMIN_KEY);	// PIN and PUK padded with FF
		for (int i = 0; i < SLOTS; i++)
			slots[i] = new Slot();
		if (!cardEcc.SetStdCurve(191, false))
			throw new IllegalStateException("Ecc4145 rejects the standard 191 curve");
		cardD = cardEcc.GeneratePrivateKey();
		cardQ = minusDG(cardEcc, cardD);
	}

	/** The answer EXTERNAL AUTHENTICATE (key 07) expects for this challenge (its first 8 bytes). */
	public static byte[] adminAnswer(byte[] challenge) {
		return adminAnswer(ADMIN_KEY, challenge);
	}

	@Override
	byte[] command(CommandAPDU c, int p1, int p2, byte[] data) {
		int ne = c.getNe();
		switch (c.getCLA() << 8 | c.getINS()) {
		case 0x00A4:
			return select(p1, data, ne);
		case 0x00B0:	// READ BINARY of EF 0202: exactly Le bytes
			if (!certsSelected)
				return sw(0x6986);
			int off = p1 << 8 | p2;
			return off + ne > certs.length ? sw(0x6B00) : ok(Arrays.copyOfRange(certs, off, off + ne));
		case 0x00D6:	// UPDATE BINARY of EF 0202
			if (!certsSelected)
				return sw(0x6986);
			return updateCerts(p1 << 8 | p2, data);
		case 0x0020:	// VERIFY PIN
			return p2 == 5 ? verify(pin, data) : sw(0x6A88);
		case 0x8024:
			return change(p1 << 8 | p2, data);
		case 0x80F4:	// PIN reset after EXTERNAL AUTHENTICATE: 05 tries PIN8
			return resetPin(p1 == 1 && p2 == 5 && data.length == 10 && data[0] == 5 && (data[1] & 15) != 0, data);
		case 0x80F2:	// tries byte
			Secret s = secret(p2);
			if (s == null)
				return sw(0x6A88);
			// a blocked admin key reads 0 ("not available")
			return tries(p1, p2, s == admin && (s.tries & 15) == 0 ? 0 : s.tries);
		case 0x807A:	// P1 00: first handshake step; P1 01: drop the session (there is none)
			return p1 == 0 ? channel(data) : sw(0x9000);
		case 0x805A:
			return readSlot(p1, p2, ne);
		case 0x804A:
		case 0x804C:
		case 0x8052:
		case 0x8056:
			if (!pinOk)
				return sw(0x6982);
			return p1 < SLOTS ? keyCommand(c.getINS(), slots[p1], p2, data) : sw(0x6A86);
		default:
			return sw(0x6D00);
		}
	}

	/** SELECT: the applet by AID, MF 3F00 or EF 0202 (FCP with the size in bytes 4..5). */
	private byte[] select(int p1, byte[] data, int ne) {
		if (p1 == 4 && Arrays.equals(data, AID) || p1 == 0 && Arrays.equals(data, MF)) {
			certsSelected = false;
			return sw(0x9000);
		}
		if (p1 == 0 && data.length == 2 && data[0] == 2 && data[1] == 2) {
			certsSelected = true;
			return ok(Arrays.copyOf(FCP, Math.min(ne, FCP.length)));
		}
		return sw(0x6A82);
	}

	/** 80 24 P1P2: 0005 change PIN, 0106 unblock PIN with PUK, 0006 change PUK (old 8, new 8). */
	private byte[] change(int p1p2, byte[] data) {
		Secret s = p1p2 == 0x0005 ? pin : p1p2 == 0x0106 || p1p2 == 0x0006 ? puk : null;
		if (s == null)
			return sw(0x6A86);
		return change(s, p1p2 == 0x0106 ? pin : s, data);
	}

	/** 80 5A slot rec: header (rec 0, at most Le bytes) or record 1..6 (64 bytes). */
	private byte[] readSlot(int slot, int rec, int ne) {
		if (slot >= SLOTS)
			return sw(0x6A83);
		Slot s = slots[slot];
		if (s.empty())
			return sw(0x6A88);
		if (rec > 6)
			return sw(0x6A86);
		return ok(rec == 0 ? Arrays.copyOf(s.rec[0], Math.min(64, ne)) : s.rec[rec].clone());
	}

	/** 80 4A write, 80 4C name, 80 52 sign, 80 56 key agreement on one slot (PIN verified). */
	private byte[] keyCommand(int ins, Slot s, int p2, byte[] data) {
		if (ins == 0x4A)
			return s.write(p2, data);
		if (ins == 0x4C) {
			if (s.empty())
				return sw(0x6A88);
			if (data.length != 48)
				return sw(0x6700);
			System.arraycopy(data, 0, s.rec[0], 0, 48);
			return sw(0x9000);
		}
		if (s.d == null)
			return sw(0x980D);
		if (ins == 0x52) {	// the hash as the host made it; the DSTU 4145 signature, SignSize bytes
			if (data.length != 32)
				return sw(0x6700);
			return ok(s.ecc.Sign(s.d, data));
		}
		return agree(s, p2, data);
	}

	/**
	 * 80 56 slot mode X_LE Y_LE [UKM]: S = d*Qpeer; mode 0 GOST 34.311 (S-box = record 5) over
	 * x(S) || INFO31, mode 1 over x(S) || INFO99(UKM), mode 2 EcDHKD.DeriveKeyReceive's k1 (AVTORDH).
	 */
	private byte[] agree(Slot s, int mode, byte[] data) {
		int bs = s.ecc.BaseSize;
		if (mode > 2)
			return sw(0x6A86);
		if (data.length < 2 * bs + (mode == 1 ? 64 : 0))
			return sw(0x6700);
		EcPoint peer = new EcPoint(rev(Arrays.copyOf(data, bs)), rev(Arrays.copyOfRange(data, bs, 2 * bs)));
		byte[] sbox = s.rec[5];
		if (mode == 2) {
			Object[] k = new EcDHKD(s.ecc, sbox).DeriveKeyReceive(peer, s.d);
			return k == null ? sw(0x980E) : ok((byte[]) k[1]);
		}
		if (!s.ecc.VerifyPublicKeyPartial(peer))
			return sw(0x980E);
		byte[] info = INFO31;
		if (mode == 1) {	// 30 5D ... A0 42 04 40 UKM(64) A2 06 04 04 00 00 01 00
			info = new byte[99];
			System.arraycopy(INFO31, 0, info, 0, 23);
			info[5] = 0x5D;
			System.arraycopy(HEX.parseHex("A0420440"), 0, info, 23, 4);
			System.arraycopy(data, 2 * bs, info, 27, 64);
			System.arraycopy(INFO31, 23, info, 91, 8);
		}
		Gost34311 h = new Gost34311(sbox, null);
		h.Hash(s.ecc.toByteArray(s.ecc.ScalarMul(s.d, peer).x), bs);
		h.Hash(info, info.length);
		return ok(h.HashEnd());
	}

	/**
	 * 80 7A 00 00 08 ch: the card's point Qc (compressed, LE, 24 bytes) and a DSTU 4145 signature
	 * over GOST 34.311 (S-box = 64 zero bytes = Consts.defaultKeyBytesA) of Qc || ch, signed with
	 * the card's own key dc: the stand-in has no issuer signature, so the host rejects it.
	 */
	private byte[] channel(byte[] ch) {
		if (ch.length != 8)
			return sw(0x6700);
		byte[] r = Arrays.copyOf(rev(cardEcc.toByteArray(cardEcc.ShrinkPoint(cardQ))), 72);
		Gost34311 h = new Gost34311(new byte[64], null);
		h.Hash(r, 24);
		h.Hash(ch, 8);
		System.arraycopy(cardEcc.Sign(cardD, h.HashEnd()), 0, r, 24, 48);
		return ok(r);
	}

	/** A reversed copy. */
	private static byte[] rev(byte[] a) {
		byte[] r = new byte[a.length];
		for (int i = 0; i < a.length; i++)
			r[i] = a[a.length - 1 - i];
		return r;
	}

	/** Key slot: rec[0] header, rec[1..5] from the host, rec[6] the card's compressed Q. */
	private final class Slot {
		byte[][] rec = new byte[7][64];
		/** Next record 80 4A P2 01 writes (1..5; 6 = all written). */
		int next = 6;
		Ecc4145 ecc;
		BigInteger d;

		boolean empty() {
			for (byte b : rec[0])
				if (b != 0)
					return false;
			return true;
		}

		/** P2 00: new header (all zero: empty slot), P2 01: records 1..5 in turn, then a key pair. */
		byte[] write(int p2, byte[] data) {
			if (data.length != 64)
				return sw(0x6700);
			if (p2 == 0) {
				rec = new byte[7][64];
				rec[0] = data.clone();
				next = 1;
				ecc = null;
				d = null;
				return sw(0x9000);
			}
			if (p2 != 1)
				return sw(0x6A86);
			if (empty() || next > 5)
				return sw(0x6985);
			rec[next++] = data.clone();
			return next > 5 ? generate() : sw(0x9000);
		}

		/** Builds the curve from the header and records 1..4 (as the host does), then d and Q = -dG. */
		private byte[] generate() {
			byte[] h = rec[0];
			int m = (h[56] & 0xFF) << 8 | h[57] & 0xFF;
			int mask = ByteBuffer.wrap(h, 58, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			int[] k = new int[3];
			for (int b = 31, i = 0; b > 0 && i < 3; b--)
				if ((mask >>> b & 1) != 0)
					k[i++] = b;
			Ecc4145 e = new Ecc4145(random);
			if (!e.SetBaseField(m, k[0], k[1], k[2])
					|| !e.SetCurve(h[63] & 1, e.fromByteArrayEl(rev(rec[1])), new BigInteger(1, rev(rec[2])))
					|| !e.SetBasePoint(new EcPoint(rev(rec[3]), rev(rec[4]))))
				return sw(0x6A80);
			ecc = e;
			d = e.GeneratePrivateKey();
			byte[] q = rev(e.toByteArray(e.ShrinkPoint(minusDG(e, d))));
			rec[6] = Arrays.copyOf(q, 64);
			return sw(0x9000);
		}
	}
}
