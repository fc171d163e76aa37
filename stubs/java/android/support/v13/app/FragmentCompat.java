// Stand-in for the Android support library's FragmentCompat, which no registry here serves:
// only the member this project calls, handed on to the platform.
package android.support.v13.app;

import android.app.Fragment;

public class FragmentCompat {

    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }
}
