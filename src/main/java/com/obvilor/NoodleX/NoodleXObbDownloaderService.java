package com.obvilor.NoodleX;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The downloader library reads the licensing key, the salt and the alarm receiver class from these
 * overrides.
 */
public class NoodleXObbDownloaderService extends DownloaderService {
	// You must use the public key belonging to your publisher account
	public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	// You should also modify this salt
	public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	  
	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}
	 
	@Override
	public byte[] getSALT() {
		return SALT;
	}
	 
	/**
	 * Must name a receiver the system can deliver to, so the service's retry alarm reaches
	 * NoodleXObbAlarmReceiver.
	 */
	@Override
	public String getAlarmReceiverClassName() {
		return NoodleXObbAlarmReceiver.class.getName();
	}
}
