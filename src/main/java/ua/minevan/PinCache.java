package ua.minevan;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Process-wide PIN store. Entries are matched by key bytes, reader name ignoring case, and (in
 * lookup only) the OS user.
 */
class PinCache {  
	
	static final ArrayList<PinCacheEntry> entries=new ArrayList<PinCacheEntry>();
      
	static void store (String value, String readerName, byte[] key) {
	
		String userName=System.getProperty("user.name");
		
		//уничтожаем старый пин...
		if (lookup(readerName,key)!=null) remove(readerName,key);
		
		//записываем новый
		PinCacheEntry e=new PinCacheEntry(value, readerName, key, userName);
		entries.add (e);
		
	}
   
 
	static String lookup (String readerName, byte[] key) {
		
		//если ключ не задан, просто возвращаем временный пин провайдера...
		if (key==null) {
			// With no key, the temporary PIN is handed out once and then cleared.
			if (AvtorJcaProv.TmpDefPin!="") {
				String temp=AvtorJcaProv.TmpDefPin;
				AvtorJcaProv.TmpDefPin="";
				return temp;
			} else return null;
		}
	
		//ищем запись о пине для данного устройства, владельца и ключа
		int num=-1;
		// The last matching entry owned by the current OS user wins.
		for (int i=0; i<entries.size(); i++)
		if (Arrays.equals(key,entries.get(i).key) && 
			readerName.equalsIgnoreCase(entries.get(i).readerName)) {
			String userName=System.getProperty("user.name");
			if (entries.get(i).userName.equals(userName)) num=i;
		}
		
		//если задан tmp Pin, возвращаем его...
		if (AvtorJcaProv.TmpDefPin!="") {
			// A pending temporary PIN overrides the cached one and drops the cached entry for this
			// reader and key.
			remove(readerName,key);
			String temp=AvtorJcaProv.TmpDefPin;
			AvtorJcaProv.TmpDefPin="";
			return temp;
		}
		
		long now=System.currentTimeMillis();
		
		//если время хранения пина истекло, удаляем запись...
		if (num>-1) if (AvtorJcaProv.initF.getTimeoutCachePin()>-1) 
		if (AvtorJcaProv.initF.getTimeoutCachePin()+entries.get(num).timestamp<now)  {
			 remove(readerName,key); 
			return null;
		}
		
		//возвращаем найденный пин
		if (num>-1) {
			
			// Sliding expiry: each hit restarts the timeout.
			entries.get(num).timestamp=System.currentTimeMillis();
			return entries.get(num).value;
				
		} else return null;
		
	}
   
	
	/**
	 * Matches by reader and key regardless of user, removes the last match, and reports whether
	 * one was removed.
	 */
	static boolean remove (String readerName, byte[] key) {
	
		//ищем запись о пине для данного устройства и ключа...
		int num=-1;
		for (int i=0; i<entries.size(); i++)
		if (Arrays.equals(key,entries.get(i).key) && readerName.equalsIgnoreCase(entries.get(i).readerName)) num=i;
		
		//убираем эту запись
		if (num>-1) {
			entries.remove(num);
			return true;
		} else return false;
	}
	
   
}
