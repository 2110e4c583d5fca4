/*
 * Binds the item_ntrip row to its two text views, one for NTRIP text and one for a timestamp.
 * inflate builds the tree and hands it to bind, which checks both ids before the private
 * constructor stores them, so a returned instance holds no null field.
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

public final class ItemNtripBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textNtrip;

  @NonNull
  public final TextView textTimestamp;

  private ItemNtripBinding(@NonNull LinearLayout rootView, @NonNull TextView textNtrip,
      @NonNull TextView textTimestamp) {
    this.rootView = rootView;
    this.textNtrip = textNtrip;
    this.textTimestamp = textTimestamp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNtripBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNtripBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached, then adds the view only when attachToParent is true, which needs a
    // non-null parent then.
    View root = inflater.inflate(R.layout.item_ntrip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * textNtrip is checked first, so when both views are absent the message names textNtrip; the
   * lookup searches beneath rootView only.
   */
  @NonNull
  public static ItemNtripBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.textNtrip;
      TextView textNtrip = ViewBindings.findChildViewById(rootView, id);
      if (textNtrip == null) {
        break missingId;
      }

      id = R.id.textTimestamp;
      TextView textTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (textTimestamp == null) {
        break missingId;
      }

      // Reached only when both views exist; the cast requires a LinearLayout root or throws a
      // ClassCastException.
      return new ItemNtripBinding((LinearLayout) rootView, textNtrip, textTimestamp);
    }
    // id holds whichever id failed, turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
