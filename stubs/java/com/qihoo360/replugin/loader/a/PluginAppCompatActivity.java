// Stand-in for RePlugin, the host's plug-in library, which is not served (see README.md, "Stand-ins").
package com.qihoo360.replugin.loader.a;

import android.app.Activity;

/**
 * Stand-in for RePlugin's plug-in activity base (the host's plug-in library is not served): here a
 * plug-in screen is a plain Activity.
 */
public class PluginAppCompatActivity extends Activity {
}
