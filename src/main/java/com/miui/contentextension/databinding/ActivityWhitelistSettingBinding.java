/*
 * Binds the whitelist settings layout to typed fields: inflate loads the layout and passes its
 * root to bind, which looks up the four required child views and builds an immutable holder, or
 * throws naming the first absent id.
 */
package com.miui.contentextension.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.miui.contentextension.R;

import miuix.recyclerview.widget.RecyclerView;

public final class ActivityWhitelistSettingBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final RecyclerView listview;

  @NonNull
  public final LinearLayout loadingView;

  @NonNull
  public final View searchView;

  private ActivityWhitelistSettingBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView emptyView, @NonNull RecyclerView listview,
      @NonNull LinearLayout loadingView, @NonNull View searchView) {
    this.rootView = rootView;
    this.emptyView = emptyView;
    this.listview = listview;
    this.loadingView = loadingView;
    this.searchView = searchView;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWhitelistSettingBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent to supply layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWhitelistSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToParent false so that root stays the layout's own root view for bind;
    // attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_whitelist_setting, parent, false);
    // A null parent with attachToParent true throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWhitelistSettingBinding bind(@NonNull View rootView) {
    // Each lookup searches the root's children; the first missing id is reported.
    int id;
    // Any break leaves this block with id still holding the lookup that failed, so control falls
    // through to the throw.
    missingId: {
      id = R.id.emptyView;
      TextView emptyView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.listview;
      RecyclerView listview = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (listview == null) {
        break missingId;
      }

      id = R.id.loadingView;
      LinearLayout loadingView = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.searchView;
      View searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      // Reached only when all four lookups succeed; rootView must be a RelativeLayout or this cast
      // throws ClassCastException.
      return new ActivityWhitelistSettingBinding((RelativeLayout) rootView, emptyView, listview,
          loadingView, searchView);
    }
    // For example, if listview is absent, id is R.id.listview and the message carries its full
    // resource name in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
