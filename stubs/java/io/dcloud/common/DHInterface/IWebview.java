// Stand-in for the hybrid-app host's page view (DCloud), a host program that can't be had here:
// only the member the plug-in calls.
package io.dcloud.common.DHInterface;

import android.content.Context;

public interface IWebview {
    Context getContext();
}
