// Stand-in for the wearable support library's WearableActivity (not served): an Activity with
// the ambient-mode calls. This stand-in watch never goes ambient.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public class WearableActivity extends Activity {

    public void setAmbientEnabled() {
    }

    public boolean isAmbient() {
        return false;
    }

    public void onEnterAmbient(Bundle ambientDetails) {
    }

    public void onUpdateAmbient() {
    }

    public void onExitAmbient() {
    }
}
