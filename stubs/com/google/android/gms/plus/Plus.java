// Stand-in for Google Play services' Plus class (play-services-plus). The push code only probes
// for it by name, as the sign that Play services is linked in.
package com.google.android.gms.plus;

public final class Plus {
	private Plus() {
	}
}
