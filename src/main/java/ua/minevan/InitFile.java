/*
 * Reads a settings file of key=value lines, from a stream if one is given or else from a path. It
 * keeps the language, the disconnect latency, the PIN cache timeout and the reader name, each with
 * a default, and exposes them through getters.
 */
package ua.minevan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class InitFile {
	private String language = 						"en";
	private int disconnectLatency = 				500;
	private int timeoutCachePin = 					-1;
	private String readerName = 					"";
    private boolean languageSet = 					false;
	
	/**
	 * Text after ';' is dropped, lines without '=' are ignored, and unknown keys are skipped. Keys
	 * and values are lowercased and trimmed, so readername values arrive in lowercase. A number
	 * that fails to parse prints its message and keeps the previous value. An I/O failure silently
	 * keeps whatever was read so far.
	 */
	InitFile(String Path, InputStream inStream){
		
		String param = "";
		String indValue = "";
		int iter = 0;
		
		if (Path=="" && inStream==null) return;

		try
		{
			File file = null;
			FileReader fileReader;
			BufferedReader bufferedReader;
			
			if (inStream==null){
				file = new File(Path);
				fileReader = new FileReader(file);
				bufferedReader = new BufferedReader(fileReader);
			}else{
				bufferedReader = new BufferedReader(new InputStreamReader(inStream));			
			}
			
			String line;
			while ((line = bufferedReader.readLine()) != null)
			{
				iter = line.indexOf(";");
				if(iter > -1) 
					line = line.substring(0,iter);
				if(line.length()==0) 
					continue;

				iter = line.indexOf("=");
				param = "";
				indValue = "";
				if (iter > -1)
				{
					try
					{
						param = "";
						indValue = "";
						param = line.toLowerCase().substring(0,iter).trim();
						indValue = line.toLowerCase().substring(iter+1).trim(); 
						if (param.equals("language")){
							languageSet = true;
							language = indValue;
						}else if (param.equals("disconnectlatency")){
							disconnectLatency = Integer.valueOf(indValue);
						}else if (param.equals("timeoutcachepin")){
							// The value is given in seconds and stored in milliseconds, so "30"
							// becomes 30000.
							timeoutCachePin = Integer.valueOf(indValue)*1000;
						}else if (param.equals("readername")){
							readerName = indValue;
						}
					}catch(Exception ex){
						System.out.println(ex.getMessage());
					}
				}
			}
			// A caller-supplied stream is left open. Only the reader built from a file path is
			// closed here.
			if (inStream==null) bufferedReader.close();
			return;
		}catch(Exception ex){}
	}
	
	String getLanguage(){
		return language;
	}
	
	/**
	 * "ru" and "en" are returned as they are, and "ua" maps to "uk" while the stored language
	 * stays "ua". Any other value resets language to "en" and clears languageSet.
	 */
	String resolveLanguage() {
		if (language.equals("ru"))
			return language;

		else if (language.equals("ua"))
			return "uk";

		else if (language.equals("en"))
			return "en";

		language = "en";
		languageSet = false;
		return language;
	}
	
	int getDisconnectLatency(){
		return disconnectLatency;
	}
	
	int getTimeoutCachePin(){
		return timeoutCachePin;
	}
	
	String getReaderName(){
		return readerName;
	}
	
    boolean isLanguageSet() {
        return languageSet;
    }

}
