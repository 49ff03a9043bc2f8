// Stands in for an outside class that the launcher calls before super.onCreate; here it puts the bundled game (asset rom.gba) at <filesDir>/rom.gba.
package m.i.n;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class i {
	public static void onCreate(Activity activity) {
		File file = new File(activity.getFilesDir(), "rom.gba");
		if (file.exists()) {
			return;
		}
		try (InputStream in = activity.getAssets().open("rom.gba"); OutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} catch (Exception e) {
			// no partial copy stays behind
			file.delete();
		}
	}
}
