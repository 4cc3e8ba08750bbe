/*
 * Turns an IpLookupActivity and a selector into a click listener. Each click passes the activity
 * and the clicked view to one static IpLookupActivity helper, chosen by the selector fixed at
 * construction, so one class covers five separate click actions.
 */
package io.nekohasekai.sagernet.ui;

import android.view.View;

public final class IpLookupActivityExternalSyntheticLambda3 implements View.OnClickListener {
    public final int classId;
    public final IpLookupActivity activity;

    public IpLookupActivityExternalSyntheticLambda3(IpLookupActivity ipLookupActivity, int classId) {
        this.classId = classId;
        this.activity = ipLookupActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Selectors 0 to 3 map one-to-one; 4 and any other value reach the default helper.
        switch (this.classId) {
            case 0:
                IpLookupActivity.lambda$13$lambda$6$lambda$5(this.activity, view);
                break;
            case 1:
                IpLookupActivity.lambda$14$lambda$12(this.activity, view);
                break;
            case 2:
                IpLookupActivity.lambda$13$lambda$8(this.activity, view);
                break;
            case 3:
                IpLookupActivity.lambda$13(this.activity, view);
                break;
            default:
                IpLookupActivity.lambda$14$lambda$10(this.activity, view);
                break;
        }
    }
}
