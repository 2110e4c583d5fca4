/*
 * Binds the views of the dialog_mountpoint layout to typed final fields: the close button, header,
 * search box, progress bar, mountpoint list and three status texts. Callers then reach them
 * without looking up ids themselves. Both inflate overloads build the view tree and pass it to
 * bind, which checks every required id beneath the root and either returns a fully populated
 * instance or throws. Every field is final and set once by the private constructor, so one
 * instance stays tied to one inflated tree.
 */
package com.selveno.rtk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selveno.rtk.R;

public final class DialogMountpointBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton buttonCloseMountpoints;

  @NonNull
  public final LinearLayout cardView;

  @NonNull
  public final RelativeLayout header;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final ProgressBar progressLoadMountpoint;

  @NonNull
  public final RecyclerView recyclerViewMountpointTable;

  @NonNull
  public final SearchView searchMountpoint;

  @NonNull
  public final TextView tvNoMountpoint;

  @NonNull
  public final TextView tvServer;

  @NonNull
  public final TextView tvServerFail;

  private DialogMountpointBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton buttonCloseMountpoints, @NonNull LinearLayout cardView,
      @NonNull RelativeLayout header, @NonNull TextView headerTitle,
      @NonNull ProgressBar progressLoadMountpoint,
      @NonNull RecyclerView recyclerViewMountpointTable, @NonNull SearchView searchMountpoint,
      @NonNull TextView tvNoMountpoint, @NonNull TextView tvServer, @NonNull TextView tvServerFail) {
    this.rootView = rootView;
    this.buttonCloseMountpoints = buttonCloseMountpoints;
    this.cardView = cardView;
    this.header = header;
    this.headerTitle = headerTitle;
    this.progressLoadMountpoint = progressLoadMountpoint;
    this.recyclerViewMountpointTable = recyclerViewMountpointTable;
    this.searchMountpoint = searchMountpoint;
    this.tvNoMountpoint = tvNoMountpoint;
    this.tvServer = tvServer;
    this.tvServerFail = tvServerFail;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMountpointBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater gives the root no parent-generated layout parameters and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMountpointBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached, so the parent only supplies the root's layout parameters. When
    // attachToParent is true the view is added below by hand, which needs a non-null parent or
    // addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.dialog_mountpoint, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup searches the views under rootView, not rootView itself, and the checks run in
   * field order. If buttonCloseMountpoints and cardView are found but header is not, the exception
   * names header and the later seven ids are never looked up.
   */
  @NonNull
  public static DialogMountpointBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.buttonCloseMountpoints;
      ImageButton buttonCloseMountpoints = ViewBindings.findChildViewById(rootView, id);
      if (buttonCloseMountpoints == null) {
        break missingId;
      }

      id = R.id.cardView;
      LinearLayout cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.header;
      RelativeLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.headerTitle;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.progressLoadMountpoint;
      ProgressBar progressLoadMountpoint = ViewBindings.findChildViewById(rootView, id);
      if (progressLoadMountpoint == null) {
        break missingId;
      }

      id = R.id.recyclerViewMountpointTable;
      RecyclerView recyclerViewMountpointTable = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewMountpointTable == null) {
        break missingId;
      }

      id = R.id.searchMountpoint;
      SearchView searchMountpoint = ViewBindings.findChildViewById(rootView, id);
      if (searchMountpoint == null) {
        break missingId;
      }

      id = R.id.tvNoMountpoint;
      TextView tvNoMountpoint = ViewBindings.findChildViewById(rootView, id);
      if (tvNoMountpoint == null) {
        break missingId;
      }

      id = R.id.tvServer;
      TextView tvServer = ViewBindings.findChildViewById(rootView, id);
      if (tvServer == null) {
        break missingId;
      }

      id = R.id.tvServerFail;
      TextView tvServerFail = ViewBindings.findChildViewById(rootView, id);
      if (tvServerFail == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded; the cast assumes the layout's root is a
      // LinearLayout and throws a ClassCastException otherwise.
      return new DialogMountpointBinding((LinearLayout) rootView, buttonCloseMountpoints, cardView,
          header, headerTitle, progressLoadMountpoint, recyclerViewMountpointTable, searchMountpoint,
          tvNoMountpoint, tvServer, tvServerFail);
    }
    // id still holds the value set just before the failed lookup, and getResourceName turns it
    // into the package:type/name form shown in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
