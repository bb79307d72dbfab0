/*
 * Reads bits most-significant first from a byte range of an H.264 unit, stepping over emulation
 * prevention bytes (0x03 after two zero bytes). It also decodes unsigned and signed Exp-Golomb
 * codes. Every move checks the position and throws IllegalStateException once reading passes the
 * limit.
 */
package com.caldalor.player.core.h264;

public final class BitReader {
    /**
     * Bit index 0 to 7 inside the byte at bytePos, where 0 is the most significant bit.
     */
    private int bitPos;
    private int bytePos;
    private byte[] data;
    /**
     * Exclusive end index into data.
     */
    private int limit;

    public BitReader(byte[] data, int offset, int limit) {
        reset(data, offset, limit);
    }

    private static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    private void checkPosition() {
        // A position is valid inside the range, or exactly at the limit with no bits of that byte
        // consumed.
        boolean checked = (bytePos >= 0 && (bytePos < limit || (bytePos == limit && bitPos == 0)));
        checkState(checked);
    }

    /**
     * Counts zero bits up to the first 1 bit, then reads that many bits. For example, bits 00111
     * give two zeros, then 11 = 3, so (1<<2)-1+3 = 6.
     */
    private int readExpGolombCode() {
        int leadingZeros = 0;
        while (!readBoolean()) {
            leadingZeros++;
        }
        int codeNum = (1 << leadingZeros) - 1;
        codeNum += (leadingZeros > 0) ? readBits(leadingZeros) : 0;
        return codeNum;
    }

    public void reset(byte[] data, int offset, int limit) {
        this.data = data;
        this.bytePos = offset;
        this.limit = limit;
        this.bitPos = 0;
        checkPosition();
    }

    /**
     * Moves whole bytes and then the leftover bits. For example, 13 bits from bitPos 5 give one
     * byte, then bitPos 10, which carries to two bytes and bitPos 2.
     */
    public void skipBits(int numBits) {
        int oldBytePos = bytePos;
        int numBytes = numBits / 8;

        bytePos += numBytes;
        bitPos += numBits - numBytes * 8;
        if (bitPos > 7) {
            bytePos++;
            bitPos -= 8;
        }
        // skip emulation prevention bytes passed over
        for (int i = oldBytePos + 1; i <= bytePos; i++) {
            if (isEmulationPrevention(i)) {
                bytePos++;
                i += 2;
            }
        }
        checkPosition();
    }

    public int readUnsignedExpGolomb() {
        return readExpGolombCode();
    }

    /**
     * Crossing a byte boundary jumps over an emulation prevention byte at the next index.
     */
    public void skipBit() {
        if (++bitPos == 8) {
            bitPos = 0;
            bytePos += isEmulationPrevention(bytePos + 1) ? 2 : 1;
        }
        checkPosition();
    }

    /**
     * Index 0 and 1 cannot be preceded by two bytes, and index limit or beyond is outside the
     * data.
     */
    private boolean isEmulationPrevention(int bytePosition) {
        return 2 <= bytePosition && bytePosition < limit
                && data[bytePosition] == (byte) 0x03
                && data[bytePosition - 2] == (byte) 0x00
                && data[bytePosition - 1] == (byte) 0x00;
    }

    public boolean readBoolean() {
        boolean returnValue = (data[bytePos] & (0x80 >> bitPos)) != 0;
        skipBit();
        return returnValue;
    }

    /**
     * Collects whole bytes high to low, then the top bits of the last byte, and masks off bits
     * consumed before the start. For example, 12 bits from bitPos 4 give the low 4 bits of one
     * byte followed by all 8 bits of the next.
     */
    public int readBits(int numBits) {
        int returnValue = 0;
        bitPos += numBits;
        while (bitPos > 8) {
            bitPos -= 8;
            returnValue |= (data[bytePos] & 0xFF) << bitPos;
            bytePos += isEmulationPrevention(bytePos + 1) ? 2 : 1;
        }
        int mask = (0xFFFFFFFF >>> (32 - numBits));
        returnValue |= (data[bytePos] & (0xFF)) >> (8 - bitPos);
        returnValue &= mask;
        if (bitPos == 8) {
            bitPos = 0;
            bytePos += isEmulationPrevention(bytePos + 1) ? 2 : 1;
        }
        checkPosition();
        return returnValue;
    }

    /**
     * Maps code numbers 0, 1, 2, 3, 4 to 0, 1, -1, 2, -2.
     */
    public int readSignedExpGolomb() {
        int codeNum = readExpGolombCode();
        int sign = ((codeNum % 2 == 0) ? -1 : 1);
        return sign * ((codeNum + 1) / 2);
    }

}
