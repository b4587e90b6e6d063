/*
 * Implements a 64-bit block cipher with a 256-bit key held as eight little-endian words and a
 * 64-byte packed substitution table, plus stream modes built on it. encryptBlock is the single
 * block routine, and its round count and the round at which key order reverses select encryption,
 * decryption or the 16-round MAC step. M1 works in place on whole 8-byte blocks, M2 XORs data with
 * encrypted counter values, M3 feeds ciphertext back, and MAC folds data into the sync vector. The
 * sync vector and byte position are shared by M2, M3 and the MAC methods, so a stream must begin
 * with SetSync or ClearSync and must not switch modes part way through.
 */
package ua.jalnedex.author.cryptolib;

public class Gost28147 {
    /**
     * Each 16-byte row holds two 4-bit substitution tables, one in the low nibbles and one in the
     * high nibbles; row r serves input nibbles 2r and 2r+1.
     */
    private byte[] sBox = new byte[64];
    private int[] key = new int[8];
    private byte[] syncVector = new byte[8];
    private byte[] gamma = new byte[8];
    /**
     * Byte index 0..7 within the current 8-byte block, shared by M2, M3 and MAC; 0 means the next
     * byte starts a new block.
     */
    private int position;
    /**
     * Set by SetSync and ClearSync so that M2 encrypts the sync vector once before it derives its
     * first counter value.
     */
    private boolean needsSyncInit;
    
    public Gost28147() {
        ClearSync();
    }

    public Gost28147(byte[] sBoxBytes, byte[] keyBytes) {
        this();
        if (sBoxBytes != null) SetSBox(sBoxBytes);
        if (keyBytes != null) SetKey(keyBytes);
    }

    public void finalize() {
        for (int i = 0; i < 8; i++) {
            key[i] = 0;
        }
        ClearSync();
    }

    /**
     * Encrypts one 8-byte block in place as two little-endian 32-bit halves. The key word for
     * round r is r mod 8, mirrored to 7 - (r mod 8) from round reverseFrom on: 24 gives keys 0..7
     * three times then 7..0 (encrypt), 8 gives 0..7 then 7..0 three times (decrypt), and 99 with
     * 16 rounds never mirrors.
     */
    private void encryptBlock(byte[] data, int offset, int reverseFrom, int rounds) {
        int n1 = (data[offset + 0] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) |
                ((data[offset + 2] & 0xFF) << 16) | ((data[offset + 3] & 0xFF) << 24);
        int n2 = (data[offset + 4] & 0xFF) | ((data[offset + 5] & 0xFF) << 8) |
                ((data[offset + 6] & 0xFF) << 16) | ((data[offset + 7] & 0xFF) << 24);

        for (int round = 0; round < rounds; round++) {
            int keyIndex = round & 7;
            if (round >= reverseFrom) keyIndex = 7 - keyIndex;
            int temp = n1;
            int sum = n1 + key[keyIndex];
            // Even nibbles of sum take the low nibble of their table entry and odd nibbles the
            // high nibble, already in bits 4-7; shifts of 8, 16 and 24 put each pair back in its
            // byte, and since the eight terms cover disjoint bits the additions act as OR.
            int s = (sBox[sum & 0xF] & 0x0F) +
                    (sBox[(sum >> 4) & 0xF] & 0xF0) +
                    ((sBox[((sum >> 8) & 0xF) + 16] & 0x0F) << 8) +
                    ((sBox[((sum >> 12) & 0xF) + 16] & 0xF0) << 8) +
                    ((sBox[((sum >> 16) & 0xF) + 32] & 0x0F) << 16) +
                    ((sBox[((sum >> 20) & 0xF) + 32] & 0xF0) << 16) +
                    ((sBox[((sum >> 24) & 0xF) + 48] & 0x0F) << 24) +
                    ((sBox[((sum >> 28) & 0xF) + 48] & 0xF0) << 24);
            // + binds tighter than ^, so this rotates s left by 11 and then XORs with n2; the two
            // shifted parts never overlap, so + here equals OR.
            n1 = (s << 11) + (s >>> (32 - 11)) ^ n2;
            n2 = temp;
        }
        // MAC mode (reverseFrom == 99) stores the halves in the opposite order
        if (reverseFrom == 99) {
            int temp = n1;
            n1 = n2;
            n2 = temp;
        }
        // Writing n2 first undoes the swap made by the last round; in MAC mode the swap above
        // cancels this, so bytes 0-3 receive the last computed half.
        data[offset + 0] = (byte) n2;
        data[offset + 1] = (byte)(n2 >>> 8);
        data[offset + 2] = (byte)(n2 >>> 16);
        data[offset + 3] = (byte)(n2 >>> 24);
        data[offset + 4] = (byte) n1;
        data[offset + 5] = (byte)(n1 >>> 8);
        data[offset + 6] = (byte)(n1 >>> 16);
        data[offset + 7] = (byte)(n1 >>> 24);
    }

