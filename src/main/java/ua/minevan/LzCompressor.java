/*
 * Compresses bytes in an LZ-style bit format, all inside the constructor; callers read the result
 * through the getters. At each position it finds the longest earlier match within 2175 bytes. It
 * writes either a literal, as flag 0 and 8 bits, or a match, as flag 1, a length code and a
 * distance code. Bits are packed least significant first into a 5120-byte buffer, and the stream
 * ends with a marker that LzDecompressor reads as distance 2176.
 */
package ua.minevan;

class LzCompressor {
	
	int compressedLength=0;
	byte[] compressed=null;

	int bitPosition=0;
	byte[] input=null;
	int bufferSize=5*1024;
	byte[] buffer=new byte[bufferSize];
	int distance=0;
	
	int matchLength (int pSrc, int pWnd) {
		
		int result=1;
		pSrc++; pWnd++;
		while (pSrc<input.length && pWnd<input.length) {
			
			if (input[pSrc]==input[pWnd]) {
			
				pSrc++; pWnd++;
				result++;
				
			} else break;
			
		}
		
		return result;
	}

	public LzCompressor (byte[] input) {
	
		super();
		if (input==null) return;
		
		
		buffer[0]=0;
		
		int pBuf=1;
		distance=1;
		
		this.input=new byte[input.length];
		System.arraycopy (input, 0, this.input, 0, input.length);
		if (input.length>0) {
			// The first byte has no history, so it is always written as a literal.
			writeBits(0,1);
			writeBits(this.input[0]&0xff,8);
		}
		
		while (pBuf<this.input.length) {
			
			int matchLength=0;
			// The window reaches back 128+2047 = 2175 bytes, so every real distance fits the codes
			// below and 2176 stays free for the end marker.
			int pWnd=pBuf-128-2047;
			if (pWnd<0) pWnd=0;
			
			for (int i=pWnd; i<=pBuf-1; i++) {
			
				int m = this.input[pBuf]==this.input[i]? matchLength (pBuf, i) : 0;
				// Because the test is >=, a tie goes to the later start and so to the shorter
				// distance.
				if (m>=matchLength) { 
					matchLength=m; 
					distance=pBuf-i;
				}
				
			};
			
			// The length code covers only 2..20: 2–4 use two bits, and 5–20 use code 3 plus four
			// bits.
			if (matchLength>20) matchLength=20;
			if (matchLength+pBuf>this.input.length) matchLength=this.input.length-pBuf;
			
			if (matchLength<2) { 
			
				writeBits(0,1);
				writeBits(this.input[pBuf]&0xff, 8);
				pBuf++;
				
			} else {
				
				writeBits(1,1);
				// For example, length 3 writes 1 in two bits, and length 9 writes 3 then 4.
				if (matchLength>=2 & matchLength<=4) {
				
					writeBits(matchLength-2,2);
					
				} else {
				
					writeBits(3,2);
					writeBits(matchLength-5,4);
					
				}
				
				// Distances 1..128 take 8 bits in all, and 129..2175 take 12.
				if (distance<=128) {
					
					writeBits(0,1);
					writeBits(distance-1,7);
					
				} else {
				
					writeBits(1,1);
					writeBits(distance-129,11);
				
				}
				
				pBuf+=matchLength;
				
			}
				
		}
		
		//маркер конца потока
		writeBits(9,4);
		// The decoder reads the four bits of 9 as match flag 1, length code 0 and long-distance
		// flag 1. Together with 2047 this gives distance 2047+129 = 2176.
		writeBits(2047,11);
		
		// Rounds up to whole bytes; for example, 13 bits become 2 bytes.
		compressedLength=(bitPosition+7)/8;
		compressed=new byte[compressedLength];
		System.arraycopy (buffer,0,compressed,0,compressedLength);
		
	}
	
	//дописывает младшие bitCount бит значения в буфер с текущей битовой позиции
	private void writeBits (int value, int bitCount) {

		// Relies on the buffer starting zeroed and filling forward. value must already fit in
		// bitCount bits.
		int current=(buffer[bitPosition>>3]&0xff)|(value<<(bitPosition&7));
		// Three bytes are written because an 11-bit value shifted by up to 7 spans 18 bits.
		buffer[bitPosition>>3]=(byte)current;
		buffer[(bitPosition>>3)+1]=(byte)(current>>8);
		buffer[(bitPosition>>3)+2]=(byte)(current>>16);
		bitPosition+=bitCount;
		
	}
	
	int getCompressedLength () { return compressedLength; }
	
	byte[] getCompressed () { return compressed; }
	

};
