/*
 * Holds one cached PIN with its reader, key and user. PinCache.lookup refreshes the timestamp and
 * expires stale entries.
 */
package ua.minevan;

class PinCacheEntry {  
 
	String value="";
	String readerName="";
	byte[] key=null;
	String userName="";
	long timestamp=-1L;
   
	public PinCacheEntry (String value, String readerName, byte[] key, String userName) {
	
		this.value=value;
		this.readerName=readerName;
		this.key=key;
		this.userName=userName;
		this.timestamp=System.currentTimeMillis();
		
	}
   
   
}