    /**
     * Steps the counter: the low word gains 0x01010101 modulo 2^32, and the high word gains
     * 0x01010104 modulo 2^32 - 1 because a carry out of 32 bits is added back in. Example: high
     * word 0xFFFFFFFF gives 0x101010103, carry 1, result 0x01010104.
     */
    private void incrementSync() {
        int lo = (syncVector[0] & 0xFF) | ((syncVector[1] & 0xFF) << 8) |
                ((syncVector[2] & 0xFF) << 16) | ((syncVector[3] & 0xFF) << 24);
        int hi = (syncVector[4] & 0xFF) | ((syncVector[5] & 0xFF) << 8) |
                ((syncVector[6] & 0xFF) << 16) | ((syncVector[7] & 0xFF) << 24);
        int newLo = lo + 0x01010101;
        long l = (hi & 0xFFFFFFFFL) + 0x01010104;
        int carry = (int)(l >> 32);
        int newHi = (int)(l + carry);
        syncVector[0] = (byte) newLo;
        syncVector[1] = (byte)(newLo >>> 8);
        syncVector[2] = (byte)(newLo >>> 16);
        syncVector[3] = (byte)(newLo >>> 24);
        syncVector[4] = (byte) newHi;
        syncVector[5] = (byte)(newHi >>> 8);
        syncVector[6] = (byte)(newHi >>> 16);
        syncVector[7] = (byte)(newHi >>> 24);
    }

    /**
     * Parses hex as a little-endian number, with the last character filling the low nibble of byte
     * 0. Example: "0A1B" yields {0x1B, 0x0A}; an odd length leaves the top nibble of the last byte
     * zero, and a non-hex character makes Integer.parseInt throw NumberFormatException.
     */
    public static byte[] getVector(String s) {
        byte[] result = new byte[(s.length() + 1) >> 1];
        int pos = 0;
        for (int idx = s.length() - 1; idx >= 0; idx--) {
            result[pos >> 1] |= Integer.parseInt(s.substring(idx, idx + 1), 16) << (pos & 1) * 4;
            pos++;
        }
        return result;
    }

    /**
     * Needs at least 64 bytes, of which only the first 64 are used.
     */
    public void SetSBox(byte[] box) {
        System.arraycopy(box, 0, sBox, 0, 64);
    }

    /**
     * Reads 32 bytes as eight little-endian words; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public void SetKey(byte[] keyBytes) {
        for (int i = 0; i <= 7; i++) {
            key[i] = (keyBytes[i * 4 + 0] & 0xFF) | ((keyBytes[i * 4 + 1] & 0xFF) << 8) |
                    ((keyBytes[i * 4 + 2] & 0xFF) << 16) | ((keyBytes[i * 4 + 3] & 0xFF) << 24);
        }
    }

    /**
     * Starts a new stream from the first 8 bytes of vector.
     */
    public void SetSync(byte[] vector) {
        System.arraycopy(vector, 0, syncVector, 0, 8);
        position = 0;
        needsSyncInit = true;
    }

    /**
     * GetMAC8 and GetMAC4 call this, so the next MAC starts from an all-zero vector.
     */
    public void ClearSync() {
        for (int i = 0; i < 8; i++) {
            syncVector[i] = 0;
        }
        position = 0;
        needsSyncInit = true;
    }

    public void M1Enc(byte[] data, int offset, int length) {
        int pos = offset;
        // Rounds length down to a multiple of 8, so trailing bytes stay untouched: length 20
        // processes two blocks and leaves the last 4 bytes as they were.
        for (int remaining = length & 0xFFFFFFF8; remaining != 0; remaining -= 8) {
            encryptBlock(data, pos, 24, 32);
            pos += 8;
        }
    }

    public void M1Dec(byte[] data, int offset, int length) {
        int pos = offset;
        for (int remaining = length & 0xFFFFFFF8; remaining != 0; remaining -= 8) {
            encryptBlock(data, pos, 8, 32);
            pos += 8;
        }
    }

    /**
     * Counter mode: the vector is encrypted once per SetSync or ClearSync, then before each 8-byte
     * block the counter is stepped and a copy is encrypted into gamma. Because position persists,
     * one stream may be split across calls of any size.
     */
    public void M2Enc(byte[] data, int offset, int length) {
        if (needsSyncInit) {
            encryptBlock(syncVector, 0, 24, 32);
            needsSyncInit = false;
        }
        int pos = offset;
        for (; length > 0; length--) {
            if (position == 0) {
                incrementSync();
                System.arraycopy(syncVector, 0, gamma, 0, 8);
                encryptBlock(gamma, 0, 24, 32);
            }
            data[pos] = (byte)(data[pos] ^ gamma[position]);
            position = (position + 1) & 7;
            pos++;
        }
    }

