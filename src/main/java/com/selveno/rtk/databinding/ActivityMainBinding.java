/*
 * Binds the views of the activity_main layout to typed, final fields, so callers reach each view
 * without their own findViewById calls and casts. Callers go through inflate, which builds the
 * view tree from R.layout.activity_main and hands its root to bind, or call bind directly on a
 * tree that already exists. bind looks up every required child by its R.id and stops at the first
 * one that is absent, throwing with that id's resource name. If all are found, it passes them to
 * the private constructor. An instance holds only references into one tree and keeps no other
 * state, and getRoot returns that tree's top view.
 */
package com.selveno.rtk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.selveno.rtk.R;

import org.osmdroid.views.MapView;

/**
 * Each instance belongs to the single tree it was bound from; two instances made by separate
 * inflate calls point at separate views and share nothing.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The top of the bound tree, returned by getRoot; it is the same object as the public main
   * field, because bind passes the root in both places.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Like every public field below, this is assigned once in the constructor from a view that bind
   * found under the R.id of the same name, so it is never null on a built instance; it points into
   * the tree under rootView and is only useful while the caller keeps that tree.
   */
  @NonNull
  public final LinearLayout bottomNavigation;

  /**
   * The field type sets what the layout must hold: the view under this id must be a MaterialButton
   * or a subclass, otherwise the typed lookup in bind fails with a ClassCastException.
   */
  @NonNull
  public final MaterialButton buttonAddNtrip;

  /**
   * Must be a FloatingActionButton, a different class from the MaterialButton fields around it, so
   * it cannot be handled through the same field type as those buttons.
   */
  @NonNull
  public final FloatingActionButton buttonCloseMap;

  @NonNull
  public final MaterialButton buttonConnectGnssProvider;

  @NonNull
  public final MaterialButton buttonConnectNtrip;

  @NonNull
  public final MaterialButton buttonDisconnectGnssProvider;

  @NonNull
  public final MaterialButton buttonDisconnectNtrip;

  @NonNull
  public final MaterialButton buttonEditNtrip;

  @NonNull
  public final MaterialButton buttonGnssProviderConfig;

  @NonNull
  public final MaterialButton buttonGnssProviderNoSetup;

  @NonNull
  public final MaterialButton buttonGnssProviderSetup;

  @NonNull
  public final MaterialButton buttonNoNtripSetup;

  @NonNull
  public final MaterialButton buttonProviderNotMounted;

  /**
   * Despite the name prefix, only ImageView is required here and for buttonSearchNtrip, so callers
   * get ImageView methods, not button ones.
   */
  @NonNull
  public final ImageView buttonSearchNmea;

  @NonNull
  public final ImageView buttonSearchNtrip;

  /**
   * Typed as TextView, as is buttonTcpServerStop, so the layout needs only a TextView or subclass
   * under these ids; clicks go through plain View listeners.
   */
  @NonNull
  public final TextView buttonTcpServerStart;

  @NonNull
  public final TextView buttonTcpServerStop;

  /**
   * The map toggle must be a SwitchMaterial, so callers can read and set its checked state through
   * the CompoundButton methods it inherits.
   */
  @NonNull
  public final SwitchMaterial buttonToggleMapView;

  /**
   * Both search fields are EditText, which gives callers their editable text and text-change
   * listeners.
   */
  @NonNull
  public final EditText editSearchNmea;

  @NonNull
  public final EditText editSearchNtrip;

  /**
   * The icon fields are all plain ImageView, so any ImageView subclass in the layout satisfies
   * them.
   */
  @NonNull
  public final ImageView iconGnssFix;

  @NonNull
  public final ImageView iconGnssProviderState;

  @NonNull
  public final ImageView iconGnssState;

  @NonNull
  public final ImageView iconNtripDataSize;

  @NonNull
  public final ImageView iconNtripState;

  @NonNull
  public final ImageView iconOutput;

  @NonNull
  public final ImageView iconOutputLocationIntent;

  @NonNull
  public final ImageView iconOutputMockLocation;

  /**
   * layoutGnss and layoutOutput are ScrollView, while the other layout fields are LinearLayout or
   * MaterialCardView; changing a container's class in the layout means changing both this field
   * type and the local variable type in bind.
   */
  @NonNull
  public final ScrollView layoutGnss;

  @NonNull
  public final LinearLayout layoutGnssProviderConnection;

  /**
   * Three of the layout fields require a MaterialCardView rather than a plain layout class.
   */
  @NonNull
  public final MaterialCardView layoutGnssProviderSetup;

  @NonNull
  public final LinearLayout layoutHeader;

  @NonNull
  public final LinearLayout layoutNtrip;

  @NonNull
  public final LinearLayout layoutNtripConnection;

  @NonNull
  public final MaterialCardView layoutNtripSetup;

  @NonNull
  public final ScrollView layoutOutput;

  @NonNull
  public final MaterialCardView layoutOutputMockLocation;

  @NonNull
  public final LinearLayout layoutProvider;

  /**
   * Not looked up by id: bind casts the root itself to RelativeLayout and stores it here, so main
   * and getRoot() return the same object.
   */
  @NonNull
  public final RelativeLayout main;

  /**
   * The osmdroid MapView is a plain reference like the other fields; this class does not call any
   * of its lifecycle methods.
   */
  @NonNull
  public final MapView map;

  /**
   * The four nav fields are LinearLayout, as is bottomNavigation; only their presence and class
   * are checked.
   */
  @NonNull
  public final LinearLayout navGnss;

  @NonNull
  public final LinearLayout navNtrip;

  @NonNull
  public final LinearLayout navOutput;

  @NonNull
  public final LinearLayout navProvider;

  /**
   * Two RecyclerViews; the binding only finds them, so adapters and layout managers must be set by
   * callers before they show anything.
   */
  @NonNull
  public final RecyclerView recyclerViewNmea;

  @NonNull
  public final RecyclerView recyclerViewNtrip;

  /**
   * searchView and searchViewNtrip need only be FrameLayout or a subclass.
   */
  @NonNull
  public final FrameLayout searchView;

  @NonNull
  public final FrameLayout searchViewNtrip;

  /**
   * The toggle fields are ImageView, unlike buttonToggleMapView, which must be a SwitchMaterial;
   * they carry no checked state of their own.
   */
  @NonNull
  public final ImageView toggleNmeaLog;

  @NonNull
  public final ImageView toggleNtripLog;

  @NonNull
  public final ImageView toggleOutputLocationIntent;

  @NonNull
  public final ImageView toggleOutputMockLocation;

  /**
   * Every tv field from here on is a TextView, checked in bind in the same order as declared here,
   * which decides which id is reported first when several are missing.
   */
  @NonNull
  public final TextView tvAltitudeHAE;

  @NonNull
  public final TextView tvAltitudeMSL;

  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvDgpsAge;

  @NonNull
  public final TextView tvDgpsStationId;

  @NonNull
  public final TextView tvGeoidHeight;

  @NonNull
  public final TextView tvGnssFix;

  @NonNull
  public final TextView tvGnssProvider;

  @NonNull
  public final TextView tvGnssProviderState;

  @NonNull
  public final TextView tvGnssProviderStatus;

  @NonNull
  public final TextView tvGnssStatus;

  @NonNull
  public final TextView tvHAccuracy;

  @NonNull
  public final TextView tvHdop;

  @NonNull
  public final TextView tvLatitude;

  @NonNull
  public final TextView tvLongitude;

  @NonNull
  public final TextView tvMountPoint;

  @NonNull
  public final TextView tvNtripDataSize;

  @NonNull
  public final TextView tvNtripMountpoint;

  @NonNull
  public final TextView tvNtripState;

  @NonNull
  public final TextView tvNtripStatus;

  @NonNull
  public final TextView tvOutput;

  @NonNull
  public final TextView tvOutputLocationIntent;

  @NonNull
  public final TextView tvOutputMockLocation;

  @NonNull
  public final TextView tvOutputTcpAuto;

  @NonNull
  public final TextView tvOutputTcpStatus;

  @NonNull
  public final TextView tvPdop;

  @NonNull
  public final TextView tvSatellitesInFix;

  @NonNull
  public final TextView tvSatellitesInView;

  @NonNull
  public final TextView tvTcpClient;

  @NonNull
  public final TextView tvTcpServerAdress;

  @NonNull
  public final TextView tvVAccuracy;

  @NonNull
  public final TextView tvVdop;

  /**
   * Private, so bind is the only way to build an instance, and it passes a non-null view for every
   * parameter. The parameter order must match the argument list at the end of bind exactly: many
   * neighbours share a type, so swapping two TextView arguments would still compile and silently
   * bind the wrong views.
   */
  private ActivityMainBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout bottomNavigation, @NonNull MaterialButton buttonAddNtrip,
      @NonNull FloatingActionButton buttonCloseMap,
      @NonNull MaterialButton buttonConnectGnssProvider, @NonNull MaterialButton buttonConnectNtrip,
      @NonNull MaterialButton buttonDisconnectGnssProvider,
      @NonNull MaterialButton buttonDisconnectNtrip, @NonNull MaterialButton buttonEditNtrip,
      @NonNull MaterialButton buttonGnssProviderConfig,
      @NonNull MaterialButton buttonGnssProviderNoSetup,
      @NonNull MaterialButton buttonGnssProviderSetup, @NonNull MaterialButton buttonNoNtripSetup,
      @NonNull MaterialButton buttonProviderNotMounted, @NonNull ImageView buttonSearchNmea,
      @NonNull ImageView buttonSearchNtrip, @NonNull TextView buttonTcpServerStart,
      @NonNull TextView buttonTcpServerStop, @NonNull SwitchMaterial buttonToggleMapView,
      @NonNull EditText editSearchNmea, @NonNull EditText editSearchNtrip,
      @NonNull ImageView iconGnssFix, @NonNull ImageView iconGnssProviderState,
      @NonNull ImageView iconGnssState, @NonNull ImageView iconNtripDataSize,
      @NonNull ImageView iconNtripState, @NonNull ImageView iconOutput,
      @NonNull ImageView iconOutputLocationIntent, @NonNull ImageView iconOutputMockLocation,
      @NonNull ScrollView layoutGnss, @NonNull LinearLayout layoutGnssProviderConnection,
      @NonNull MaterialCardView layoutGnssProviderSetup, @NonNull LinearLayout layoutHeader,
      @NonNull LinearLayout layoutNtrip, @NonNull LinearLayout layoutNtripConnection,
      @NonNull MaterialCardView layoutNtripSetup, @NonNull ScrollView layoutOutput,
      @NonNull MaterialCardView layoutOutputMockLocation, @NonNull LinearLayout layoutProvider,
      @NonNull RelativeLayout main, @NonNull MapView map, @NonNull LinearLayout navGnss,
      @NonNull LinearLayout navNtrip, @NonNull LinearLayout navOutput,
      @NonNull LinearLayout navProvider, @NonNull RecyclerView recyclerViewNmea,
      @NonNull RecyclerView recyclerViewNtrip, @NonNull FrameLayout searchView,
      @NonNull FrameLayout searchViewNtrip, @NonNull ImageView toggleNmeaLog,
      @NonNull ImageView toggleNtripLog, @NonNull ImageView toggleOutputLocationIntent,
      @NonNull ImageView toggleOutputMockLocation, @NonNull TextView tvAltitudeHAE,
      @NonNull TextView tvAltitudeMSL, @NonNull TextView tvAppVersion, @NonNull TextView tvDgpsAge,
      @NonNull TextView tvDgpsStationId, @NonNull TextView tvGeoidHeight,
      @NonNull TextView tvGnssFix, @NonNull TextView tvGnssProvider,
      @NonNull TextView tvGnssProviderState, @NonNull TextView tvGnssProviderStatus,
      @NonNull TextView tvGnssStatus, @NonNull TextView tvHAccuracy, @NonNull TextView tvHdop,
      @NonNull TextView tvLatitude, @NonNull TextView tvLongitude, @NonNull TextView tvMountPoint,
      @NonNull TextView tvNtripDataSize, @NonNull TextView tvNtripMountpoint,
      @NonNull TextView tvNtripState, @NonNull TextView tvNtripStatus, @NonNull TextView tvOutput,
      @NonNull TextView tvOutputLocationIntent, @NonNull TextView tvOutputMockLocation,
      @NonNull TextView tvOutputTcpAuto, @NonNull TextView tvOutputTcpStatus,
      @NonNull TextView tvPdop, @NonNull TextView tvSatellitesInFix,
      @NonNull TextView tvSatellitesInView, @NonNull TextView tvTcpClient,
      @NonNull TextView tvTcpServerAdress, @NonNull TextView tvVAccuracy,
      @NonNull TextView tvVdop) {
    // Plain assignments with no checks of their own; all nullness and type checks have already
    // happened in bind.
    this.rootView = rootView;
    this.bottomNavigation = bottomNavigation;
    this.buttonAddNtrip = buttonAddNtrip;
    this.buttonCloseMap = buttonCloseMap;
    this.buttonConnectGnssProvider = buttonConnectGnssProvider;
    this.buttonConnectNtrip = buttonConnectNtrip;
    this.buttonDisconnectGnssProvider = buttonDisconnectGnssProvider;
    this.buttonDisconnectNtrip = buttonDisconnectNtrip;
    this.buttonEditNtrip = buttonEditNtrip;
    this.buttonGnssProviderConfig = buttonGnssProviderConfig;
    this.buttonGnssProviderNoSetup = buttonGnssProviderNoSetup;
    this.buttonGnssProviderSetup = buttonGnssProviderSetup;
    this.buttonNoNtripSetup = buttonNoNtripSetup;
    this.buttonProviderNotMounted = buttonProviderNotMounted;
    this.buttonSearchNmea = buttonSearchNmea;
    this.buttonSearchNtrip = buttonSearchNtrip;
    this.buttonTcpServerStart = buttonTcpServerStart;
    this.buttonTcpServerStop = buttonTcpServerStop;
    this.buttonToggleMapView = buttonToggleMapView;
    this.editSearchNmea = editSearchNmea;
    this.editSearchNtrip = editSearchNtrip;
    this.iconGnssFix = iconGnssFix;
    this.iconGnssProviderState = iconGnssProviderState;
    this.iconGnssState = iconGnssState;
    this.iconNtripDataSize = iconNtripDataSize;
    this.iconNtripState = iconNtripState;
    this.iconOutput = iconOutput;
    this.iconOutputLocationIntent = iconOutputLocationIntent;
    this.iconOutputMockLocation = iconOutputMockLocation;
    this.layoutGnss = layoutGnss;
    this.layoutGnssProviderConnection = layoutGnssProviderConnection;
    this.layoutGnssProviderSetup = layoutGnssProviderSetup;
    this.layoutHeader = layoutHeader;
    this.layoutNtrip = layoutNtrip;
    this.layoutNtripConnection = layoutNtripConnection;
    this.layoutNtripSetup = layoutNtripSetup;
    this.layoutOutput = layoutOutput;
    this.layoutOutputMockLocation = layoutOutputMockLocation;
    this.layoutProvider = layoutProvider;
    // Receives the same reference as rootView above.
    this.main = main;
    this.map = map;
    this.navGnss = navGnss;
    this.navNtrip = navNtrip;
    this.navOutput = navOutput;
    this.navProvider = navProvider;
    this.recyclerViewNmea = recyclerViewNmea;
    this.recyclerViewNtrip = recyclerViewNtrip;
    this.searchView = searchView;
    this.searchViewNtrip = searchViewNtrip;
    this.toggleNmeaLog = toggleNmeaLog;
    this.toggleNtripLog = toggleNtripLog;
    this.toggleOutputLocationIntent = toggleOutputLocationIntent;
    this.toggleOutputMockLocation = toggleOutputMockLocation;
    this.tvAltitudeHAE = tvAltitudeHAE;
    this.tvAltitudeMSL = tvAltitudeMSL;
    this.tvAppVersion = tvAppVersion;
    this.tvDgpsAge = tvDgpsAge;
    this.tvDgpsStationId = tvDgpsStationId;
    this.tvGeoidHeight = tvGeoidHeight;
    this.tvGnssFix = tvGnssFix;
    this.tvGnssProvider = tvGnssProvider;
    this.tvGnssProviderState = tvGnssProviderState;
    this.tvGnssProviderStatus = tvGnssProviderStatus;
    this.tvGnssStatus = tvGnssStatus;
    this.tvHAccuracy = tvHAccuracy;
    this.tvHdop = tvHdop;
    this.tvLatitude = tvLatitude;
    this.tvLongitude = tvLongitude;
    this.tvMountPoint = tvMountPoint;
    this.tvNtripDataSize = tvNtripDataSize;
    this.tvNtripMountpoint = tvNtripMountpoint;
    this.tvNtripState = tvNtripState;
    this.tvNtripStatus = tvNtripStatus;
    this.tvOutput = tvOutput;
    this.tvOutputLocationIntent = tvOutputLocationIntent;
    this.tvOutputMockLocation = tvOutputMockLocation;
    this.tvOutputTcpAuto = tvOutputTcpAuto;
    this.tvOutputTcpStatus = tvOutputTcpStatus;
    this.tvPdop = tvPdop;
    this.tvSatellitesInFix = tvSatellitesInFix;
    this.tvSatellitesInView = tvSatellitesInView;
    this.tvTcpClient = tvTcpClient;
    this.tvTcpServerAdress = tvTcpServerAdress;
    this.tvVAccuracy = tvVAccuracy;
    this.tvVdop = tvVdop;
  }

  /**
   * Satisfies ViewBinding; the narrower RelativeLayout return type lets callers use the root as a
   * RelativeLayout without a cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the stored root rather than doing a fresh lookup, so repeated calls give the same
    // object.
    return rootView;
  }

  /**
   * Form with no parent: the caller places the returned root itself, for instance by passing
   * getRoot() to setContentView.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflated root gets no layout params from a parent, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates and binds in one step; parent may be null only when attachToParent is false.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attaching, so LayoutInflater returns the layout's own root instead
    // of parent; a non-null parent still supplies the layout params for that root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attaching is done by hand after inflation; with attachToParent true and a null parent,
    // parent.addView throws a NullPointerException. The root is added before bind runs, so if bind
    // then throws, the root is already a child of parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind searches only below the root, so it works the same whether or not the root has just
    // been attached.
    return bind(root);
  }

  /**
   * Accepts any tree whose root is a RelativeLayout and that holds every required id below it,
   * whether it came from inflate or from elsewhere.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Any missing view jumps out of the block with its id, which is reported below.
    int id;
    // The labeled block sends every failed lookup through one break to a single error path, with
    // id already holding the id that failed; on success the block ends in a return, so the code
    // after it runs only on failure.
    missingId: {
      // id is set before each lookup, not after, so at the moment of a break it names the view
      // just searched for. Example: if bottomNavigation is found but buttonAddNtrip is not, id
      // equals R.id.buttonAddNtrip when control reaches the throw.
      id = R.id.bottomNavigation;
      // findChildViewById searches the children of rootView and their descendants. The generic
      // result takes its type from the variable, so a view of another class under this id raises
      // ClassCastException here rather than the missing-view error.
      LinearLayout bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      // Lookups run in field order and stop at the first null, so when several views are missing
      // only the first in this order is reported; fixing it can reveal the next.
      id = R.id.buttonAddNtrip;
      MaterialButton buttonAddNtrip = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddNtrip == null) {
        break missingId;
      }

      id = R.id.buttonCloseMap;
      FloatingActionButton buttonCloseMap = ViewBindings.findChildViewById(rootView, id);
      if (buttonCloseMap == null) {
        break missingId;
      }

      id = R.id.buttonConnectGnssProvider;
      MaterialButton buttonConnectGnssProvider = ViewBindings.findChildViewById(rootView, id);
      if (buttonConnectGnssProvider == null) {
        break missingId;
      }

      id = R.id.buttonConnectNtrip;
      MaterialButton buttonConnectNtrip = ViewBindings.findChildViewById(rootView, id);
      if (buttonConnectNtrip == null) {
        break missingId;
      }

      id = R.id.buttonDisconnectGnssProvider;
      MaterialButton buttonDisconnectGnssProvider = ViewBindings.findChildViewById(rootView, id);
      if (buttonDisconnectGnssProvider == null) {
        break missingId;
      }

      id = R.id.buttonDisconnectNtrip;
      MaterialButton buttonDisconnectNtrip = ViewBindings.findChildViewById(rootView, id);
      if (buttonDisconnectNtrip == null) {
        break missingId;
      }

      id = R.id.buttonEditNtrip;
      MaterialButton buttonEditNtrip = ViewBindings.findChildViewById(rootView, id);
      if (buttonEditNtrip == null) {
        break missingId;
      }

      id = R.id.buttonGnssProviderConfig;
      MaterialButton buttonGnssProviderConfig = ViewBindings.findChildViewById(rootView, id);
      if (buttonGnssProviderConfig == null) {
        break missingId;
      }

      id = R.id.buttonGnssProviderNoSetup;
      MaterialButton buttonGnssProviderNoSetup = ViewBindings.findChildViewById(rootView, id);
      if (buttonGnssProviderNoSetup == null) {
        break missingId;
      }

      id = R.id.buttonGnssProviderSetup;
      MaterialButton buttonGnssProviderSetup = ViewBindings.findChildViewById(rootView, id);
      if (buttonGnssProviderSetup == null) {
        break missingId;
      }

      id = R.id.buttonNoNtripSetup;
      MaterialButton buttonNoNtripSetup = ViewBindings.findChildViewById(rootView, id);
      if (buttonNoNtripSetup == null) {
        break missingId;
      }

      id = R.id.buttonProviderNotMounted;
      MaterialButton buttonProviderNotMounted = ViewBindings.findChildViewById(rootView, id);
      if (buttonProviderNotMounted == null) {
        break missingId;
      }

      // Looked up as ImageView, matching the field type, not as a button class.
      id = R.id.buttonSearchNmea;
      ImageView buttonSearchNmea = ViewBindings.findChildViewById(rootView, id);
      if (buttonSearchNmea == null) {
        break missingId;
      }

      id = R.id.buttonSearchNtrip;
      ImageView buttonSearchNtrip = ViewBindings.findChildViewById(rootView, id);
      if (buttonSearchNtrip == null) {
        break missingId;
      }

      // Looked up as TextView, so a button subclass in the layout also passes, since Button
      // extends TextView.
      id = R.id.buttonTcpServerStart;
      TextView buttonTcpServerStart = ViewBindings.findChildViewById(rootView, id);
      if (buttonTcpServerStart == null) {
        break missingId;
      }

      id = R.id.buttonTcpServerStop;
      TextView buttonTcpServerStop = ViewBindings.findChildViewById(rootView, id);
      if (buttonTcpServerStop == null) {
        break missingId;
      }

      // A plain Switch or CheckBox under this id would fail the cast; the view must be a
      // SwitchMaterial or subclass.
      id = R.id.buttonToggleMapView;
      SwitchMaterial buttonToggleMapView = ViewBindings.findChildViewById(rootView, id);
      if (buttonToggleMapView == null) {
        break missingId;
      }

      id = R.id.editSearchNmea;
      EditText editSearchNmea = ViewBindings.findChildViewById(rootView, id);
      if (editSearchNmea == null) {
        break missingId;
      }

      id = R.id.editSearchNtrip;
      EditText editSearchNtrip = ViewBindings.findChildViewById(rootView, id);
      if (editSearchNtrip == null) {
        break missingId;
      }

      id = R.id.iconGnssFix;
      ImageView iconGnssFix = ViewBindings.findChildViewById(rootView, id);
      if (iconGnssFix == null) {
        break missingId;
      }

      id = R.id.iconGnssProviderState;
      ImageView iconGnssProviderState = ViewBindings.findChildViewById(rootView, id);
      if (iconGnssProviderState == null) {
        break missingId;
      }

      id = R.id.iconGnssState;
      ImageView iconGnssState = ViewBindings.findChildViewById(rootView, id);
      if (iconGnssState == null) {
        break missingId;
      }

      id = R.id.iconNtripDataSize;
      ImageView iconNtripDataSize = ViewBindings.findChildViewById(rootView, id);
      if (iconNtripDataSize == null) {
        break missingId;
      }

      id = R.id.iconNtripState;
      ImageView iconNtripState = ViewBindings.findChildViewById(rootView, id);
      if (iconNtripState == null) {
        break missingId;
      }

      id = R.id.iconOutput;
      ImageView iconOutput = ViewBindings.findChildViewById(rootView, id);
      if (iconOutput == null) {
        break missingId;
      }

      id = R.id.iconOutputLocationIntent;
      ImageView iconOutputLocationIntent = ViewBindings.findChildViewById(rootView, id);
      if (iconOutputLocationIntent == null) {
        break missingId;
      }

      id = R.id.iconOutputMockLocation;
      ImageView iconOutputMockLocation = ViewBindings.findChildViewById(rootView, id);
      if (iconOutputMockLocation == null) {
        break missingId;
      }

      // Must be a ScrollView; a LinearLayout under this id would throw ClassCastException at this
      // assignment.
      id = R.id.layoutGnss;
      ScrollView layoutGnss = ViewBindings.findChildViewById(rootView, id);
      if (layoutGnss == null) {
        break missingId;
      }

      id = R.id.layoutGnssProviderConnection;
      LinearLayout layoutGnssProviderConnection = ViewBindings.findChildViewById(rootView, id);
      if (layoutGnssProviderConnection == null) {
        break missingId;
      }

      // Must be a MaterialCardView; the same holds for layoutNtripSetup and
      // layoutOutputMockLocation below.
      id = R.id.layoutGnssProviderSetup;
      MaterialCardView layoutGnssProviderSetup = ViewBindings.findChildViewById(rootView, id);
      if (layoutGnssProviderSetup == null) {
        break missingId;
      }

      id = R.id.layoutHeader;
      LinearLayout layoutHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeader == null) {
        break missingId;
      }

      id = R.id.layoutNtrip;
      LinearLayout layoutNtrip = ViewBindings.findChildViewById(rootView, id);
      if (layoutNtrip == null) {
        break missingId;
      }

      id = R.id.layoutNtripConnection;
      LinearLayout layoutNtripConnection = ViewBindings.findChildViewById(rootView, id);
      if (layoutNtripConnection == null) {
        break missingId;
      }

      id = R.id.layoutNtripSetup;
      MaterialCardView layoutNtripSetup = ViewBindings.findChildViewById(rootView, id);
      if (layoutNtripSetup == null) {
        break missingId;
      }

      id = R.id.layoutOutput;
      ScrollView layoutOutput = ViewBindings.findChildViewById(rootView, id);
      if (layoutOutput == null) {
        break missingId;
      }

      id = R.id.layoutOutputMockLocation;
      MaterialCardView layoutOutputMockLocation = ViewBindings.findChildViewById(rootView, id);
      if (layoutOutputMockLocation == null) {
        break missingId;
      }

      id = R.id.layoutProvider;
      LinearLayout layoutProvider = ViewBindings.findChildViewById(rootView, id);
      if (layoutProvider == null) {
        break missingId;
      }

      // The root is not searched for; it is cast to RelativeLayout here. This line is reached only
      // after all earlier lookups succeeded, and if the root is some other class it throws
      // ClassCastException, so the later lookups and the missing-id message never run.
      RelativeLayout main = (RelativeLayout) rootView;

      // Must be an osmdroid MapView; lookups resume under rootView after the root cast.
      id = R.id.map;
      MapView map = ViewBindings.findChildViewById(rootView, id);
      if (map == null) {
        break missingId;
      }

      id = R.id.navGnss;
      LinearLayout navGnss = ViewBindings.findChildViewById(rootView, id);
      if (navGnss == null) {
        break missingId;
      }

      id = R.id.navNtrip;
      LinearLayout navNtrip = ViewBindings.findChildViewById(rootView, id);
      if (navNtrip == null) {
        break missingId;
      }

      id = R.id.navOutput;
      LinearLayout navOutput = ViewBindings.findChildViewById(rootView, id);
      if (navOutput == null) {
        break missingId;
      }

      id = R.id.navProvider;
      LinearLayout navProvider = ViewBindings.findChildViewById(rootView, id);
      if (navProvider == null) {
        break missingId;
      }

      // Both RecyclerView ids must be present even if a caller never gives them an adapter.
      id = R.id.recyclerViewNmea;
      RecyclerView recyclerViewNmea = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewNmea == null) {
        break missingId;
      }

      id = R.id.recyclerViewNtrip;
      RecyclerView recyclerViewNtrip = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewNtrip == null) {
        break missingId;
      }

      id = R.id.searchView;
      FrameLayout searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.searchViewNtrip;
      FrameLayout searchViewNtrip = ViewBindings.findChildViewById(rootView, id);
      if (searchViewNtrip == null) {
        break missingId;
      }

      // The four toggle lookups require ImageView only.
      id = R.id.toggleNmeaLog;
      ImageView toggleNmeaLog = ViewBindings.findChildViewById(rootView, id);
      if (toggleNmeaLog == null) {
        break missingId;
      }

      id = R.id.toggleNtripLog;
      ImageView toggleNtripLog = ViewBindings.findChildViewById(rootView, id);
      if (toggleNtripLog == null) {
        break missingId;
      }

      id = R.id.toggleOutputLocationIntent;
      ImageView toggleOutputLocationIntent = ViewBindings.findChildViewById(rootView, id);
      if (toggleOutputLocationIntent == null) {
        break missingId;
      }

      id = R.id.toggleOutputMockLocation;
      ImageView toggleOutputMockLocation = ViewBindings.findChildViewById(rootView, id);
      if (toggleOutputMockLocation == null) {
        break missingId;
      }

      // The TextView block starts here; any TextView subclass, including EditText or a button
      // class, passes these casts.
      id = R.id.tvAltitudeHAE;
      TextView tvAltitudeHAE = ViewBindings.findChildViewById(rootView, id);
      if (tvAltitudeHAE == null) {
        break missingId;
      }

      id = R.id.tvAltitudeMSL;
      TextView tvAltitudeMSL = ViewBindings.findChildViewById(rootView, id);
      if (tvAltitudeMSL == null) {
        break missingId;
      }

      id = R.id.tvAppVersion;
      TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVersion == null) {
        break missingId;
      }

      id = R.id.tvDgpsAge;
      TextView tvDgpsAge = ViewBindings.findChildViewById(rootView, id);
      if (tvDgpsAge == null) {
        break missingId;
      }

      id = R.id.tvDgpsStationId;
      TextView tvDgpsStationId = ViewBindings.findChildViewById(rootView, id);
      if (tvDgpsStationId == null) {
        break missingId;
      }

      id = R.id.tvGeoidHeight;
      TextView tvGeoidHeight = ViewBindings.findChildViewById(rootView, id);
      if (tvGeoidHeight == null) {
        break missingId;
      }

      // tvGnssFix is a TextView, separate from iconGnssFix above; both ids must be present.
      id = R.id.tvGnssFix;
      TextView tvGnssFix = ViewBindings.findChildViewById(rootView, id);
      if (tvGnssFix == null) {
        break missingId;
      }

      id = R.id.tvGnssProvider;
      TextView tvGnssProvider = ViewBindings.findChildViewById(rootView, id);
      if (tvGnssProvider == null) {
        break missingId;
      }

      id = R.id.tvGnssProviderState;
      TextView tvGnssProviderState = ViewBindings.findChildViewById(rootView, id);
      if (tvGnssProviderState == null) {
        break missingId;
      }

      id = R.id.tvGnssProviderStatus;
      TextView tvGnssProviderStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvGnssProviderStatus == null) {
        break missingId;
      }

      id = R.id.tvGnssStatus;
      TextView tvGnssStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvGnssStatus == null) {
        break missingId;
      }

      id = R.id.tvHAccuracy;
      TextView tvHAccuracy = ViewBindings.findChildViewById(rootView, id);
      if (tvHAccuracy == null) {
        break missingId;
      }

      id = R.id.tvHdop;
      TextView tvHdop = ViewBindings.findChildViewById(rootView, id);
      if (tvHdop == null) {
        break missingId;
      }

      id = R.id.tvLatitude;
      TextView tvLatitude = ViewBindings.findChildViewById(rootView, id);
      if (tvLatitude == null) {
        break missingId;
      }

      id = R.id.tvLongitude;
      TextView tvLongitude = ViewBindings.findChildViewById(rootView, id);
      if (tvLongitude == null) {
        break missingId;
      }

      id = R.id.tvMountPoint;
      TextView tvMountPoint = ViewBindings.findChildViewById(rootView, id);
      if (tvMountPoint == null) {
        break missingId;
      }

      // The four NTRIP text views are looked up in declaration order, so a missing tvNtripDataSize
      // is reported before a missing tvNtripStatus.
      id = R.id.tvNtripDataSize;
      TextView tvNtripDataSize = ViewBindings.findChildViewById(rootView, id);
      if (tvNtripDataSize == null) {
        break missingId;
      }

      id = R.id.tvNtripMountpoint;
      TextView tvNtripMountpoint = ViewBindings.findChildViewById(rootView, id);
      if (tvNtripMountpoint == null) {
        break missingId;
      }

      id = R.id.tvNtripState;
      TextView tvNtripState = ViewBindings.findChildViewById(rootView, id);
      if (tvNtripState == null) {
        break missingId;
      }

      id = R.id.tvNtripStatus;
      TextView tvNtripStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvNtripStatus == null) {
        break missingId;
      }

      id = R.id.tvOutput;
      TextView tvOutput = ViewBindings.findChildViewById(rootView, id);
      if (tvOutput == null) {
        break missingId;
      }

      id = R.id.tvOutputLocationIntent;
      TextView tvOutputLocationIntent = ViewBindings.findChildViewById(rootView, id);
      if (tvOutputLocationIntent == null) {
        break missingId;
      }

      id = R.id.tvOutputMockLocation;
      TextView tvOutputMockLocation = ViewBindings.findChildViewById(rootView, id);
      if (tvOutputMockLocation == null) {
        break missingId;
      }

      id = R.id.tvOutputTcpAuto;
      TextView tvOutputTcpAuto = ViewBindings.findChildViewById(rootView, id);
      if (tvOutputTcpAuto == null) {
        break missingId;
      }

      id = R.id.tvOutputTcpStatus;
      TextView tvOutputTcpStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvOutputTcpStatus == null) {
        break missingId;
      }

      id = R.id.tvPdop;
      TextView tvPdop = ViewBindings.findChildViewById(rootView, id);
      if (tvPdop == null) {
        break missingId;
      }

      id = R.id.tvSatellitesInFix;
      TextView tvSatellitesInFix = ViewBindings.findChildViewById(rootView, id);
      if (tvSatellitesInFix == null) {
        break missingId;
      }

      id = R.id.tvSatellitesInView;
      TextView tvSatellitesInView = ViewBindings.findChildViewById(rootView, id);
      if (tvSatellitesInView == null) {
        break missingId;
      }

      // tvTcpClient and tvTcpServerAdress use these exact id names, so the layout must spell the
      // ids the same way.
      id = R.id.tvTcpClient;
      TextView tvTcpClient = ViewBindings.findChildViewById(rootView, id);
      if (tvTcpClient == null) {
        break missingId;
      }

      id = R.id.tvTcpServerAdress;
      TextView tvTcpServerAdress = ViewBindings.findChildViewById(rootView, id);
      if (tvTcpServerAdress == null) {
        break missingId;
      }

      id = R.id.tvVAccuracy;
      TextView tvVAccuracy = ViewBindings.findChildViewById(rootView, id);
      if (tvVAccuracy == null) {
        break missingId;
      }

      // The last lookup: if only this view is missing, every lookup above has still run before the
      // break.
      id = R.id.tvVdop;
      TextView tvVdop = ViewBindings.findChildViewById(rootView, id);
      if (tvVdop == null) {
        break missingId;
      }

      // Reached only when every lookup returned non-null. rootView is cast again, which cannot
      // fail here because the same cast already succeeded when main was set.
      return new ActivityMainBinding((RelativeLayout) rootView, bottomNavigation, buttonAddNtrip,
          buttonCloseMap, buttonConnectGnssProvider, buttonConnectNtrip,
          buttonDisconnectGnssProvider, buttonDisconnectNtrip, buttonEditNtrip,
          buttonGnssProviderConfig, buttonGnssProviderNoSetup, buttonGnssProviderSetup,
          buttonNoNtripSetup, buttonProviderNotMounted, buttonSearchNmea, buttonSearchNtrip,
          buttonTcpServerStart, buttonTcpServerStop, buttonToggleMapView, editSearchNmea,
          editSearchNtrip, iconGnssFix, iconGnssProviderState, iconGnssState, iconNtripDataSize,
          iconNtripState, iconOutput, iconOutputLocationIntent, iconOutputMockLocation, layoutGnss,
          layoutGnssProviderConnection, layoutGnssProviderSetup, layoutHeader, layoutNtrip,
          layoutNtripConnection, layoutNtripSetup, layoutOutput, layoutOutputMockLocation,
          layoutProvider, main, map, navGnss, navNtrip, navOutput, navProvider, recyclerViewNmea,
          recyclerViewNtrip, searchView, searchViewNtrip, toggleNmeaLog, toggleNtripLog,
          toggleOutputLocationIntent, toggleOutputMockLocation, tvAltitudeHAE, tvAltitudeMSL,
          tvAppVersion, tvDgpsAge, tvDgpsStationId, tvGeoidHeight, tvGnssFix, tvGnssProvider,
          tvGnssProviderState, tvGnssProviderStatus, tvGnssStatus, tvHAccuracy, tvHdop, tvLatitude,
          tvLongitude, tvMountPoint, tvNtripDataSize, tvNtripMountpoint, tvNtripState,
          tvNtripStatus, tvOutput, tvOutputLocationIntent, tvOutputMockLocation, tvOutputTcpAuto,
          tvOutputTcpStatus, tvPdop, tvSatellitesInFix, tvSatellitesInView, tvTcpClient,
          tvTcpServerAdress, tvVAccuracy, tvVdop);
    }
    // getResourceName turns the numeric id into its full resource name in package:type/entry form,
    // so the message names the view instead of showing an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // No binding is created on this path; a caller that catches the exception gets only the
    // message naming the missing id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
