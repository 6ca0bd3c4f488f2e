/*
 * Fills in the per-build settings that VersionHelper exposes: store version, full flag, splash
 * layout, package and share names, and the public key.
 */
package com.pelrorix.engine.android;

public class ProjectVersionHelper extends VersionHelper 
{
	/**
	 * The implicit super() runs VersionHelper's constructor first, which makes this object the one
	 * sharedInstance returns.
	 */
	ProjectVersionHelper()
    {
    	/* VERSION SETTINGS*/
    	GameVersion = VERSION_GOOGLE;
    	IsFull 		= false;
    	// Layout resource id that setBackgroundImage hands to setContentView.
    	BackgroundSplashImage = com.telvator.mwchgoogfree.R.layout.splashimage;
    	PackageName = "com.telvator.mwchgoogfree";
    	TellAFriendGameName = "FC2";
    	TellAFriendShortGameName = "FC2";
    	
    	/* SECURITY KEY */
    	BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlgrjASnyvfUbgNBop8TJRdz6HuN5E/mD76XKl2jQxNIRvCpkXuBZlhsYbSwIBRDQM6fbwc1qElbZ5aGTeJGbD5E6WJw2oaUimV68Vad+3XQsA4+94fWtAfPujyStIVlUaED58gso4Bk0iFVoXe7CYArqMhVp3+aNgi3khUTKV+ioqPgvazR2zlIGU4kkGrhNwjgVmPhH9ffwuhoQvX0Etw8BpyASkny113umDNXj1eGT+t1ZnLBFgkas/9rDx1bMegY0L47S3vuCGUM8f3zu7lshO4XyQ97caB6kb4/X7xTSAhc3rMIFJjvxLSLExj8fIpGIHjrxpZP+mMKbaVzHYQIDAQAB";
    }
}