    /**
     * XORing the same keystream a second time restores the data, so decryption is the same
     * operation.
     */
    public void M2Dec(byte[] data, int offset, int length) {
        M2Enc(data, offset, length);
    }

    /**
     * Cipher feedback: at each block start the vector is encrypted in place, and each ciphertext
     * byte replaces the vector byte it used, so the next block encrypts the ciphertext. Unlike M2
     * it does not look at needsSyncInit.
     */
    public void M3Enc(byte[] data, int offset, int length) {
        int pos = offset;
        for (; length > 0; length--) {
            if (position == 0) {
                encryptBlock(syncVector, 0, 24, 32);
            }
            data[pos] = (byte)(data[pos] ^ syncVector[position]);
            syncVector[position] = data[pos];
            position = (position + 1) & 7;
            pos++;
        }
    }

    public void M3Dec(byte[] data, int offset, int length) {
        int pos = offset;
        for (; length > 0; length--) {
            if (position == 0) {
                encryptBlock(syncVector, 0, 24, 32);
            }
            // The ciphertext byte must be saved before it is overwritten, because feedback uses
            // ciphertext, not plaintext.
            byte prev = data[pos];
            data[pos] = (byte)(data[pos] ^ syncVector[position]);
            syncVector[position] = prev;
            position = (position + 1) & 7;
            pos++;
        }
    }

    /**
     * XORs data into the vector and runs the 16-round step after every full 8 bytes; start with
     * ClearSync or SetSync to fix the initial value.
     */
    public void MAC(byte[] data, int offset, int length) {
        int pos = offset;
        for (; length > 0; length--) {
            syncVector[position] = (byte)(syncVector[position] ^ data[pos]);
            position = (position + 1) & 7;
            if (position == 0) {
                encryptBlock(syncVector, 0, 99, 16);
            }
            pos++;
        }
    }

    public void GetMAC8(byte[] data, int offset) {
        // A partial block is encrypted as it stands, which matches zero padding, since the vector
        // bytes not yet reached have had nothing XORed into them.
        if (position != 0) {
            encryptBlock(syncVector, 0, 99, 16);
        }
        System.arraycopy(syncVector, 0, data, offset, 8);
        ClearSync();
    }

    public void GetMAC4(byte[] data, int offset) {
        if (position != 0) {
            encryptBlock(syncVector, 0, 99, 16);
        }
        System.arraycopy(syncVector, 0, data, offset, 4);
        ClearSync();
    }

    /**
     * Computes the MAC from the current state, which also resets it, then ORs together the XOR of
     * every byte pair so all bytes are compared before deciding.
     */
    public boolean CheckMAC8(byte[] data, int offset) {
        byte[] computed = new byte[8];
        GetMAC8(computed);
        byte diff = 0;
        for (int i = 0; i < 8; i++) {
            diff |= computed[i] ^ data[offset + i];
        }
        return diff == 0;
    }

    public boolean CheckMAC4(byte[] data, int offset) {
        byte[] computed = new byte[4];
        GetMAC4(computed);
        return 0 == ((computed[0] ^ data[offset + 0]) | (computed[1] ^ data[offset + 1])
                | (computed[2] ^ data[offset + 2]) | (computed[3] ^ data[offset + 3]));
    }

    public void M1Enc(byte[] data, int length) {
        M1Enc(data, 0, length);
    }

    public void M1Dec(byte[] data, int length) {
        M1Dec(data, 0, length);
    }

    public void M2Enc(byte[] data, int length) {
        M2Enc(data, 0, length);
    }

    public void M2Dec(byte[] data, int length) {
        M2Dec(data, 0, length);
    }

    public void M3Enc(byte[] data, int length) {
        M3Enc(data, 0, length);
    }

    public void M3Dec(byte[] data, int length) {
        M3Dec(data, 0, length);
    }

    public void MAC(byte[] data, int length) {
        MAC(data, 0, length);
    }

    public void GetMAC8(byte[] data) {
        GetMAC8(data, 0);
    }

    public void GetMAC4(byte[] data) {
        GetMAC4(data, 0);
    }

    public boolean CheckMAC8(byte[] data) {
        return CheckMAC8(data, 0);
    }

    public boolean CheckMAC4(byte[] data) {
        return CheckMAC4(data, 0);
    }
}
