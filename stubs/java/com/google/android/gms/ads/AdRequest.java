// Stand-in for Google Play services' ad request (not served by any registry here): carries
// nothing.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
