/*
 * Binds layout_urltest_preference_dialog into one object with typed final fields: a ScrollView
 * root holding three TextInputEditText fields, a TextInputLayout and two LinearLayout rows.
 * inflate creates the tree from the resource and calls bind, and bind can also be applied to a
 * tree made elsewhere. Lookups run in a fixed order, and the first absent id ends the chain with a
 * NullPointerException that names it.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutUrltestPreferenceDialogBinding {
    public final LinearLayout concurrentLayout;
    /**
     * This field is found through the platform id android.R.id.edit rather than an app id, so the
     * layout must give this text field that framework id.
     */
    public final TextInputEditText edit;
    public final TextInputEditText editConcurrent;
    public final TextInputEditText editTimeout;
    public final TextInputLayout inputLayout;
    /**
     * The root is a ScrollView here, not a LinearLayout as in the neighbouring bindings, so
     * getRoot returns ScrollView and bind casts to it.
     */
    private final ScrollView rootView;
    public final LinearLayout timeoutLayout;

    /**
     * Three parameters share the type TextInputEditText and two share LinearLayout. Only the
     * argument order in the call from bind keeps each field wired to the right view.
     */
    private LayoutUrltestPreferenceDialogBinding(ScrollView rootView, LinearLayout concurrentLayout, TextInputEditText edit, TextInputEditText editConcurrent, TextInputEditText editTimeout, TextInputLayout inputLayout, LinearLayout timeoutLayout) {
        this.rootView = rootView;
        this.concurrentLayout = concurrentLayout;
        this.edit = edit;
        this.editConcurrent = editConcurrent;
        this.editTimeout = editTimeout;
        this.inputLayout = inputLayout;
        this.timeoutLayout = timeoutLayout;
    }

    public ScrollView getRoot() {
        return this.rootView;
    }

    public static LayoutUrltestPreferenceDialogBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * With z true, viewGroup must be non-null for addView; with z false it may be null and only
     * affects how the root's LayoutParams are built.
     */
    public static LayoutUrltestPreferenceDialogBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View inflate = layoutInflater.inflate(R.layout.layout_urltest_preference_dialog, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static LayoutUrltestPreferenceDialogBinding bind(View view) {
        // i starts at the first lookup's id and is reassigned before each later lookup, so the
        // throw below always names the view that was absent.
        int i = R.id.concurrent_layout;
        LinearLayout concurrentLayout = (LinearLayout) ViewBindings.findChildViewById(view, R.id.concurrent_layout);
        if (concurrentLayout != null) {
            // i switches from an app id to a framework id here. getResourceName in the exception
            // still resolves it, giving a name under the android package.
            i = android.R.id.edit;
            TextInputEditText edit = (TextInputEditText) ViewBindings.findChildViewById(view, android.R.id.edit);
            if (edit != null) {
                i = R.id.edit_concurrent;
                TextInputEditText editConcurrent = (TextInputEditText) ViewBindings.findChildViewById(view, R.id.edit_concurrent);
                if (editConcurrent != null) {
                    i = R.id.edit_timeout;
                    TextInputEditText editTimeout = (TextInputEditText) ViewBindings.findChildViewById(view, R.id.edit_timeout);
                    if (editTimeout != null) {
                        i = R.id.input_layout;
                        TextInputLayout inputLayout = (TextInputLayout) ViewBindings.findChildViewById(view, R.id.input_layout);
                        if (inputLayout != null) {
                            i = R.id.timeout_layout;
                            LinearLayout timeoutLayout = (LinearLayout) ViewBindings.findChildViewById(view, R.id.timeout_layout);
                            if (timeoutLayout != null) {
                                // Reached only after all six lookups succeeded. Casting the root
                                // to ScrollView here throws ClassCastException if the layout's
                                // root element is of another class.
                                return new LayoutUrltestPreferenceDialogBinding((ScrollView) view, concurrentLayout, edit, editConcurrent, editTimeout, inputLayout, timeoutLayout);
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
