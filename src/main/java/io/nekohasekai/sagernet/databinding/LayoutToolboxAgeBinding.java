/*
 * Holds direct references to every view with an id in the layout_toolbox_age layout, so callers
 * can reach its tabs, text and key inputs, buttons, file controls and result card without repeated
 * lookups. Creation flows one way. inflate turns the layout resource into a view tree and hands
 * the root to bind. bind looks up each required child by id and stops at the first one absent;
 * only when all are found does it call the private constructor, which stores them in final fields.
 * Instances hold no other state and never change after construction, and getRoot exposes the root
 * for attaching to a window or parent.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

/**
 * Instances come only from bind, since the constructor is private. So every public field of a
 * returned binding refers to a view that bind actually found and is never null.
 */
public final class LayoutToolboxAgeBinding {
    /**
     * The top view of the tree, typed as LinearLayout because bind casts its argument to that
     * type. A root of any other type makes bind throw ClassCastException before any instance
     * exists.
     */
    private final LinearLayout rootView;

    /**
     * Fields mirror the layout's ids in name and take their types from the casts in bind. A widget
     * whose type changes in the layout therefore fails at bind time with ClassCastException, not
     * later when a field is used.
     */
    public final MaterialButton ageApplyDecryptBtn;
    public final MaterialButton ageApplyEncryptBtn;
    public final LinearLayout ageAuthTrack;
    public final ImageButton ageClearFileBtn;
    public final LinearLayout ageCryptPanel;
    public final MaterialButton ageDerivePublicBtn;
    public final MaterialButton ageExecuteBtn;
    public final LinearLayout ageFileInputPanel;
    public final MaterialButton ageGenKeyPairBtn;
    public final ImageButton ageKeyClearBtn;
    public final ImageButton ageKeyEyeBtn;
    public final TextView ageKeyHeaderLabel;
    /**
     * The EditText fields (ageKeyInput, agePassInput, ageTextInput, keySecretInput) are references
     * to live widgets. The binding keeps no copy of their text, so reading them always gives the
     * current contents.
     */
    public final EditText ageKeyInput;
    public final LinearLayout ageKeyPanel;
    public final ImageButton ageKeyPasteBtn;
    public final LinearLayout ageKeyTypeTrack;
    public final LinearLayout ageKeysPanel;
    public final LinearLayout ageOpTrack;
    public final TextView ageOutputText;
    public final EditText agePassInput;
    public final LinearLayout agePassPanel;
    public final TextView agePayloadHeaderLabel;
    public final ImageButton agePickFileBtn;
    public final TextView ageResultBadge;
    public final MaterialCardView ageResultCard;
    public final ImageButton ageResultCopyBtn;
    public final TextView ageSelectedFileText;
    public final ImageButton ageTextClearBtn;
    public final EditText ageTextInput;
    public final ImageButton ageTextPasteBtn;
    /**
     * bottomBar is the only FrameLayout, scrollView the only NestedScrollView and ageResultCard
     * the only MaterialCardView. Code that changes these container types in the layout must change
     * the matching field, parameter and cast together.
     */
    public final FrameLayout bottomBar;
    public final ImageButton keyPublicCopyBtn;
    public final TextView keyPublicText;
    public final ImageButton keySecretCopyBtn;
    public final ImageButton keySecretEyeBtn;
    public final EditText keySecretInput;
    public final ImageButton keySecretPasteBtn;
    public final NestedScrollView scrollView;
    public final TextView tabAgeDecrypt;
    public final TextView tabAgeEncrypt;
    public final TextView tabAgeKeys;
    public final TextView tabAuthKey;
    public final TextView tabAuthPass;
    public final TextView tabKeyPQ;
    public final TextView tabKeyX25519;

