/*
 * Turns the activity_evvavel_settings layout into an object whose fields are its required views:
 * several LinearLayouts, TextViews and the toolbar. inflate builds the tree from the layout
 * resource and passes its root to bind, which can also be called on an existing tree. bind looks
 * up each ID in turn under the root and creates the binding through the private constructor only
 * when all are found. Otherwise it throws a NullPointerException naming the first ID it could not
 * find.
 */
package com.evvavel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.evvavel.R;
import com.evvavel.sdk.ui.EvvavelToolbar;

/**
 * Holds the views of activity_evvavel_settings. All are found once in bind and kept in final
 * fields, so later changes to the tree are not reflected.
 */
public final class ActivityEvvavelSettingsBinding implements ViewBinding {
  /**
   * Top view of the tree, cast in bind from the View passed in; getRoot hands it back as a
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView appAccount;

  @NonNull
  public final LinearLayout appCopyright;

  @NonNull
  public final TextView appInfo;

  @NonNull
  public final LinearLayout appPrivacy;

  @NonNull
  public final LinearLayout appTerms;

  @NonNull
  public final LinearLayout appUserName;

  @NonNull
  public final LinearLayout appVersion;

  @NonNull
  public final TextView appVersionTextView;

  @NonNull
  public final TextView copyrightLabelEvvavel;

  @NonNull
  public final TextView privacyBtnLabel;

  @NonNull
  public final EvvavelToolbar evvavelToolbar;

  @NonNull
  public final LinearLayout signOutButton;

  @NonNull
  public final TextView signOutLabel;

  @NonNull
  public final TextView termsBtnLabel;

  @NonNull
  public final TextView tvCopyrightLabel;

  @NonNull
  public final TextView tvVersionLabel;

  @NonNull
  public final TextView userAccountName;

  @NonNull
  public final TextView userNameTitle;

  /**
   * Private and reached only from bind, which null-checks every argument before passing it, so no
   * field can be null.
   */
  private ActivityEvvavelSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView appAccount, @NonNull LinearLayout appCopyright, @NonNull TextView appInfo,
      @NonNull LinearLayout appPrivacy, @NonNull LinearLayout appTerms,
      @NonNull LinearLayout appUserName, @NonNull LinearLayout appVersion,
      @NonNull TextView appVersionTextView, @NonNull TextView copyrightLabelEvvavel,
      @NonNull TextView privacyBtnLabel, @NonNull EvvavelToolbar evvavelToolbar,
      @NonNull LinearLayout signOutButton, @NonNull TextView signOutLabel,
      @NonNull TextView termsBtnLabel, @NonNull TextView tvCopyrightLabel,
      @NonNull TextView tvVersionLabel, @NonNull TextView userAccountName,
      @NonNull TextView userNameTitle) {
    this.rootView = rootView;
    this.appAccount = appAccount;
    this.appCopyright = appCopyright;
    this.appInfo = appInfo;
    this.appPrivacy = appPrivacy;
    this.appTerms = appTerms;
    this.appUserName = appUserName;
    this.appVersion = appVersion;
    this.appVersionTextView = appVersionTextView;
    this.copyrightLabelEvvavel = copyrightLabelEvvavel;
    this.privacyBtnLabel = privacyBtnLabel;
    this.evvavelToolbar = evvavelToolbar;
    this.signOutButton = signOutButton;
    this.signOutLabel = signOutLabel;
    this.termsBtnLabel = termsBtnLabel;
    this.tvCopyrightLabel = tvCopyrightLabel;
    this.tvVersionLabel = tvVersionLabel;
    this.userAccountName = userAccountName;
    this.userNameTitle = userNameTitle;
  }

  /**
   * Narrows the View return type of ViewBinding.getRoot to ConstraintLayout; the value is the root
   * given to bind.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for the three-argument inflate with a null parent and attachToParent false, so the
   * new tree is not added to any view group.
   */
  @NonNull
  public static ActivityEvvavelSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing attachToParent true with a null parent fails at parent.addView.
   */
  @NonNull
  public static ActivityEvvavelSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false keeps the return value as the layout's root, which bind needs to
    // cast to ConstraintLayout; with attach true the inflater would return the parent instead.
    View root = inflater.inflate(R.layout.activity_evvavel_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEvvavelSettingsBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing ends the lookup.
    int id;
    // A failed check breaks out with id left at the ID just tried, and the lines after the block
    // report it. Lookups stop at the first absent view, so if app_info and user_name_title are
    // both missing, only app_info is named.
    missingId: {
      id = R.id.app_account;
      // findViewById searches rootView itself as well as its descendants for a view with this ID.
      TextView appAccount = rootView.findViewById(id);
      if (appAccount == null) {
        break missingId;
      }

      id = R.id.app_copyright;
      LinearLayout appCopyright = rootView.findViewById(id);
      if (appCopyright == null) {
        break missingId;
      }

      id = R.id.app_info;
      TextView appInfo = rootView.findViewById(id);
      if (appInfo == null) {
        break missingId;
      }

      id = R.id.app_privacy;
      LinearLayout appPrivacy = rootView.findViewById(id);
      if (appPrivacy == null) {
        break missingId;
      }

      id = R.id.app_terms;
      LinearLayout appTerms = rootView.findViewById(id);
      if (appTerms == null) {
        break missingId;
      }

      id = R.id.app_user_name;
      LinearLayout appUserName = rootView.findViewById(id);
      if (appUserName == null) {
        break missingId;
      }

      id = R.id.app_version;
      LinearLayout appVersion = rootView.findViewById(id);
      if (appVersion == null) {
        break missingId;
      }

      id = R.id.app_version_text_view;
      TextView appVersionTextView = rootView.findViewById(id);
      if (appVersionTextView == null) {
        break missingId;
      }

      id = R.id.copyright_label_evvavel;
      TextView copyrightLabelEvvavel = rootView.findViewById(id);
      if (copyrightLabelEvvavel == null) {
        break missingId;
      }

      id = R.id.privacy_btn_label;
      TextView privacyBtnLabel = rootView.findViewById(id);
      if (privacyBtnLabel == null) {
        break missingId;
      }

      // evvavel_toolbar must be a EvvavelToolbar. A view of another type under this ID fails with
      // ClassCastException, not with the missing-view message.
      id = R.id.evvavel_toolbar;
      EvvavelToolbar evvavelToolbar = rootView.findViewById(id);
      if (evvavelToolbar == null) {
        break missingId;
      }

      id = R.id.sign_out_button;
      LinearLayout signOutButton = rootView.findViewById(id);
      if (signOutButton == null) {
        break missingId;
      }

      id = R.id.sign_out_label;
      TextView signOutLabel = rootView.findViewById(id);
      if (signOutLabel == null) {
        break missingId;
      }

      id = R.id.terms_btn_label;
      TextView termsBtnLabel = rootView.findViewById(id);
      if (termsBtnLabel == null) {
        break missingId;
      }

      id = R.id.tv_copyright_label;
      TextView tvCopyrightLabel = rootView.findViewById(id);
      if (tvCopyrightLabel == null) {
        break missingId;
      }

      id = R.id.tv_version_label;
      TextView tvVersionLabel = rootView.findViewById(id);
      if (tvVersionLabel == null) {
        break missingId;
      }

      id = R.id.user_account_name;
      TextView userAccountName = rootView.findViewById(id);
      if (userAccountName == null) {
        break missingId;
      }

      id = R.id.user_name_title;
      TextView userNameTitle = rootView.findViewById(id);
      if (userNameTitle == null) {
        break missingId;
      }

      // Runs only after every check above. The cast of rootView throws ClassCastException if the
      // root is not a ConstraintLayout, even though all lookups succeeded.
      return new ActivityEvvavelSettingsBinding((ConstraintLayout) rootView, appAccount,
          appCopyright, appInfo, appPrivacy, appTerms, appUserName, appVersion, appVersionTextView,
          copyrightLabelEvvavel, privacyBtnLabel, evvavelToolbar, signOutButton, signOutLabel,
          termsBtnLabel, tvCopyrightLabel, tvVersionLabel, userAccountName, userNameTitle);
    }
    // getResourceName converts the numeric ID into a package:type/entry name, and this becomes the
    // NullPointerException message. For example, the name ends in id/sign_out_label when that view
    // is the first one missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
