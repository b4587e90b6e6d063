/*
 * Computes a 256-bit hash over data supplied in chunks of any size, buffering it into 32-byte
 * blocks. Hash fills dataBlock, and for each full block it adds the block to a running 256-bit
 * checksum and passes it to compress. compress encrypts the four 8-byte parts of hashState with
 * keys derived from the state and the block, then mixes the result with the block and the old
 * state through transforms on 16-bit words. HashEnd zero-pads the last block, compresses a block
 * holding the bit length and then the checksum, and returns the state. roundKeys, n1, n2 and
 * stateWords are scratch that compress overwrites on every call.
 */
package ua.jalnedex.author.cryptolib;

public class Gost34311 {
    /**
     * Entry 16k+v holds the substitute of value v for nibble k, already shifted into that nibble's
     * bit position, so a round can sum eight lookups.
     */
    private int[] table = new int[128];
    private byte[] initVector = new byte[32];
    private byte[] hashState = new byte[32];
    private byte[] checksum = new byte[32];
    private byte[] dataBlock = new byte[32];
    /**
     * Total bytes passed to Hash since the last Clear; HashEnd turns it into a bit count.
     */
    private long byteCount;
    /**
     * Number of bytes buffered in dataBlock, 0..31.
     */
    private int bufferPos;
    private int[] roundKeys = new int[8];
    private int n1;
    private int n2;
    /**
     * Sixteen 16-bit words that keyRound fills with the encrypted state and that the final
     * transforms mix.
     */
    private short[] stateWords = new short[16];

    public Gost34311(byte[] sBoxBytes, byte[] initBytes) {
        // A null table selects the built-in table, parsed from this hex string by getVector.
        if (sBoxBytes == null)
            sBoxBytes = getVector(
                    "CC82B866E73E2A9049A57F5301D4FB1DE2FBC3905E896A34D81D2F7501A7BC463B5920B6C76C4FEEF294830A1DA1D87593557F071C813B26AEF0D86DC249BAE4");

        for (int i = 0; i < 64; i++) {
            // Example: i = 17 is row 1, value 1, so table[33] gets the low nibble in bits 8-11 and
            // table[49] gets the high nibble in bits 12-15.
            table[(i & 0xF) + (i >> 4) * 32] = (sBoxBytes[i] & 0x0F) << ((i >> 4) * 8);
            table[(i & 0xF) + (i >> 4) * 32 + 16] = (sBoxBytes[i] & 0xF0) << ((i >> 4) * 8);
        }

        // A null start vector gives a zero initial state; otherwise the first 32 bytes are used.
        if (initBytes == null) {
            clearBuffer(initVector);
        } else {
            System.arraycopy(initBytes, 0, initVector, 0, 32);
        }

        Clear();
    }

    public Gost34311() {
        this(null, null);
    }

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
     * Resets to the start vector so the object can hash a new message.
     */
    public void Clear() {
        System.arraycopy(initVector, 0, hashState, 0, 32);
        clearBuffer(checksum);
        byteCount = 0;
        bufferPos = 0;
    }

    /**
     * Copies only the persistent state, since compress rebuilds the scratch fields on each call;
     * the default table made by the constructor is overwritten with this object's table.
     */
    public Object clone() {
        Gost34311 copy = new Gost34311(null, initVector);
        System.arraycopy(table, 0, copy.table, 0, 128);
        System.arraycopy(hashState, 0, copy.hashState, 0, 32);
        System.arraycopy(checksum, 0, copy.checksum, 0, 32);
        System.arraycopy(dataBlock, 0, copy.dataBlock, 0, 32);
        copy.byteCount = byteCount;
        copy.bufferPos = bufferPos;
        return copy;
    }

    /**
     * Returns the byte count boxed as a Long, followed by copies of the state, the checksum and
     * the buffer.
     */
    public Object[] getState() throws CloneNotSupportedException {
        return new Object[] {byteCount,
                hashState.clone(), checksum.clone(), dataBlock.clone()};
    }

    private void clearBuffer(byte[] buf) {
        for (int i = 0; i < 32; i++) {
            buf[i] = 0;
        }
    }

    /**
     * Reads data as 16 little-endian 16-bit words and XORs them into stateWords.
     */
    private void xorIntoState(byte[] data) {
        for (int i = 0; i < 16; i++) {
            stateWords[i] = (short)(stateWords[i] ^ ((data[2 * i] & 0xFF) | ((data[2 * i + 1] & 0xFF) << 8)));
        }
    }

