/*
 * Binds the item_nmea row to its two text views, one for the NMEA text and one for its timestamp.
 * inflate builds the tree and passes it to bind, which checks both ids before the private
 * constructor stores them, so returned fields are never null.
 */
package com.selveno.rtk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selveno.rtk.R;

public final class ItemNmeaBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textNmea;

  @NonNull
  public final TextView textTimestamp;

  private ItemNmeaBinding(@NonNull LinearLayout rootView, @NonNull TextView textNmea,
      @NonNull TextView textTimestamp) {
    this.rootView = rootView;
    this.textNmea = textNmea;
    this.textTimestamp = textTimestamp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNmeaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNmeaBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates detached, then adds the view only when attachToParent is true, which needs a
    // non-null parent then.
    View root = inflater.inflate(R.layout.item_nmea, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * textNmea is checked before textTimestamp, so when both are absent the message names textNmea.
   */
  @NonNull
  public static ItemNmeaBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.textNmea;
      TextView textNmea = ViewBindings.findChildViewById(rootView, id);
      if (textNmea == null) {
        break missingId;
      }

      id = R.id.textTimestamp;
      TextView textTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (textTimestamp == null) {
        break missingId;
      }

      // Reached only when both views exist; the cast requires a LinearLayout root or throws a
      // ClassCastException.
      return new ItemNmeaBinding((LinearLayout) rootView, textNmea, textTimestamp);
    }
    // id holds whichever of the two ids failed, turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
