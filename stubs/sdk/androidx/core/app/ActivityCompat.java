// Stand-in for androidx.core's ActivityCompat: inherits ContextCompat's permission check.
package androidx.core.app;

import androidx.core.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
}
