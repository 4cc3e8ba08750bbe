/*
 * Binds one connection list entry. Its root is a MaterialCardView holding nine text fields (app
 * name, host, network, rule, chains, time, upload, download, speed) and two images, the app icon
 * and a close control. inflate creates the card and forwards it to bind, which resolves all eleven
 * children in alphabetical order and throws on the first missing ID. The binding only stores
 * references, so filling the texts and handling the close control are left to its users.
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

public final class ItemConnectionBinding {
  /**
   * Typed as MaterialCardView, the root of this layout, and returned with that type by getRoot_2.
   */
  private final MaterialCardView rootView;

  public final ImageView connAppIcon;

  public final TextView connAppName;

  public final TextView connChains;

  /**
   * The close control is typed as ImageView, so bind's cast fails if the layout declares it as a
   * button class outside ImageView.
   */
  public final ImageView connCloseBtn;

  public final TextView connDownload;

  public final TextView connHost;

  public final TextView connNetwork;

  public final TextView connRule;

  public final TextView connSpeed;

  public final TextView connTime;

  public final TextView connUpload;

  /**
   * Private; the argument order mirrors bind's lookups, all of which must have returned non-null
   * views.
   */
  private ItemConnectionBinding(MaterialCardView rootView, ImageView connAppIcon,
      TextView connAppName, TextView connChains, ImageView connCloseBtn, TextView connDownload,
      TextView connHost, TextView connNetwork, TextView connRule, TextView connSpeed,
      TextView connTime, TextView connUpload) {
    this.rootView = rootView;
    this.connAppIcon = connAppIcon;
    this.connAppName = connAppName;
    this.connChains = connChains;
    this.connCloseBtn = connCloseBtn;
    this.connDownload = connDownload;
    this.connHost = connHost;
    this.connNetwork = connNetwork;
    this.connRule = connRule;
    this.connSpeed = connSpeed;
    this.connTime = connTime;
    this.connUpload = connUpload;
  }

  public View getRoot() {
    return getRoot_2();
  }

  public MaterialCardView getRoot_2() {
    return rootView;
  }

  public static ItemConnectionBinding inflate(LayoutInflater inflater) {
    // Returns an unattached card without container layout params; inside a list, the
    // three-argument form with the list as parent gives correct params.
    return inflate(inflater, null, false);
  }

  public static ItemConnectionBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // false is always passed to the inflater so it returns the card itself. When attachToParent is
    // true, addView attaches the card, and a null parent then throws a NullPointerException.
    View root = inflater.inflate(R.layout.item_connection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemConnectionBinding bind(View rootView) {
    int id;
    // Every lookup follows the same pattern: set id, look up, break on null. For example, if
    // conn_rule is absent, the seven earlier fields are found, id becomes R.id.conn_rule, and the
    // break skips the remaining lookups and the constructor.
    missingId: {
      id = R.id.conn_app_icon;
      ImageView connAppIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (connAppIcon == null) {
        break missingId;
      }

      id = R.id.conn_app_name;
      TextView connAppName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (connAppName == null) {
        break missingId;
      }

      id = R.id.conn_chains;
      TextView connChains = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (connChains == null) {
        break missingId;
      }

      id = R.id.conn_close_btn;
      ImageView connCloseBtn = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (connCloseBtn == null) {
        break missingId;
      }

      id = R.id.conn_download;
      TextView connDownload = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (connDownload == null) {
        break missingId;
      }

      id = R.id.conn_host;
      TextView connHost = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (connHost == null) {
        break missingId;
      }

      id = R.id.conn_network;
      TextView connNetwork = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (connNetwork == null) {
        break missingId;
      }

      id = R.id.conn_rule;
      TextView connRule = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (connRule == null) {
        break missingId;
      }

      id = R.id.conn_speed;
      TextView connSpeed = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (connSpeed == null) {
        break missingId;
      }

      id = R.id.conn_time;
      TextView connTime = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (connTime == null) {
        break missingId;
      }

      id = R.id.conn_upload;
      TextView connUpload = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (connUpload == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if bind is handed a view that is not a
      // MaterialCardView.
      return new ItemConnectionBinding((MaterialCardView) rootView, connAppIcon, connAppName,
          connChains, connCloseBtn, connDownload, connHost, connNetwork, connRule, connSpeed,
          connTime, connUpload);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
