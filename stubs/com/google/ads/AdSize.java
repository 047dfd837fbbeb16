// Stand-in for the AdMob banner SDK's AdSize: only the size that the game asks for.
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
