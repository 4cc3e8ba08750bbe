/*
 * Holds direct references to the views of the item_dashboard layout: a card with name, URL and
 * diagnostic texts, two badges and four buttons. Callers either inflate the layout through
 * inflate, which hands the new root to bind, or pass an existing root straight to bind. bind looks
 * up each required child in a fixed order and builds the holder only when all nine are found.
 * Otherwise it throws, naming the first missing ID. getRoot and getRoot_2 return the same card
 * root, and the fields are final, so a holder stays tied to one view tree.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class ItemDashboardBinding {
    public final TextView badgeDashboardDefault;
    public final TextView badgeDashboardPreset;
    public final MaterialButton btnDeleteDashboard;
    public final MaterialButton btnEditDashboard;
    public final MaterialButton btnSelectDashboard;
    public final MaterialButton btnTestConnection;
    /**
     * The root of the tree. It arrives as a MaterialCardView because bind casts the view it is
     * given, so a root of another type fails there with a ClassCastException.
     */
    private final MaterialCardView rootView;
    public final TextView textDashboardDiag;
    public final TextView textDashboardName;
    public final TextView textDashboardUrl;

    private ItemDashboardBinding(MaterialCardView rootView, TextView badgeDashboardDefault, TextView badgeDashboardPreset, MaterialButton btnDeleteDashboard, MaterialButton btnEditDashboard, MaterialButton btnSelectDashboard, MaterialButton btnTestConnection, TextView textDashboardDiag, TextView textDashboardName, TextView textDashboardUrl) {
        this.rootView = rootView;
        this.badgeDashboardDefault = badgeDashboardDefault;
        this.badgeDashboardPreset = badgeDashboardPreset;
        this.btnDeleteDashboard = btnDeleteDashboard;
        this.btnEditDashboard = btnEditDashboard;
        this.btnSelectDashboard = btnSelectDashboard;
        this.btnTestConnection = btnTestConnection;
        this.textDashboardDiag = textDashboardDiag;
        this.textDashboardName = textDashboardName;
        this.textDashboardUrl = textDashboardUrl;
    }

    /**
     * Returns the same object as getRoot_2, typed as a plain View for callers that only need the
     * base type.
     */
    public View getRoot() {
        return getRoot_2();
    }

    public MaterialCardView getRoot_2() {
        return this.rootView;
    }

    public static ItemDashboardBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent is passed so the inflater can build layout params for the root, but false
        // keeps the root from being attached; attaching is done below only on request. With
        // attachToParent true the parent must be non-null, since addView is called on it.
        View root = inflater.inflate(R.layout.item_dashboard, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemDashboardBinding inflate(LayoutInflater inflater) {
        // With no parent and no attaching, the root gets no parent-derived layout params and is
        // returned detached.
        return inflate(inflater, (ViewGroup) null, false);
    }

    public static ItemDashboardBinding bind(View rootView) {
        // id is updated before each lookup, so if a lookup returns null the throw below reports
        // that view. For example, if badge_dashboard_preset is absent, the first check passes, id
        // holds R.id.badge_dashboard_preset, and the message ends with its resource name.
        int id = R.id.badge_dashboard_default;
        TextView badgeDashboardDefault = (TextView) ViewBindings.findChildViewById(rootView, R.id.badge_dashboard_default);
        if (badgeDashboardDefault != null) {
            id = R.id.badge_dashboard_preset;
            TextView badgeDashboardPreset = (TextView) ViewBindings.findChildViewById(rootView, R.id.badge_dashboard_preset);
            if (badgeDashboardPreset != null) {
                id = R.id.btn_delete_dashboard;
                MaterialButton btnDeleteDashboard = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btn_delete_dashboard);
                if (btnDeleteDashboard != null) {
                    id = R.id.btn_edit_dashboard;
                    MaterialButton btnEditDashboard = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btn_edit_dashboard);
                    if (btnEditDashboard != null) {
                        id = R.id.btn_select_dashboard;
                        MaterialButton btnSelectDashboard = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btn_select_dashboard);
                        if (btnSelectDashboard != null) {
                            id = R.id.btn_test_connection;
                            MaterialButton btnTestConnection = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btn_test_connection);
                            if (btnTestConnection != null) {
                                id = R.id.text_dashboard_diag;
                                TextView textDashboardDiag = (TextView) ViewBindings.findChildViewById(rootView, R.id.text_dashboard_diag);
                                if (textDashboardDiag != null) {
                                    id = R.id.text_dashboard_name;
                                    TextView textDashboardName = (TextView) ViewBindings.findChildViewById(rootView, R.id.text_dashboard_name);
                                    if (textDashboardName != null) {
                                        id = R.id.text_dashboard_url;
                                        TextView textDashboardUrl = (TextView) ViewBindings.findChildViewById(rootView, R.id.text_dashboard_url);
                                        if (textDashboardUrl != null) {
                                            // Reached only when all nine lookups are non-null. The
                                            // casts on them and on rootView assume the view types
                                            // the layout declares.
                                            return new ItemDashboardBinding((MaterialCardView) rootView, badgeDashboardDefault, badgeDashboardPreset, btnDeleteDashboard, btnEditDashboard, btnSelectDashboard, btnTestConnection, textDashboardDiag, textDashboardName, textDashboardUrl);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
