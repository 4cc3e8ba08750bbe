/*
 * Binds the backup screen inside a ScrollView root. It exposes three check boxes (configurations,
 * rules, settings) and seven buttons for export, share, file import, desktop import, and the
 * WebDAV backup, restore and settings actions. bind resolves all ten in order and casts the root
 * only when it builds the binding. The first absent id ends bind with a NullPointerException
 * naming it, so later ids are never looked up.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutBackupBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button actionExport;

  @NonNull
  public final Button actionImportFile;

  @NonNull
  public final Button actionImportThroneDesktop;

  @NonNull
  public final Button actionShare;

  @NonNull
  public final CheckBox backupConfigurations;

  @NonNull
  public final CheckBox backupRules;

  @NonNull
  public final CheckBox backupSettings;

  @NonNull
  public final Button backupToWebdav;

  @NonNull
  public final Button restoreFromWebdav;

  @NonNull
  public final Button webdavSettings;

  /**
   * Every argument comes from bind already checked for presence; the constructor only stores them.
   */
  private LayoutBackupBinding(@NonNull ScrollView rootView, @NonNull Button actionExport,
      @NonNull Button actionImportFile, @NonNull Button actionImportThroneDesktop,
      @NonNull Button actionShare, @NonNull CheckBox backupConfigurations,
      @NonNull CheckBox backupRules, @NonNull CheckBox backupSettings,
      @NonNull Button backupToWebdav, @NonNull Button restoreFromWebdav,
      @NonNull Button webdavSettings) {
    this.rootView = rootView;
    this.actionExport = actionExport;
    this.actionImportFile = actionImportFile;
    this.actionImportThroneDesktop = actionImportThroneDesktop;
    this.actionShare = actionShare;
    this.backupConfigurations = backupConfigurations;
    this.backupRules = backupRules;
    this.backupSettings = backupSettings;
    this.backupToWebdav = backupToWebdav;
    this.restoreFromWebdav = restoreFromWebdav;
    this.webdavSettings = webdavSettings;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutBackupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutBackupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; the root is added below only when attachToParent is
    // true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_backup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutBackupBinding bind(@NonNull View rootView) {
    // Each missing child view breaks out with its id to the error below.
    int id;
    missingId: {
      id = R.id.action_export;
      // The lookup searches below the root, and the result is cast to Button on assignment.
      Button actionExport = ViewBindings.findChildViewById(rootView, id);
      if (actionExport == null) {
        break missingId;
      }

      id = R.id.action_import_file;
      Button actionImportFile = ViewBindings.findChildViewById(rootView, id);
      if (actionImportFile == null) {
        break missingId;
      }

      id = R.id.action_import_throne_desktop;
      Button actionImportThroneDesktop = ViewBindings.findChildViewById(rootView, id);
      if (actionImportThroneDesktop == null) {
        break missingId;
      }

      id = R.id.action_share;
      Button actionShare = ViewBindings.findChildViewById(rootView, id);
      if (actionShare == null) {
        break missingId;
      }

      id = R.id.backup_configurations;
      // CheckBox is a subclass of Button, so the Button lookups would also accept a check box at
      // their ids, while these CheckBox lookups reject a plain Button with ClassCastException.
      CheckBox backupConfigurations = ViewBindings.findChildViewById(rootView, id);
      if (backupConfigurations == null) {
        break missingId;
      }

      id = R.id.backup_rules;
      CheckBox backupRules = ViewBindings.findChildViewById(rootView, id);
      if (backupRules == null) {
        break missingId;
      }

      id = R.id.backup_settings;
      CheckBox backupSettings = ViewBindings.findChildViewById(rootView, id);
      if (backupSettings == null) {
        break missingId;
      }

      id = R.id.backup_to_webdav;
      Button backupToWebdav = ViewBindings.findChildViewById(rootView, id);
      if (backupToWebdav == null) {
        break missingId;
      }

      id = R.id.restore_from_webdav;
      Button restoreFromWebdav = ViewBindings.findChildViewById(rootView, id);
      if (restoreFromWebdav == null) {
        break missingId;
      }

      id = R.id.webdav_settings;
      Button webdavSettings = ViewBindings.findChildViewById(rootView, id);
      if (webdavSettings == null) {
        break missingId;
      }

      // The ScrollView cast comes after all ten lookups, so a wrong root type is reported only
      // when every child is present.
      return new LayoutBackupBinding((ScrollView) rootView, actionExport, actionImportFile,
          actionImportThroneDesktop, actionShare, backupConfigurations, backupRules, backupSettings,
          backupToWebdav, restoreFromWebdav, webdavSettings);
    }
    // The message carries the package:type/entry name of the id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
