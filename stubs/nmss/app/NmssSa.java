// Stand-in for the NmssSa security SDK (outside code that can't be had). It keeps what the game
// hands it (activity, user id, pause state, touch points), derives the cert value from its input,
// and checks the app's integrity for real: the installed APK must open as a signed archive whose
// every entry is signed by the package's own certificate. Anything it cannot verify counts as
// falsified; then it shows a notice and/or ends the activity, as asked.
package nmss.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.widget.Toast;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class NmssSa {
	private static NmssSa instance;

	public Activity activity;
	public String userId;
	public boolean paused;
	/** Result of the last integrity check; null until one ran. */
	public Boolean falsified;
	public final List<String> points = new ArrayList<String>();

	public static synchronized NmssSa getInstObj() {
		if (instance == null) {
			instance = new NmssSa();
		}
		return instance;
	}

	public void init(Activity activity, Object listener) {
		this.activity = activity;
	}

	public void run(String userId) {
		this.userId = userId;
	}

	/** SHA-256 of the user id and the server token; null before run. */
	public String getCertValue(String token) {
		if (userId == null || token == null) {
			return null;
		}
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest((userId + ":" + token).getBytes("UTF-8"));
			return String.format("%064x", new BigInteger(1, d));
		} catch (Exception e) {
			return null;
		}
	}

	public void detectApkIntgError(boolean showMessage, boolean terminateApp) {
		falsified = !signedByOwnCertificate();
		if (falsified && activity != null) {
			if (showMessage) {
				Toast.makeText(activity, "This app has been modified.", Toast.LENGTH_LONG).show();
			}
			if (terminateApp) {
				activity.finish();
			}
		}
	}

	private boolean signedByOwnCertificate() {
		try {
			Signature[] own = activity.getPackageManager()
					.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			JarFile apk = new JarFile(activity.getPackageCodePath(), true);
			try {
				byte[] buffer = new byte[8192];
				boolean any = false;
				for (Enumeration<JarEntry> e = apk.entries(); e.hasMoreElements();) {
					JarEntry entry = e.nextElement();
					if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
						continue;
					}
					InputStream in = apk.getInputStream(entry);
					while (in.read(buffer) != -1) {
					}
					in.close();
					Certificate[] certs = entry.getCertificates();
					if (certs == null || own == null || own.length == 0
							|| !Arrays.equals(certs[0].getEncoded(), own[0].toByteArray())) {
						return false;
					}
					any = true;
				}
				return any;
			} finally {
				apk.close();
			}
		} catch (Exception e) {
			return false;
		}
	}

	public void onPause() {
		paused = true;
	}

	public void onResume() {
		paused = false;
	}

	public void GetPoint(float x, float y) {
		points.add(x + "," + y);
	}
}
