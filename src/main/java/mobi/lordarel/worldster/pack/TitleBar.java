/*
 * Empty activity with no behaviour; only suppresses the NewApi lint check.
 */
package mobi.lordarel.worldster.pack;

import android.annotation.SuppressLint;
import android.app.Activity;

@SuppressLint("NewApi")
public class TitleBar extends Activity
{
}
