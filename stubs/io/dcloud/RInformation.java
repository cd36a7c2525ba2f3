// Stand-in for the io.dcloud HTML5+ runtime, which no registry serves: only what the app calls.
package io.dcloud;

import com.veldadex.ddlm.R;

public class RInformation {
    public static final int DRAWABLE_SPLASH = R.drawable.splash;
}
