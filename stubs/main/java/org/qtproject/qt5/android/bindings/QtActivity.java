// Stand-in for Qt 5's org.qtproject.qt5.android.bindings.QtActivity, which no registry serves: a
// plain Activity, so that the launcher has the Qt activity to start. It loads no native Qt code.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
