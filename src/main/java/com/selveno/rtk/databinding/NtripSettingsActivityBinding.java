/*
 * Binds the ntrip_settings_activity layout to its close button, header and the frame that hosts
 * the NTRIP settings content. inflate builds the tree and passes it to bind, which checks the
 * three ids in order before the private constructor stores them. Fields never change afterwards.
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

public final class NtripSettingsActivityBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton buttonCloseNtripParameter;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final FrameLayout ntripSettings;

  private NtripSettingsActivityBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton buttonCloseNtripParameter, @NonNull LinearLayout header,
      @NonNull FrameLayout ntripSettings) {
    this.rootView = rootView;
    this.buttonCloseNtripParameter = buttonCloseNtripParameter;
    this.header = header;
    this.ntripSettings = ntripSettings;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NtripSettingsActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NtripSettingsActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and adds the view by hand only when attachToParent is true, so parent must
    // be non-null in that case or addView throws.
    View root = inflater.inflate(R.layout.ntrip_settings_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks run in field order and stop at the first miss, searching only beneath rootView. If the
   * close button and header exist but the frame does not, the exception names the frame's id.
   */
  @NonNull
  public static NtripSettingsActivityBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.buttonCloseNtripParameter;
      ImageButton buttonCloseNtripParameter = ViewBindings.findChildViewById(rootView, id);
      if (buttonCloseNtripParameter == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      // The resource id is ntrip_settings while the field is ntripSettings, so a missing-view
      // message shows the underscored name.
      id = R.id.ntrip_settings;
      FrameLayout ntripSettings = ViewBindings.findChildViewById(rootView, id);
      if (ntripSettings == null) {
        break missingId;
      }

      // Reached only when all three lookups succeeded; the cast requires a RelativeLayout root or
      // throws a ClassCastException.
      return new NtripSettingsActivityBinding((RelativeLayout) rootView,
          buttonCloseNtripParameter, header, ntripSettings);
    }
    // Resolves the id of the failed lookup to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
