/*
 * Wraps the drawer_history_item layout, a LinearLayout root with three required TextViews:
 * textModel, textQuestion and textTime. inflate builds the tree and delegates to bind, which
 * resolves each view by id and either returns a fully populated instance or throws naming the
 * first view it could not find.
 */
package crash.liuyao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import crash.liuyao.R;

public final class DrawerHistoryItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textModel;

  @NonNull
  public final TextView textQuestion;

  @NonNull
  public final TextView textTime;

  private DrawerHistoryItemBinding(@NonNull LinearLayout rootView, @NonNull TextView textModel,
      @NonNull TextView textQuestion, @NonNull TextView textTime) {
    this.rootView = rootView;
    this.textModel = textModel;
    this.textQuestion = textQuestion;
    this.textTime = textTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DrawerHistoryItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a detached inflate; the result has no parent until the caller adds getRoot
    // somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DrawerHistoryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced false here so that inflate returns the row root, which bind needs, and not
    // the parent. A true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.drawer_history_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DrawerHistoryItemBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Example: if textQuestion is absent, textModel is found first, id is left at
    // R.id.textQuestion, and the exception names that id.
    missingId: {
      id = R.id.textModel;
      TextView textModel = ViewBindings.findChildViewById(rootView, id);
      if (textModel == null) {
        break missingId;
      }

      id = R.id.textQuestion;
      TextView textQuestion = ViewBindings.findChildViewById(rootView, id);
      if (textQuestion == null) {
        break missingId;
      }

      id = R.id.textTime;
      TextView textTime = ViewBindings.findChildViewById(rootView, id);
      if (textTime == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws ClassCastException.
      return new DrawerHistoryItemBinding((LinearLayout) rootView, textModel, textQuestion,
          textTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
