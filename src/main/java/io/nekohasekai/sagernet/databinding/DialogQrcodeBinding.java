/*
 * Binds the QR code dialog: a LinearLayout root with the QR image, a tab strip, title, type and
 * format-hint labels, a close icon, and copy and dismiss buttons. inflate builds the layout and
 * delegates to bind. bind is the only producer of instances and throws if any of the eight
 * children is absent, so no field is ever null.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class DialogQrcodeBinding {
    private final LinearLayout rootView;

    /**
     * btnCloseQrcode is typed as ImageView, not MaterialButton, so bind's cast fails if the layout
     * switches that view to a class outside ImageView.
     */
    public final ImageView btnCloseQrcode;

    public final MaterialButton btnCopyQrcodeLink;

    public final MaterialButton btnDismissQrcode;

    public final ImageView ivQrcode;

    /**
     * The binding only exposes this TabLayout, so any tabs and selection listeners must be
     * supplied by the caller.
     */
    public final TabLayout qrcodeTabs;

    public final TextView tvQrcodeFormatHint;

    public final TextView tvQrcodeTitle;

    public final TextView tvQrcodeType;

    private DialogQrcodeBinding(LinearLayout rootView, ImageView btnCloseQrcode,
            MaterialButton btnCopyQrcodeLink, MaterialButton btnDismissQrcode, ImageView ivQrcode,
            TabLayout qrcodeTabs, TextView tvQrcodeFormatHint, TextView tvQrcodeTitle,
            TextView tvQrcodeType) {
        this.rootView = rootView;
        this.btnCloseQrcode = btnCloseQrcode;
        this.btnCopyQrcodeLink = btnCopyQrcodeLink;
        this.btnDismissQrcode = btnDismissQrcode;
        this.ivQrcode = ivQrcode;
        this.qrcodeTabs = qrcodeTabs;
        this.tvQrcodeFormatHint = tvQrcodeFormatHint;
        this.tvQrcodeTitle = tvQrcodeTitle;
        this.tvQrcodeType = tvQrcodeType;
    }

    /**
     * Returns the same root as getRoot_2, widened to View for callers that need only the base
     * type.
     */
    public View getRoot() {
        return getRoot_2();
    }

    public LinearLayout getRoot_2() {
        return rootView;
    }

    public static DialogQrcodeBinding inflate(LayoutInflater inflater) {
        // Shorthand that inflates with no parent and leaves attaching to the caller.
        return inflate(inflater, null, false);
    }

    public static DialogQrcodeBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The inflater always receives false, so the result is always the layout root. The
        // optional addView then attaches it, and it needs a non-null parent when attachToParent is
        // true.
        View root = inflater.inflate(R.layout.dialog_qrcode, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DialogQrcodeBinding bind(View rootView) {
        int id;
        // The labeled block lets any failed lookup jump straight past the constructor call, while
        // id always holds the most recent ID tried. For example, if the close, copy and dismiss
        // views are found but the image is not, id is R.id.iv_qrcode.
        missingId: {
            id = R.id.btn_close_qrcode;
            ImageView btnCloseQrcode = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (btnCloseQrcode == null) {
                break missingId;
            }

            id = R.id.btn_copy_qrcode_link;
            MaterialButton btnCopyQrcodeLink = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (btnCopyQrcodeLink == null) {
                break missingId;
            }

            id = R.id.btn_dismiss_qrcode;
            MaterialButton btnDismissQrcode = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (btnDismissQrcode == null) {
                break missingId;
            }

            id = R.id.iv_qrcode;
            ImageView ivQrcode = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (ivQrcode == null) {
                break missingId;
            }

            id = R.id.qrcode_tabs;
            TabLayout qrcodeTabs = (TabLayout) ViewBindings.findChildViewById(rootView, id);
            if (qrcodeTabs == null) {
                break missingId;
            }

            id = R.id.tv_qrcode_format_hint;
            TextView tvQrcodeFormatHint = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvQrcodeFormatHint == null) {
                break missingId;
            }

            id = R.id.tv_qrcode_title;
            TextView tvQrcodeTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvQrcodeTitle == null) {
                break missingId;
            }

            id = R.id.tv_qrcode_type;
            TextView tvQrcodeType = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvQrcodeType == null) {
                break missingId;
            }

            return new DialogQrcodeBinding((LinearLayout) rootView, btnCloseQrcode, btnCopyQrcodeLink,
                    btnDismissQrcode, ivQrcode, qrcodeTabs, tvQrcodeFormatHint, tvQrcodeTitle,
                    tvQrcodeType);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // The failure is an unchecked NullPointerException, so callers are not forced to catch it,
        // and an incomplete layout crashes at bind time.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
