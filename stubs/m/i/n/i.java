// SKELETON: to be replaced by the stand-in.
package m.i.n;

import android.app.Activity;

public class i {
	public static void onCreate(Activity activity) {}
}