    /**
     * Parameters come in the same alphabetical-by-id order that bind looks them up and passes
     * them. Many share a type, so swapping two TextViews or ImageButtons would still compile but
     * wire the wrong view to a field. Keep this list, the assignments and the call in bind
     * aligned.
     */
    private LayoutToolboxAgeBinding(
            LinearLayout rootView,
            MaterialButton ageApplyDecryptBtn,
            MaterialButton ageApplyEncryptBtn,
            LinearLayout ageAuthTrack,
            ImageButton ageClearFileBtn,
            LinearLayout ageCryptPanel,
            MaterialButton ageDerivePublicBtn,
            MaterialButton ageExecuteBtn,
            LinearLayout ageFileInputPanel,
            MaterialButton ageGenKeyPairBtn,
            ImageButton ageKeyClearBtn,
            ImageButton ageKeyEyeBtn,
            TextView ageKeyHeaderLabel,
            EditText ageKeyInput,
            LinearLayout ageKeyPanel,
            ImageButton ageKeyPasteBtn,
            LinearLayout ageKeyTypeTrack,
            LinearLayout ageKeysPanel,
            LinearLayout ageOpTrack,
            TextView ageOutputText,
            EditText agePassInput,
            LinearLayout agePassPanel,
            TextView agePayloadHeaderLabel,
            ImageButton agePickFileBtn,
            TextView ageResultBadge,
            MaterialCardView ageResultCard,
            ImageButton ageResultCopyBtn,
            TextView ageSelectedFileText,
            ImageButton ageTextClearBtn,
            EditText ageTextInput,
            ImageButton ageTextPasteBtn,
            FrameLayout bottomBar,
            ImageButton keyPublicCopyBtn,
            TextView keyPublicText,
            ImageButton keySecretCopyBtn,
            ImageButton keySecretEyeBtn,
            EditText keySecretInput,
            ImageButton keySecretPasteBtn,
            NestedScrollView scrollView,
            TextView tabAgeDecrypt,
            TextView tabAgeEncrypt,
            TextView tabAgeKeys,
            TextView tabAuthKey,
            TextView tabAuthPass,
            TextView tabKeyPQ,
            TextView tabKeyX25519) {
        // Plain assignments with no checks of their own. The non-null guarantee rests entirely on
        // bind having tested each view before calling here.
        this.rootView = rootView;
        this.ageApplyDecryptBtn = ageApplyDecryptBtn;
        this.ageApplyEncryptBtn = ageApplyEncryptBtn;
        this.ageAuthTrack = ageAuthTrack;
        this.ageClearFileBtn = ageClearFileBtn;
        this.ageCryptPanel = ageCryptPanel;
        this.ageDerivePublicBtn = ageDerivePublicBtn;
        this.ageExecuteBtn = ageExecuteBtn;
        this.ageFileInputPanel = ageFileInputPanel;
        this.ageGenKeyPairBtn = ageGenKeyPairBtn;
        this.ageKeyClearBtn = ageKeyClearBtn;
        this.ageKeyEyeBtn = ageKeyEyeBtn;
        this.ageKeyHeaderLabel = ageKeyHeaderLabel;
        this.ageKeyInput = ageKeyInput;
        this.ageKeyPanel = ageKeyPanel;
        this.ageKeyPasteBtn = ageKeyPasteBtn;
        this.ageKeyTypeTrack = ageKeyTypeTrack;
        this.ageKeysPanel = ageKeysPanel;
        this.ageOpTrack = ageOpTrack;
        this.ageOutputText = ageOutputText;
        this.agePassInput = agePassInput;
        this.agePassPanel = agePassPanel;
        this.agePayloadHeaderLabel = agePayloadHeaderLabel;
        this.agePickFileBtn = agePickFileBtn;
        this.ageResultBadge = ageResultBadge;
        this.ageResultCard = ageResultCard;
        this.ageResultCopyBtn = ageResultCopyBtn;
        this.ageSelectedFileText = ageSelectedFileText;
        this.ageTextClearBtn = ageTextClearBtn;
        this.ageTextInput = ageTextInput;
        this.ageTextPasteBtn = ageTextPasteBtn;
        this.bottomBar = bottomBar;
        this.keyPublicCopyBtn = keyPublicCopyBtn;
        this.keyPublicText = keyPublicText;
        this.keySecretCopyBtn = keySecretCopyBtn;
        this.keySecretEyeBtn = keySecretEyeBtn;
        this.keySecretInput = keySecretInput;
        this.keySecretPasteBtn = keySecretPasteBtn;
        this.scrollView = scrollView;
        this.tabAgeDecrypt = tabAgeDecrypt;
        this.tabAgeEncrypt = tabAgeEncrypt;
        this.tabAgeKeys = tabAgeKeys;
        this.tabAuthKey = tabAuthKey;
        this.tabAuthPass = tabAuthPass;
        this.tabKeyPQ = tabKeyPQ;
        this.tabKeyX25519 = tabKeyX25519;
    }

