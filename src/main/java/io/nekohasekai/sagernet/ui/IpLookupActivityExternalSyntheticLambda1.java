/*
 * Wraps an IpLookupActivity and a selector number as a no-argument Function0. The selector is
 * fixed at construction and decides which static IpLookupActivity helper invoke calls. The stored
 * activity is always the only argument, so one class serves six different actions.
 */
package io.nekohasekai.sagernet.ui;

import kotlin.jvm.functions.Function0;

public final class IpLookupActivityExternalSyntheticLambda1 implements Function0 {
    public final int classId;
    public final IpLookupActivity activity;

    public IpLookupActivityExternalSyntheticLambda1(IpLookupActivity ipLookupActivity, int classId) {
        this.classId = classId;
        this.activity = ipLookupActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Selectors 0 to 4 each map to one helper; 5 or any other value, including negatives,
        // falls to the default branch.
        switch (this.classId) {
            case 0:
                return IpLookupActivity.lambda$13$lambda$6$lambda$5(this.activity);
            case 1:
                return IpLookupActivity.lambda$14$lambda$12$lambda$11(this.activity);
            case 2:
                return IpLookupActivity.lambda$13$lambda$6(this.activity);
            case 3:
                return IpLookupActivity.lambda$30$lambda$27(this.activity);
            case 4:
                return IpLookupActivity.lambda$14(this.activity);
            default:
                return IpLookupActivity.lambda$30$lambda$29(this.activity);
        }
    }
}