    /**
     * Adds dataBlock to checksum as 256-bit little-endian numbers, with the carry kept in bits 8
     * and up of carry; any carry out of byte 31 is dropped. Example: 0xFF + 0x02 stores 0x01 and
     * carries 1 into byte 1.
     */
    private void addSumToChecksum() {
        int carry = 0;
        for (int k = 0; k < 32; k++) {
            carry = (checksum[k] & 0xFF) + (dataBlock[k] & 0xFF) + (carry >> 8);
            checksum[k] = (byte) carry;
        }
    }

    private int readLeInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) |
                ((data[offset + 2] & 0xFF) << 16) | ((data[offset + 3] & 0xFF) << 24);
    }

    /**
     * Treats the block as four 8-byte words y1..y4 and turns it into y2, y3, y4, y1 XOR y2; after
     * the copy, bytes 0-7 already hold the old y2.
     */
    private void permuteBlock(byte[] block) {
        byte saved0 = block[0];
        byte saved1 = block[1];
        byte saved2 = block[2];
        byte saved3 = block[3];
        byte saved4 = block[4];
        byte saved5 = block[5];
        byte saved6 = block[6];
        byte saved7 = block[7];
        System.arraycopy(block, 8, block, 0, 24);
        block[24] = (byte)(saved0 ^ block[0]);
        block[25] = (byte)(saved1 ^ block[1]);
        block[26] = (byte)(saved2 ^ block[2]);
        block[27] = (byte)(saved3 ^ block[3]);
        block[28] = (byte)(saved4 ^ block[4]);
        block[29] = (byte)(saved5 ^ block[5]);
        block[30] = (byte)(saved6 ^ block[6]);
        block[31] = (byte)(saved7 ^ block[7]);
    }

    /**
     * One linear shift step over the 16-bit words: all words move down by one, and the new last
     * word is the XOR of words 0, 1, 2, 3, 12 and 15.
     */
    private void shiftState() {
        int i = stateWords[0] ^ stateWords[1] ^ stateWords[2] ^ stateWords[3] ^
                stateWords[12] ^ stateWords[15];
        System.arraycopy(stateWords, 1, stateWords, 0, 15);
        stateWords[15] = (short) i;
    }

    /**
     * prev keeps the inputs because the outputs overwrite them in place. Several outputs reuse
     * ones computed just before (word 5 feeds 7, 7 feeds 6, 6 feeds 4 and 8), so the statements
     * must stay in this order.
     */
    private void linearTransformA() {
        short[] prev = new short[16];
        System.arraycopy(stateWords, 0, prev, 0, 16);
        stateWords[0] = prev[12];
        stateWords[1] = prev[13];
        stateWords[2] = prev[14];
        stateWords[3] = prev[15];
        stateWords[5] = (short)(prev[0] ^ prev[4] ^ prev[12] ^ prev[13] ^ prev[15]);
        stateWords[7] = (short)(stateWords[5] ^ prev[2] ^ prev[6] ^ prev[14] ^ prev[15]);
        stateWords[6] = (short)(stateWords[7] ^ prev[3] ^ prev[4] ^ prev[5] ^ prev[6] ^ prev[15]);
        stateWords[4] = (short)(stateWords[6] ^ prev[1] ^ prev[5] ^ prev[13] ^ prev[14]);
        stateWords[8] = (short)(stateWords[6] ^ prev[0] ^ prev[1] ^ prev[2] ^ prev[7] ^ prev[12]);
        stateWords[9] = (short)(stateWords[7] ^ prev[1] ^ prev[2] ^ prev[3] ^ prev[8] ^ prev[13]);
        stateWords[10] = (short)(stateWords[8] ^ prev[2] ^ prev[3] ^ prev[4] ^ prev[9] ^ prev[14]);
        stateWords[11] = (short)(stateWords[9] ^ prev[3] ^ prev[4] ^ prev[5] ^ prev[10] ^ prev[15]);
        stateWords[12] = (short)(prev[0] ^ prev[3] ^ prev[6] ^ prev[7] ^ prev[9] ^ prev[11] ^
                prev[12] ^ prev[13]);
        stateWords[13] = (short)(stateWords[9] ^ prev[0] ^ prev[3] ^ prev[6] ^ prev[7] ^
                prev[10] ^ prev[13]);
        stateWords[14] = (short)(stateWords[6] ^ prev[0] ^ prev[3] ^ prev[8] ^ prev[9] ^ prev[11] ^
                prev[12]);
        stateWords[15] = (short)(stateWords[7] ^ prev[1] ^ prev[4] ^ prev[9] ^ prev[10] ^
                prev[12] ^ prev[13]);
    }

    /**
     * Same in-place rule as linearTransformA: words 0, 14, 1, 5, 6 and onward are built as a chain
     * from earlier outputs, so the order of these statements matters.
     */
    private void linearTransformB() {
        short[] prev = new short[16];
        System.arraycopy(stateWords, 0, prev, 0, 16);
        stateWords[0] = (short)(prev[1] ^ prev[3] ^ prev[7] ^ prev[10] ^ prev[11] ^ prev[13] ^
                prev[14] ^ prev[15]);
        stateWords[14] = (short)(stateWords[0] ^ prev[0] ^ prev[6] ^ prev[8] ^ prev[15]);
        stateWords[1] = (short)(stateWords[14] ^ prev[4] ^ prev[6] ^ prev[7] ^ prev[10] ^ prev[13]);
        stateWords[5] = (short)(stateWords[1] ^ prev[1] ^ prev[2] ^ prev[7] ^ prev[11] ^ prev[13]);
        stateWords[6] = (short)(stateWords[1] ^ prev[0] ^ prev[5] ^ prev[9] ^ prev[11] ^ prev[15]);
        stateWords[2] = (short)(stateWords[6] ^ prev[2] ^ prev[3] ^ prev[8] ^ prev[12] ^ prev[14]);
        stateWords[15] = (short)(stateWords[2] ^ prev[5] ^ prev[7] ^ prev[8] ^ prev[11] ^ prev[14]);
        stateWords[13] = (short)(stateWords[0] ^ prev[3] ^ prev[5] ^ prev[6] ^ prev[9] ^ prev[12]);
        stateWords[3] = (short)(stateWords[13] ^ prev[0] ^ prev[7] ^ prev[9] ^ prev[11] ^ prev[14]);
        stateWords[4] = (short)(stateWords[0] ^ prev[0] ^ prev[1] ^ prev[6] ^ prev[10] ^ prev[12]);
        stateWords[7] = (short)(stateWords[3] ^ prev[3] ^ prev[4] ^ prev[9] ^ prev[13] ^ prev[15]);
        stateWords[8] = (short)(stateWords[13] ^ prev[2] ^ prev[4] ^ prev[9] ^ prev[12] ^
                prev[14] ^ prev[15]);
        stateWords[9] = (short)(stateWords[4] ^ prev[0] ^ prev[2] ^ prev[5] ^ prev[8] ^
                prev[13] ^ prev[15]);
        stateWords[10] = (short)(stateWords[4] ^ prev[0] ^ prev[4] ^ prev[8] ^ prev[9] ^ prev[11] ^
                prev[14]);
        stateWords[11] = (short)(stateWords[5] ^ prev[1] ^ prev[5] ^ prev[9] ^ prev[10] ^
                prev[12] ^ prev[15]);
        stateWords[12] = (short)(stateWords[7] ^ prev[1] ^ prev[3] ^ prev[8] ^ prev[11] ^
                prev[13] ^ prev[14]);
    }

    /**
     * Runs 32 cipher rounds on n1 and n2 with key words 0..7 three times, then 7..0. The eight
     * table entries sum to the substituted word, and because + binds tighter than ^ the update is
     * a rotate left by 11 XORed with n2. The closing swap leaves n1 holding the half that is
     * stored in the low words.
     */
    private void runRounds() {
        for (int i = 0; i < 32; i++) {
            int keyIdx = i & 7;
            if (i >= 24) keyIdx = 7 - keyIdx;
            int oldN1 = n1;
            n1 += roundKeys[keyIdx];
            int sum = table[n1 & 0xF] +
                    table[((n1 >> 4) & 0xF) + 16] +
                    table[((n1 >> 8) & 0xF) + 32] +
                    table[((n1 >> 12) & 0xF) + 48] +
                    table[((n1 >> 16) & 0xF) + 64] +
                    table[((n1 >> 20) & 0xF) + 80] +
                    table[((n1 >> 24) & 0xF) + 96] +
                    table[((n1 >> 28) & 0xF) + 112];
            n1 = (sum << 11) + (sum >>> (32 - 11)) ^ n2;
            n2 = oldN1;
        }
        int temp = n2;
        n2 = n1;
        n1 = temp;
    }

    /**
     * round selects which 8-byte part of hashState (0..3) is encrypted and which four words of
     * stateWords receive it. Key word i packs bytes i, 8+i, 16+i and 24+i of data XOR key, from
     * low to high. Example: round 2 encrypts hashState bytes 16-23 and fills words 8-11.
     */
    private void keyRound(byte[] data, byte[] key, int round) {
        for (int i = 0; i < 8; i++) {
            roundKeys[i] = ((data[i] ^ key[i]) & 0xFF) | (((data[8 + i] ^ key[8 + i]) & 0xFF) << 8) |
                    (((data[16 + i] ^ key[16 + i]) & 0xFF) << 16) | (((data[24 + i] ^ key[24 + i]) & 0xFF) << 24);
        }
        n1 = readLeInt(hashState, round * 8);
        n2 = readLeInt(hashState, round * 8 + 4);
        runRounds();
        stateWords[round * 4 + 0] = (short) n1;
        stateWords[round * 4 + 1] = (short)(n1 >> 16);
        stateWords[round * 4 + 2] = (short) n2;
        stateWords[round * 4 + 3] = (short)(n2 >> 16);
    }

    /**
     * Works on copies so that block and hashState stay intact, because keyRound and the mixing
     * steps below read them again. Each later key applies permuteBlock once to the state copy and
     * twice to the block copy, and the third key also flips bytes by the mask.
     */
    private void compress(byte[] block) {
        byte[] stateCopy = new byte[32];
        byte[] blockCopy = new byte[32];
        System.arraycopy(hashState, 0, stateCopy, 0, 32);
        System.arraycopy(block, 0, blockCopy, 0, 32);
        keyRound(stateCopy, blockCopy, 0);
        for (int i = 1; i < 4; i++) {
            permuteBlock(stateCopy);
            permuteBlock(blockCopy);
            permuteBlock(blockCopy);
            if (i == 2) {
                // bytes whose mask bit is zero are inverted
                int mask = 1315547733;
                for (int bit = 0; bit < 32; bit++) {
                    stateCopy[bit] ^= (mask & 1) - 1;
                    mask >>= 1;
                }
            }
            keyRound(stateCopy, blockCopy, i);
        }
        // Mixes the encrypted words, XORs in the block, shifts once, XORs in the old state and
        // mixes again; hashState is overwritten only after it has been read here.
        linearTransformA();
        xorIntoState(block);
        shiftState();
        xorIntoState(hashState);
        linearTransformB();
        for (int i = 0; i < 16; i++) {
            hashState[i * 2] = (byte) stateWords[i];
            hashState[i * 2 + 1] = (byte)(stateWords[i] >> 8);
        }
    }

    /**
     * byteCount grows by the full length up front, and bytes carry over between calls until 32 are
     * buffered; then the block is added to the checksum and compressed.
     */
    public void Hash(byte[] data, int offset, int length) {
        int pos = offset;
        byteCount += length;
        while (length > 0) {
            dataBlock[bufferPos] = data[pos];
            pos++;
            length--;
            bufferPos = (bufferPos + 1) & 0x1F;
            if (bufferPos == 0) {
                addSumToChecksum();
                compress(dataBlock);
            }
        }
    }

    public void Hash(byte[] data, int length) {
        Hash(data, 0, length);
    }

    /**
     * Example: after 40 bytes, one block has already been compressed and 8 bytes remain; they are
     * padded with 24 zeros and compressed, then the length block holds 320 bits as 0x40, 0x01.
     * With no input, only the length and checksum blocks are compressed. The padded block counts
     * toward the checksum, but the length block does not.
     */
    public byte[] HashEnd() {
        if (bufferPos > 0) {
            for (int pos = bufferPos; pos < 32; pos++) {
                dataBlock[pos] = 0;
            }
            addSumToChecksum();
            compress(dataBlock);
        }
        byteCount *= 8;
        clearBuffer(dataBlock);
        for (int i = 0; i < 8; i++) {
            dataBlock[i] = (byte)(byteCount >> i * 8);
        }
        compress(dataBlock);
        compress(checksum);
        byte[] result = new byte[32];
        System.arraycopy(hashState, 0, result, 0, 32);
        Clear();
        return result;
    }
}