    /**
     * Returns the same object as getRoot_2, widened to View, for callers that only need a generic
     * view.
     */
    public View getRoot() {
        return getRoot_2();
    }

    /**
     * Typed accessor for the root that gives the LinearLayout without a cast at the call site.
     */
    public LinearLayout getRoot_2() {
        return rootView;
    }

    /**
     * Shortcut for a detached tree. It passes a null parent and false, so LayoutInflater has no
     * parent from which to build the root's layout params, and the caller must add the root
     * wherever it belongs.
     */
    public static LayoutToolboxAgeBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, because parent.addView is then called
     * on it directly.
     */
    public static LayoutToolboxAgeBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attach set to false makes LayoutInflater return the layout's own root
        // rather than the parent. It still uses parent, when given, to build the root's layout
        // params. Attaching is then done by hand below, so bind always receives the layout root.
        View root = inflater.inflate(R.layout.layout_toolbox_age, parent, false);
        // The root joins the parent before bind runs. If bind then throws for a missing id, the
        // view has already been added to the parent.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind is the single place that resolves child views. Both inflate overloads and callers
        // holding an existing tree go through the same checks.
        return bind(root);
    }

    /**
     * rootView must be a tree built from layout_toolbox_age or one with the same ids and types; it
     * is both searched and cast to LinearLayout. Throws NullPointerException naming the first id
     * whose lookup returns null.
     */
    public static LayoutToolboxAgeBinding bind(View rootView) {
        // Declared outside the labeled block so it still holds the last id tried after a break,
        // which is the id the error message reports.
        int id;

        // Every successful path ends in the return inside this block, and break missingId is the
        // only other way out. Code after the block therefore runs only when some view was not
        // found.
        missingId:
        {
            // id is assigned before each lookup, never after. A break therefore always leaves id
            // equal to the view that was not found.
            id = R.id.ageApplyDecryptBtn;
            MaterialButton ageApplyDecryptBtn = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            // Lookups run in alphabetical order of id and stop at the first null. For example, if
            // both ageApplyEncryptBtn and bottomBar were absent, the checks break at the second
            // lookup and only ageApplyEncryptBtn is reported.
            if (ageApplyDecryptBtn == null) {
                break missingId;
            }

            id = R.id.ageApplyEncryptBtn;
            MaterialButton ageApplyEncryptBtn = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (ageApplyEncryptBtn == null) {
                break missingId;
            }

            id = R.id.ageAuthTrack;
            LinearLayout ageAuthTrack = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (ageAuthTrack == null) {
                break missingId;
            }

            id = R.id.ageClearFileBtn;
            ImageButton ageClearFileBtn = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (ageClearFileBtn == null) {
                break missingId;
            }

            id = R.id.ageCryptPanel;
            LinearLayout ageCryptPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (ageCryptPanel == null) {
                break missingId;
            }

            id = R.id.ageDerivePublicBtn;
            MaterialButton ageDerivePublicBtn = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (ageDerivePublicBtn == null) {
                break missingId;
            }

            id = R.id.ageExecuteBtn;
            MaterialButton ageExecuteBtn = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (ageExecuteBtn == null) {
                break missingId;
            }

            id = R.id.ageFileInputPanel;
            LinearLayout ageFileInputPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (ageFileInputPanel == null) {
                break missingId;
            }

            id = R.id.ageGenKeyPairBtn;
            MaterialButton ageGenKeyPairBtn = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (ageGenKeyPairBtn == null) {
                break missingId;
            }

            id = R.id.ageKeyClearBtn;
            ImageButton ageKeyClearBtn = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (ageKeyClearBtn == null) {
                break missingId;
            }

            id = R.id.ageKeyEyeBtn;
            ImageButton ageKeyEyeBtn = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (ageKeyEyeBtn == null) {
                break missingId;
            }

            id = R.id.ageKeyHeaderLabel;
            TextView ageKeyHeaderLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (ageKeyHeaderLabel == null) {
                break missingId;
            }

            // Each step repeats the same three parts: set id, look up and cast, break on null.
            // Adding a view to the layout means adding one such step and passing its variable to
            // the constructor call in the matching position.
            id = R.id.ageKeyInput;
            EditText ageKeyInput = (EditText) ViewBindings.findChildViewById(rootView, id);
            if (ageKeyInput == null) {
                break missingId;
            }

            id = R.id.ageKeyPanel;
            LinearLayout ageKeyPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (ageKeyPanel == null) {
                break missingId;
            }

            id = R.id.ageKeyPasteBtn;
            ImageButton ageKeyPasteBtn = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (ageKeyPasteBtn == null) {
                break missingId;
            }

            id = R.id.ageKeyTypeTrack;
            LinearLayout ageKeyTypeTrack = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (ageKeyTypeTrack == null) {
                break missingId;
            }

            id = R.id.ageKeysPanel;
            LinearLayout ageKeysPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (ageKeysPanel == null) {
                break missingId;
            }

            id = R.id.ageOpTrack;
            LinearLayout ageOpTrack = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (ageOpTrack == null) {
                break missingId;
            }

            id = R.id.ageOutputText;
            TextView ageOutputText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (ageOutputText == null) {
                break missingId;
            }

            id = R.id.agePassInput;
            EditText agePassInput = (EditText) ViewBindings.findChildViewById(rootView, id);
            if (agePassInput == null) {
                break missingId;
            }

            id = R.id.agePassPanel;
            LinearLayout agePassPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (agePassPanel == null) {
                break missingId;
            }

            id = R.id.agePayloadHeaderLabel;
            TextView agePayloadHeaderLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (agePayloadHeaderLabel == null) {
                break missingId;
            }

            id = R.id.agePickFileBtn;
            ImageButton agePickFileBtn = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (agePickFileBtn == null) {
                break missingId;
            }

            id = R.id.ageResultBadge;
            TextView ageResultBadge = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (ageResultBadge == null) {
                break missingId;
            }

            // The cast fixes the field type. If the layout gives this id to a view of another
            // class, the cast throws ClassCastException before the null check is reached.
            id = R.id.ageResultCard;
            MaterialCardView ageResultCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
            if (ageResultCard == null) {
                break missingId;
            }

            id = R.id.ageResultCopyBtn;
            ImageButton ageResultCopyBtn = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (ageResultCopyBtn == null) {
                break missingId;
            }

            id = R.id.ageSelectedFileText;
            TextView ageSelectedFileText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (ageSelectedFileText == null) {
                break missingId;
            }

            id = R.id.ageTextClearBtn;
            ImageButton ageTextClearBtn = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (ageTextClearBtn == null) {
                break missingId;
            }

            id = R.id.ageTextInput;
            EditText ageTextInput = (EditText) ViewBindings.findChildViewById(rootView, id);
            if (ageTextInput == null) {
                break missingId;
            }

            id = R.id.ageTextPasteBtn;
            ImageButton ageTextPasteBtn = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (ageTextPasteBtn == null) {
                break missingId;
            }

            // Containers such as bottomBar are checked the same way as buttons and inputs, so each
            // of them is a required id too.
            id = R.id.bottomBar;
            FrameLayout bottomBar = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (bottomBar == null) {
                break missingId;
            }

            id = R.id.keyPublicCopyBtn;
            ImageButton keyPublicCopyBtn = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (keyPublicCopyBtn == null) {
                break missingId;
            }

            id = R.id.keyPublicText;
            TextView keyPublicText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (keyPublicText == null) {
                break missingId;
            }

            id = R.id.keySecretCopyBtn;
            ImageButton keySecretCopyBtn = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (keySecretCopyBtn == null) {
                break missingId;
            }

            id = R.id.keySecretEyeBtn;
            ImageButton keySecretEyeBtn = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (keySecretEyeBtn == null) {
                break missingId;
            }

            id = R.id.keySecretInput;
            EditText keySecretInput = (EditText) ViewBindings.findChildViewById(rootView, id);
            if (keySecretInput == null) {
                break missingId;
            }

            id = R.id.keySecretPasteBtn;
            ImageButton keySecretPasteBtn = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (keySecretPasteBtn == null) {
                break missingId;
            }

            // The scroll container is looked up like any other child, so its id is required.
            // Removing it from the layout makes bind fail even if no caller ever reads scrollView.
            id = R.id.scrollView;
            NestedScrollView scrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }

            id = R.id.tabAgeDecrypt;
            TextView tabAgeDecrypt = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tabAgeDecrypt == null) {
                break missingId;
            }

            id = R.id.tabAgeEncrypt;
            TextView tabAgeEncrypt = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tabAgeEncrypt == null) {
                break missingId;
            }

            id = R.id.tabAgeKeys;
            TextView tabAgeKeys = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tabAgeKeys == null) {
                break missingId;
            }

            id = R.id.tabAuthKey;
            TextView tabAuthKey = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tabAuthKey == null) {
                break missingId;
            }

            id = R.id.tabAuthPass;
            TextView tabAuthPass = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tabAuthPass == null) {
                break missingId;
            }

            id = R.id.tabKeyPQ;
            TextView tabKeyPQ = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tabKeyPQ == null) {
                break missingId;
            }

            // This is the last required id. Getting past this check means all forty-five lookups
            // returned a view.
            id = R.id.tabKeyX25519;
            TextView tabKeyX25519 = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tabKeyX25519 == null) {
                break missingId;
            }

            // The root is cast only here, after every child has been found. A missing child is
            // therefore reported ahead of a wrong root type.
            return new LayoutToolboxAgeBinding(
                    (LinearLayout) rootView,
                    ageApplyDecryptBtn,
                    ageApplyEncryptBtn,
                    ageAuthTrack,
                    ageClearFileBtn,
                    ageCryptPanel,
                    ageDerivePublicBtn,
                    ageExecuteBtn,
                    ageFileInputPanel,
                    ageGenKeyPairBtn,
                    ageKeyClearBtn,
                    ageKeyEyeBtn,
                    ageKeyHeaderLabel,
                    ageKeyInput,
                    ageKeyPanel,
                    ageKeyPasteBtn,
                    ageKeyTypeTrack,
                    ageKeysPanel,
                    ageOpTrack,
                    ageOutputText,
                    agePassInput,
                    agePassPanel,
                    agePayloadHeaderLabel,
                    agePickFileBtn,
                    ageResultBadge,
                    ageResultCard,
                    ageResultCopyBtn,
                    ageSelectedFileText,
                    ageTextClearBtn,
                    ageTextInput,
                    ageTextPasteBtn,
                    bottomBar,
                    keyPublicCopyBtn,
                    keyPublicText,
                    keySecretCopyBtn,
                    keySecretEyeBtn,
                    keySecretInput,
                    keySecretPasteBtn,
                    scrollView,
                    tabAgeDecrypt,
                    tabAgeEncrypt,
                    tabAgeKeys,
                    tabAuthKey,
                    tabAuthPass,
                    tabKeyPQ,
                    tabKeyX25519);
        }
        // Reached only after a break. getResourceName turns the numeric id into its
        // package:type/name form, and throws Resources.NotFoundException if the id is not known to
        // these resources.
        String resourceName = rootView.getResources().getResourceName(id);
        // Signals a missing required view with NullPointerException. The message carries the full
        // resource name, for example one ending in id/ageKeyInput, which points at the id that
        // must exist in the layout.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
