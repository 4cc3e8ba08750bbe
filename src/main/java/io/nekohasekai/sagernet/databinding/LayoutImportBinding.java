/*
 * Binds the three check boxes of the import layout, whose ids name configurations, rules and
 * settings, to typed fields under a LinearLayout root. bind finds each box in order and stops at
 * the first missing one, throwing a NullPointerException that names its id. inflate creates the
 * layout from R.layout.layout_import, attaches it only on request, and binds it.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutImportBinding {
    public final CheckBox backupConfigurations;
    public final CheckBox backupRules;
    public final CheckBox backupSettings;
    private final LinearLayout rootView;

    private LayoutImportBinding(LinearLayout rootView, CheckBox backupConfigurations, CheckBox backupRules, CheckBox backupSettings) {
        this.rootView = rootView;
        this.backupConfigurations = backupConfigurations;
        this.backupRules = backupRules;
        this.backupSettings = backupSettings;
    }

    public static LayoutImportBinding bind(View view) {
        // This int is reused as the current id at each step, while backupConfigurations2 holds the
        // check box itself. On failure the int still holds the id that was not found, for example
        // R.id.backup_rules if only the first box exists.
        int backupConfigurations = R.id.backup_configurations;
        CheckBox backupConfigurations2 = (CheckBox) ViewBindings.findChildViewById(view, backupConfigurations);
        if (backupConfigurations2 != null) {
            backupConfigurations = R.id.backup_rules;
            CheckBox backupRules = (CheckBox) ViewBindings.findChildViewById(view, backupConfigurations);
            if (backupRules != null) {
                backupConfigurations = R.id.backup_settings;
                CheckBox backupSettings = (CheckBox) ViewBindings.findChildViewById(view, backupConfigurations);
                if (backupSettings != null) {
                    // The root is cast to LinearLayout only once all three boxes are found, so a
                    // wrong root type surfaces after a missing box would have.
                    return new LayoutImportBinding((LinearLayout) view, backupConfigurations2, backupRules, backupSettings);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(backupConfigurations)));
    }

    public static LayoutImportBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static LayoutImportBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // parent only supplies layout params here. The view is added to it below when
        // attachToParent is true, and bind runs after that addView.
        View root = inflater.inflate(R.layout.layout_import, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public View getRoot() {
        return getRootView();
    }

    public LinearLayout getRootView() {
        return rootView;
    }
}
