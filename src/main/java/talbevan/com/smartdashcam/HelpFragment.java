/*
 * Shows the bundled help.html page in a WebView. When the pager makes this page visible, it
 * records page index 3 in Utils.current_page and lets the screen rotate freely with the sensor.
 */
package talbevan.com.smartdashcam;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import talbevan.com.smartdashcam.utils.Utils;

public class HelpFragment extends Fragment {

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Shared state is updated only when the page becomes visible. getActivity can return null
        // if the hint arrives before the fragment is attached, hence the check.
        if (isVisibleToUser) {
            Utils.current_page = 3;
            Activity activity = getActivity();
            if (activity != null) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
            Utils.LOG("Utils.CURRENT_BRIGHTNESS" + Utils.CURRENT_BRIGHTNESS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_help, container, false);
        ((WebView) v.findViewById(R.id.webView)).loadUrl("file:///android_asset/help.html");
        return v;
    }
}
