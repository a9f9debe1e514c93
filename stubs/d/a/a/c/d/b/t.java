/*
 * Stand-in for a Play services internal under its shrunk name: a Handler on the given Looper.
 */
package d.a.a.c.d.b;

import android.os.Handler;
import android.os.Looper;

public class t extends Handler {
    public t(Looper looper) {
        super(looper);
    }
}
