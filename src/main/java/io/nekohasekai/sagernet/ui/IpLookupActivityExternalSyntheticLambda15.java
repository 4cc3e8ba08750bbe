/*
 * Adapts a stored Function0 into a click listener. Each click passes the function and the clicked
 * view to one of three static helpers, picked by the selector given at construction.
 */
package io.nekohasekai.sagernet.ui;

import android.view.View;
import kotlin.jvm.functions.Function0;

public final class IpLookupActivityExternalSyntheticLambda15 implements View.OnClickListener {
    public final int classId;
    public final Function0 function;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.classId;
        // Selectors 0 and 1 pick IpLookupActivity helpers; every other value, such as 2, routes to
        // a ToolboxSpeedTestActivity helper instead.
        switch (i) {
            case 0:
                IpLookupActivity.lambda$26$lambda$24$lambda$23$lambda$22(this.function, view);
                break;
            case 1:
                IpLookupActivity.lambda$26$lambda$24$lambda$23(this.function, view);
                break;
            default:
                ToolboxSpeedTestActivity.lambda$21$lambda$19$lambda$18$lambda$17(this.function, view);
                break;
        }
    }

    public IpLookupActivityExternalSyntheticLambda15(Function0 function0, int classId) {
        this.classId = classId;
        this.function = function0;
    }
}
