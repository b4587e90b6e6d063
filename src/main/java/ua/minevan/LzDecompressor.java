/*
 * Decodes LzCompressor's bit format in the constructor, reading the same fields in the same order
 * into a 65535-byte buffer. Output is kept only if the end marker is reached. If it is not,
 * decompressedLength stays 0 and getDecompressed returns null.
 */
package ua.minevan;

class LzDecompressor {
	
	int decompressedLength=0;
	byte[] decompressed=null;

	int bitPosition=0;
	byte[] input=null;
	int matchLength=0;
	int distance=0;
		
	public LzDecompressor (byte[] input) {
	
		super();
		if (input==null) return;
		
		int bufferSize=65535;
		byte[] buffer=new byte[bufferSize];
		int pBuf=0;
		
		this.input=new byte[input.length];
		System.arraycopy (input, 0, this.input, 0, input.length);
		
		boolean noError=false;
		// Filling the buffer without meeting the end marker leaves noError false, so no output is
		// kept.
		while (pBuf<buffer.length) {
			
			if (readBits(1)==0) {
			
				buffer[pBuf]=(byte)readBits(8);
				pBuf++;
				continue;
			
			} else {	
					
				matchLength=readBits(2)+2;
				// Code 3 extends with four more bits, giving lengths 5..20.
				if (matchLength==5) 
					matchLength+=readBits(4);
					
				if (readBits(1)==0) distance=readBits(7)+1; else
					distance=readBits(11)+129;
				
				//маркер конца потока
				if (distance==2176){
				
					noError=true;
					break;
					
				}
				
				// Length is cut to fit the buffer, and a distance reaching before the start is
				// reduced to pBuf.
				if (pBuf+matchLength>buffer.length) matchLength=buffer.length-pBuf;
				if (pBuf-distance<0) distance=pBuf;
				
				// The copy runs forward one byte at a time, so a distance shorter than the length
				// repeats bytes. After 'a', distance 1 and length 4 add "aaaa".
				for (int k=pBuf;k<=pBuf+matchLength-1;k++)buffer[k]=buffer[k-distance];
				pBuf+=matchLength;
				
			} 
		}
		
		decompressedLength=noError? pBuf : 0;
		if (noError) {
			
			decompressed=new byte[decompressedLength];
			System.arraycopy (buffer,0,decompressed,0,decompressedLength);
			
		}
	
	}
	
	private int readBits (int bitCount) {
		  
		// Reads three bytes little-endian; bytes past the end of the input read as zero.
		int p=bitPosition>>3;
		int result=(p<input.length?input[p]&0xff:0)|(p+1<input.length?(input[p+1]&0xff)<<8:0)|(p+2<input.length?(input[p+2]&0xff)<<16:0);
		// Drops the bits already consumed in the first byte, then masks to bitCount bits.
		result=result>>(bitPosition&7);
		result=result&((1<<bitCount)-1);
		bitPosition+=bitCount;
		return result;		
		
	}

	
	int getDecompressedLength () { return decompressedLength; }
	
	byte[] getDecompressed () { return decompressed; }

};
