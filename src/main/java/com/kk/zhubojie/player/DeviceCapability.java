/*
 * Classifies the device once from screen size and DeviceLevel.getLevel(), caches the answer, and
 * derives both boolean queries from that cache.
 */
package com.kk.zhubojie.player;

public class DeviceCapability {
	
	private static boolean sFlagA = false;
	
	private static boolean sFlagB = false;
	
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	
	/**
	 * -1 means not yet computed, 1 and 0 are the cached answers, so getLevel is read at most once
	 * while this class is loaded.
	 */
	private static int cachedLevel = -1;
	
	
   public  static boolean isLowEndDevice(){
	   if(cachedLevel == -1) {
		   int level = DeviceLevel.getLevel();
		   if (screenWidth > 480 && screenHeight > 800 &&  (level ==3 || level ==4 || level ==5) )
		   	cachedLevel = 1;
		   else 
			cachedLevel = 0;
	   	}
	   if(cachedLevel == 1)
		   return true;
	   else
		   return false;
   }
   
   public static boolean isHighEndDevice(){
	   return !isLowEndDevice();
   }
}
