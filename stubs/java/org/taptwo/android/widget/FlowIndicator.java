// Stands in for ViewFlow's FlowIndicator: an indicator told which page of a ViewFlow is showing.
package org.taptwo.android.widget;

import android.view.View;

public interface FlowIndicator {

    void setViewFlow(ViewFlow view);

    void onSwitched(View view, int position);
}
