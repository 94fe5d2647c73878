/*
 * Wraps the item_history layout: a LinearLayout root with a selection CheckBox and three TextViews
 * for follow-up count, question and time. inflate builds the tree and hands it to bind. bind looks
 * the four views up by id and returns a holder only when all are present. Otherwise it throws,
 * naming the first missing one.
 */
package crash.liuyao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import crash.liuyao.R;

public final class ItemHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkboxSelect;

  @NonNull
  public final TextView textFollowUpCount;

  @NonNull
  public final TextView textQuestion;

  @NonNull
  public final TextView textTime;

  private ItemHistoryBinding(@NonNull LinearLayout rootView, @NonNull CheckBox checkboxSelect,
      @NonNull TextView textFollowUpCount, @NonNull TextView textQuestion,
      @NonNull TextView textTime) {
    this.rootView = rootView;
    this.checkboxSelect = checkboxSelect;
    this.textFollowUpCount = textFollowUpCount;
    this.textQuestion = textQuestion;
    this.textTime = textTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflate with no parent; the caller must attach getRoot.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is deferred to addView so the returned view is the item root. A true attachToParent
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.item_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHistoryBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Lookups follow field order, starting with checkboxSelect. If both checkboxSelect and
    // textTime are missing, only checkboxSelect is reported.
    missingId: {
      id = R.id.checkboxSelect;
      // The lookup's return type is inferred from the variable, so a view with this id that is not
      // a CheckBox throws ClassCastException here instead of breaking out.
      CheckBox checkboxSelect = ViewBindings.findChildViewById(rootView, id);
      if (checkboxSelect == null) {
        break missingId;
      }

      id = R.id.textFollowUpCount;
      TextView textFollowUpCount = ViewBindings.findChildViewById(rootView, id);
      if (textFollowUpCount == null) {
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

      // The item root must itself be a LinearLayout or this cast fails.
      return new ItemHistoryBinding((LinearLayout) rootView, checkboxSelect, textFollowUpCount,
          textQuestion, textTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
