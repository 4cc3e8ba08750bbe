/*
 * Holds the views of the item_lan_client_device card: a device icon, a status dot, a type badge,
 * IP, status detail and traffic texts, and a disconnect control. inflate builds the card and
 * passes its root to bind. bind finds the seven children in order and builds the holder only when
 * all exist; otherwise it throws naming the first missing ID. getRoot and getRoot_2 return the
 * same MaterialCardView.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class ItemLanClientDeviceBinding {
    public final TextView badgeDeviceType;
    /**
     * Typed and cast as a TextView, not a MaterialButton, so only TextView members are available
     * on it.
     */
    public final TextView btnDisconnectDevice;
    /**
     * Kept as a plain View. bind stores its lookup result without a cast, so any view type in the
     * layout is accepted here.
     */
    public final View dotDeviceStatus;
    public final ImageView imgDeviceIcon;
    private final MaterialCardView rootView;
    public final TextView textDeviceIp;
    public final TextView textDeviceStatusDetail;
    public final TextView textDeviceTraffic;

    private ItemLanClientDeviceBinding(MaterialCardView rootView, TextView badgeDeviceType, TextView btnDisconnectDevice, View dotDeviceStatus, ImageView imgDeviceIcon, TextView textDeviceIp, TextView textDeviceStatusDetail, TextView textDeviceTraffic) {
        this.rootView = rootView;
        this.badgeDeviceType = badgeDeviceType;
        this.btnDisconnectDevice = btnDisconnectDevice;
        this.dotDeviceStatus = dotDeviceStatus;
        this.imgDeviceIcon = imgDeviceIcon;
        this.textDeviceIp = textDeviceIp;
        this.textDeviceStatusDetail = textDeviceStatusDetail;
        this.textDeviceTraffic = textDeviceTraffic;
    }

    public View getRoot() {
        return getRoot_2();
    }

    public MaterialCardView getRoot_2() {
        return this.rootView;
    }

    public static ItemLanClientDeviceBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflation stays detached, with the parent only shaping layout params. attachToParent
        // true then adds the root and needs a non-null parent.
        View root = inflater.inflate(R.layout.item_lan_client_device, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemLanClientDeviceBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup) null, false);
    }

    public static ItemLanClientDeviceBinding bind(View rootView) {
        // id mirrors the lookup under way. For example, with img_device_icon absent, the badge,
        // disconnect and dot checks pass and the message names img_device_icon.
        int id = R.id.badge_device_type;
        TextView badgeDeviceType = (TextView) ViewBindings.findChildViewById(rootView, R.id.badge_device_type);
        if (badgeDeviceType != null) {
            id = R.id.btn_disconnect_device;
            TextView btnDisconnectDevice = (TextView) ViewBindings.findChildViewById(rootView, R.id.btn_disconnect_device);
            if (btnDisconnectDevice != null) {
                id = R.id.dot_device_status;
                View dotDeviceStatus = ViewBindings.findChildViewById(rootView, R.id.dot_device_status);
                if (dotDeviceStatus != null) {
                    id = R.id.img_device_icon;
                    ImageView imgDeviceIcon = (ImageView) ViewBindings.findChildViewById(rootView, R.id.img_device_icon);
                    if (imgDeviceIcon != null) {
                        id = R.id.text_device_ip;
                        TextView textDeviceIp = (TextView) ViewBindings.findChildViewById(rootView, R.id.text_device_ip);
                        if (textDeviceIp != null) {
                            id = R.id.text_device_status_detail;
                            TextView textDeviceStatusDetail = (TextView) ViewBindings.findChildViewById(rootView, R.id.text_device_status_detail);
                            if (textDeviceStatusDetail != null) {
                                id = R.id.text_device_traffic;
                                TextView textDeviceTraffic = (TextView) ViewBindings.findChildViewById(rootView, R.id.text_device_traffic);
                                if (textDeviceTraffic != null) {
                                    // All seven children are non-null here. The root is cast to
                                    // MaterialCardView, so a root of another type throws
                                    // ClassCastException instead.
                                    return new ItemLanClientDeviceBinding((MaterialCardView) rootView, badgeDeviceType, btnDisconnectDevice, dotDeviceStatus, imgDeviceIcon, textDeviceIp, textDeviceStatusDetail, textDeviceTraffic);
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
