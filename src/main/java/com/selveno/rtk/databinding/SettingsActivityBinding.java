/*
 * Binds the settings_activity layout to its close button, header and the frame that hosts the
 * settings content. inflate builds the tree and passes it to bind, which checks the three ids in
 * order before the private constructor stores them. A returned instance therefore has no null
 * fields.
 */
package com.selveno.rtk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selveno.rtk.R;

public final class SettingsActivityBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton buttonCloseSettings;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final FrameLayout settings;

  private SettingsActivityBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton buttonCloseSettings, @NonNull LinearLayout header,
      @NonNull FrameLayout settings) {
    this.rootView = rootView;
    this.buttonCloseSettings = buttonCloseSettings;
    this.header = header;
    this.settings = settings;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached, then adds the view only when attachToParent is true; a null parent in
    // that case makes addView throw a NullPointerException.
    View root = inflater.inflate(R.layout.settings_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups search below rootView in field order and stop at the first miss. If
   * buttonCloseSettings is missing, the message names it and header and settings are never
   * searched.
   */
  @NonNull
  public static SettingsActivityBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.buttonCloseSettings;
      ImageButton buttonCloseSettings = ViewBindings.findChildViewById(rootView, id);
      if (buttonCloseSettings == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.settings;
      FrameLayout settings = ViewBindings.findChildViewById(rootView, id);
      if (settings == null) {
        break missingId;
      }

      // Reached only when all three views exist; the cast requires a RelativeLayout root or throws
      // a ClassCastException.
      return new SettingsActivityBinding((RelativeLayout) rootView, buttonCloseSettings, header,
          settings);
    }
    // Resolves the id of the failed lookup to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
