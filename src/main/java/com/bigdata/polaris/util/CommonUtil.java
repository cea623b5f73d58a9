package com.bigdata.polaris.util;

public class CommonUtil {
	


	public final static String MARK = "company.example";
	
	// Rotates the first six characters to the end, lower-cases and reverses the result
	public static String transpositionString(String input) {
		String firstStore ="";
		if(input.length()>6){
			// Example: "ABCDEFGH" rotates to "GHABCDEF", and is returned as "fedcbahg".
			firstStore = input.substring(6)+input.substring(0,6);
		}else{
			firstStore = input;
		}
		
		return new StringBuilder(firstStore.toLowerCase()).reverse().toString();
	}
	
	// Upper-cases and reverses, then moves the last six characters back to the front
	public static String deTranspositionString(String input){
		// Case is not restored, so the round trip returns the original only for upper-case input.
		String firstStore = new StringBuilder(input.toUpperCase()).reverse().toString() ;
		String lastStore = "";
		if(firstStore.length()>6){
			lastStore = firstStore.substring(firstStore.length()-6)+firstStore.substring(0, firstStore.length()-6);
		}else{
			lastStore = firstStore;
		}
		return lastStore;
	}
	
	
}
