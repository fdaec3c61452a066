/*
 * Binds the video-call layout's root and its five required views into one object, so callers read
 * them as fields instead of looking each up by id. A caller either uses inflate, which builds the
 * layout and hands the new tree to bind, or passes an already inflated tree straight to bind. bind
 * resolves the ids in field order and stops at the first one it cannot find. A returned instance
 * therefore never holds a null view.
 */
package com.evvavel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.evvavel.R;
import com.evvavel.sdk.ui.EvvavelToolbar;

/**
 * Typed handles to the views of activity_evvavel_video_call. Every field is non-null once
 * construction succeeds.
 */
public final class ActivityEvvavelVideoCallBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout publisherContainer;

  @NonNull
  public final ProgressBar publisherProgressBar;

  @NonNull
  public final EvvavelToolbar evvavelToolbar;

  @NonNull
  public final FrameLayout subscriberContainer;

  @NonNull
  public final TextView waitingMessageText;

  /**
   * Private, so instances come only from bind, after every view has been found non-null.
   */
  private ActivityEvvavelVideoCallBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout publisherContainer, @NonNull ProgressBar publisherProgressBar,
      @NonNull EvvavelToolbar evvavelToolbar, @NonNull FrameLayout subscriberContainer,
      @NonNull TextView waitingMessageText) {
    this.rootView = rootView;
    this.publisherContainer = publisherContainer;
    this.publisherProgressBar = publisherProgressBar;
    this.evvavelToolbar = evvavelToolbar;
    this.subscriberContainer = subscriberContainer;
    this.waitingMessageText = waitingMessageText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is attached
   * nowhere.
   */
  @NonNull
  public static ActivityEvvavelVideoCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEvvavelVideoCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the layout's own root, which bind needs; the
    // parent, when given, only supplies layout params, and attaching is done by the addView call
    // below.
    View root = inflater.inflate(R.layout.activity_evvavel_video_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEvvavelVideoCallBinding bind(@NonNull View rootView) {
    int id;
    // Any lookup that finds nothing breaks out to the throw below, skipping the later lookups.
    // Because id is assigned before every lookup, it still holds the id that failed.
    missingId: {
      id = R.id.publisher_container;
      FrameLayout publisherContainer = rootView.findViewById(id);
      if (publisherContainer == null) {
        break missingId;
      }

      id = R.id.publisher_progress_bar;
      ProgressBar publisherProgressBar = rootView.findViewById(id);
      if (publisherProgressBar == null) {
        break missingId;
      }

      id = R.id.evvavel_toolbar;
      EvvavelToolbar evvavelToolbar = rootView.findViewById(id);
      if (evvavelToolbar == null) {
        break missingId;
      }

      id = R.id.subscriber_container;
      FrameLayout subscriberContainer = rootView.findViewById(id);
      if (subscriberContainer == null) {
        break missingId;
      }

      id = R.id.waiting_message_text;
      TextView waitingMessageText = rootView.findViewById(id);
      if (waitingMessageText == null) {
        break missingId;
      }

      // rootView must itself be a ConstraintLayout; any other root type makes this cast throw
      // ClassCastException instead of the missing-view error.
      return new ActivityEvvavelVideoCallBinding((ConstraintLayout) rootView, publisherContainer,
          publisherProgressBar, evvavelToolbar, subscriberContainer, waitingMessageText);
    }
    // getResourceName gives the full package:type/entry name, so a missing subscriber container is
    // reported with a name ending in id/subscriber_container.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
