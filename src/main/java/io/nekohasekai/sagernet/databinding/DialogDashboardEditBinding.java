/*
 * Holds typed references to the views of the dashboard edit dialog, whose root is a LinearLayout.
 * Both inflate overloads create the layout and hand its root to bind, and bind can also be called
 * on a view that already exists. bind checks each required child in a fixed order and throws on
 * the first one it cannot find. So every public field of a returned instance is non-null, and none
 * of them ever changes.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class DialogDashboardEditBinding {
    private final LinearLayout rootView;

    public final MaterialButton btnEditDialogTest;

    public final MaterialCheckBox checkboxSetDefault;

    public final TextInputEditText editDashboardName;

    public final TextInputEditText editDashboardUrl;

    public final ProgressBar progressEditTest;

    public final TextView textEditTestResult;

    /**
     * Private, so bind is the only path to an instance, and every argument has already been
     * checked for null by then.
     */
    private DialogDashboardEditBinding(LinearLayout rootView, MaterialButton btnEditDialogTest,
            MaterialCheckBox checkboxSetDefault, TextInputEditText editDashboardName,
            TextInputEditText editDashboardUrl, ProgressBar progressEditTest,
            TextView textEditTestResult) {
        this.rootView = rootView;
        this.btnEditDialogTest = btnEditDialogTest;
        this.checkboxSetDefault = checkboxSetDefault;
        this.editDashboardName = editDashboardName;
        this.editDashboardUrl = editDashboardUrl;
        this.progressEditTest = progressEditTest;
        this.textEditTestResult = textEditTestResult;
    }

    public View getRoot() {
        return getRoot_2();
    }

    public LinearLayout getRoot_2() {
        return rootView;
    }

    public static DialogDashboardEditBinding inflate(LayoutInflater inflater) {
        // There is no parent and no attaching, so the root gets no container layout params and the
        // caller must place it, for example as a dialog's view.
        return inflate(inflater, null, false);
    }

    public static DialogDashboardEditBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // false is passed here even when attachToParent is true, so the inflater returns the
        // layout root rather than the parent, and attaching happens through addView instead. With
        // attachToParent true, parent must be non-null or addView throws.
        View root = inflater.inflate(R.layout.dialog_dashboard_edit, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DialogDashboardEditBinding bind(View rootView) {
        int id;
        // id is declared outside the labeled block so that after a break it still holds the ID
        // that failed. For example, if the URL field lookup returns null, id equals
        // R.id.edit_dashboard_url when control reaches the throw.
        missingId: {
            id = R.id.btn_edit_dialog_test;
            MaterialButton btnEditDialogTest = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (btnEditDialogTest == null) {
                break missingId;
            }

            id = R.id.checkbox_set_default;
            MaterialCheckBox checkboxSetDefault = (MaterialCheckBox) ViewBindings.findChildViewById(rootView, id);
            if (checkboxSetDefault == null) {
                break missingId;
            }

            id = R.id.edit_dashboard_name;
            TextInputEditText editDashboardName = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
            if (editDashboardName == null) {
                break missingId;
            }

            id = R.id.edit_dashboard_url;
            TextInputEditText editDashboardUrl = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
            if (editDashboardUrl == null) {
                break missingId;
            }

            id = R.id.progress_edit_test;
            ProgressBar progressEditTest = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (progressEditTest == null) {
                break missingId;
            }

            id = R.id.text_edit_test_result;
            TextView textEditTestResult = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textEditTestResult == null) {
                break missingId;
            }

            // This line is reached only when all six lookups succeed, and the cast throws
            // ClassCastException if rootView is not a LinearLayout.
            return new DialogDashboardEditBinding((LinearLayout) rootView, btnEditDialogTest,
                    checkboxSetDefault, editDashboardName, editDashboardUrl, progressEditTest,
                    textEditTestResult);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
