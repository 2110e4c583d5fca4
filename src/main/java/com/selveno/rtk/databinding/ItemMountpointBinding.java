/*
 * Binds one item_mountpoint row to typed fields for its card and its country, coordinate and
 * mountpoint texts. inflate builds the tree and hands it to bind, which checks the four ids in
 * order before the private constructor stores them. A returned instance therefore never has a null
 * field.
 */
package com.selveno.rtk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selveno.rtk.R;

public final class ItemMountpointBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CardView mountPointItem;

  @NonNull
  public final TextView txtCountry;

  @NonNull
  public final TextView txtLatLng;

  @NonNull
  public final TextView txtMountPoint;

  private ItemMountpointBinding(@NonNull ConstraintLayout rootView,
      @NonNull CardView mountPointItem, @NonNull TextView txtCountry, @NonNull TextView txtLatLng,
      @NonNull TextView txtMountPoint) {
    this.rootView = rootView;
    this.mountPointItem = mountPointItem;
    this.txtCountry = txtCountry;
    this.txtLatLng = txtLatLng;
    this.txtMountPoint = txtMountPoint;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMountpointBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMountpointBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and adds the view by hand only when asked, so parent must be non-null
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_mountpoint, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups search below rootView in field order and stop at the first miss. If mountPointItem is
   * found but txtCountry is not, the message names txtCountry and txtLatLng is never searched.
   */
  @NonNull
  public static ItemMountpointBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.mountPointItem;
      CardView mountPointItem = ViewBindings.findChildViewById(rootView, id);
      if (mountPointItem == null) {
        break missingId;
      }

      id = R.id.txtCountry;
      TextView txtCountry = ViewBindings.findChildViewById(rootView, id);
      if (txtCountry == null) {
        break missingId;
      }

      id = R.id.txtLatLng;
      TextView txtLatLng = ViewBindings.findChildViewById(rootView, id);
      if (txtLatLng == null) {
        break missingId;
      }

      id = R.id.txtMountPoint;
      TextView txtMountPoint = ViewBindings.findChildViewById(rootView, id);
      if (txtMountPoint == null) {
        break missingId;
      }

      // The cast requires the row's root to be a ConstraintLayout; any other root type throws a
      // ClassCastException here instead of the missing-view error.
      return new ItemMountpointBinding((ConstraintLayout) rootView, mountPointItem, txtCountry,
          txtLatLng, txtMountPoint);
    }
    // Converts the id of the failed lookup into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
