/*
 * Wraps the profile actions dialog layout: a LinearLayout root holding seven action rows, the
 * profile's name and type labels, and the delete row's icon and text. inflate creates the layout
 * and passes its root to bind. bind resolves eleven children one by one and either builds the
 * binding or throws, naming the first absent ID. The instance only carries references and adds no
 * listeners or state, so callers wire clicks onto the action fields themselves.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class DialogProfileActionsBinding {
    /**
     * getRoot and getRoot_2 both return this same object; getRoot_2 keeps the LinearLayout type so
     * callers need no cast.
     */
    private final LinearLayout rootView;

    /**
     * The action rows are typed as LinearLayout, so bind's cast fails if the layout declares any
     * of them as another view class.
     */
    public final LinearLayout actionDeleteNode;

    public final LinearLayout actionEditNode;

    public final LinearLayout actionExportClipboardSn;

    public final LinearLayout actionExportClipboardStd;

    public final LinearLayout actionExportFileNode;

    public final LinearLayout actionQrCodeNode;

    public final LinearLayout actionSpeedTestNode;

    public final TextView dialogProfileName;

    public final TextView dialogProfileType;

    /**
     * ivDeleteNode and tvDeleteNode are exposed as fields separate from actionDeleteNode, so the
     * delete icon and label can be reached directly.
     */
    public final ImageView ivDeleteNode;

    public final TextView tvDeleteNode;

    /**
     * Takes the root first, then the children in the same alphabetical order in which bind looks
     * them up.
     */
    private DialogProfileActionsBinding(LinearLayout rootView, LinearLayout actionDeleteNode,
            LinearLayout actionEditNode, LinearLayout actionExportClipboardSn,
            LinearLayout actionExportClipboardStd, LinearLayout actionExportFileNode,
            LinearLayout actionQrCodeNode, LinearLayout actionSpeedTestNode,
            TextView dialogProfileName, TextView dialogProfileType, ImageView ivDeleteNode,
            TextView tvDeleteNode) {
        this.rootView = rootView;
        this.actionDeleteNode = actionDeleteNode;
        this.actionEditNode = actionEditNode;
        this.actionExportClipboardSn = actionExportClipboardSn;
        this.actionExportClipboardStd = actionExportClipboardStd;
        this.actionExportFileNode = actionExportFileNode;
        this.actionQrCodeNode = actionQrCodeNode;
        this.actionSpeedTestNode = actionSpeedTestNode;
        this.dialogProfileName = dialogProfileName;
        this.dialogProfileType = dialogProfileType;
        this.ivDeleteNode = ivDeleteNode;
        this.tvDeleteNode = tvDeleteNode;
    }

    public View getRoot() {
        return getRoot_2();
    }

    public LinearLayout getRoot_2() {
        return rootView;
    }

    public static DialogProfileActionsBinding inflate(LayoutInflater inflater) {
        // Equivalent to inflate(inflater, null, false), so the root comes back unattached and
        // without layout params from any container.
        return inflate(inflater, null, false);
    }

    public static DialogProfileActionsBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // attachToParent is not forwarded; the inflater gets false so it returns the layout root
        // itself, and attaching happens through addView. Passing true with a null parent makes
        // addView throw a NullPointerException.
        View root = inflater.inflate(R.layout.dialog_profile_actions, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DialogProfileActionsBinding bind(View rootView) {
        int id;
        // Each lookup assigns id before searching, and a null result breaks out of this block to
        // the throw below. The checks run in field order, so if both actionQrCodeNode and
        // tvDeleteNode are absent, the message names only action_qr_code_node.
        missingId: {
            id = R.id.action_delete_node;
            LinearLayout actionDeleteNode = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (actionDeleteNode == null) {
                break missingId;
            }

            id = R.id.action_edit_node;
            LinearLayout actionEditNode = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (actionEditNode == null) {
                break missingId;
            }

            id = R.id.action_export_clipboard_sn;
            LinearLayout actionExportClipboardSn = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (actionExportClipboardSn == null) {
                break missingId;
            }

            id = R.id.action_export_clipboard_std;
            LinearLayout actionExportClipboardStd = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (actionExportClipboardStd == null) {
                break missingId;
            }

            id = R.id.action_export_file_node;
            LinearLayout actionExportFileNode = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (actionExportFileNode == null) {
                break missingId;
            }

            id = R.id.action_qr_code_node;
            LinearLayout actionQrCodeNode = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (actionQrCodeNode == null) {
                break missingId;
            }

            id = R.id.action_speed_test_node;
            LinearLayout actionSpeedTestNode = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (actionSpeedTestNode == null) {
                break missingId;
            }

            id = R.id.dialog_profile_name;
            TextView dialogProfileName = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (dialogProfileName == null) {
                break missingId;
            }

            id = R.id.dialog_profile_type;
            TextView dialogProfileType = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (dialogProfileType == null) {
                break missingId;
            }

            id = R.id.iv_delete_node;
            ImageView ivDeleteNode = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (ivDeleteNode == null) {
                break missingId;
            }

            id = R.id.tv_delete_node;
            TextView tvDeleteNode = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvDeleteNode == null) {
                break missingId;
            }

            // Reached only when no lookup returned null; the root cast throws ClassCastException
            // for a root that is not a LinearLayout.
            return new DialogProfileActionsBinding((LinearLayout) rootView, actionDeleteNode,
                    actionEditNode, actionExportClipboardSn, actionExportClipboardStd,
                    actionExportFileNode, actionQrCodeNode, actionSpeedTestNode, dialogProfileName,
                    dialogProfileType, ivDeleteNode, tvDeleteNode);
        }
        // The numeric ID is turned into its resource name so the message shows the layout ID as
        // package:id/entry, for example ending in id/tv_delete_node.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
