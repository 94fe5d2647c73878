/*
 * Turns the dialog_yao_type_selection layout into a typed holder for its four LinearLayout
 * options. Both inflate overloads build the view tree and pass its root to bind. bind looks up
 * every option by id and throws if any is absent, so a returned instance always has all four
 * fields filled. Callers place getRoot in a dialog and use the option fields to attach listeners.
 */
package crash.liuyao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import crash.liuyao.R;

public final class DialogYaoTypeSelectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout optionLaoyang;

  @NonNull
  public final LinearLayout optionLaoyin;

  @NonNull
  public final LinearLayout optionShaoyang;

  @NonNull
  public final LinearLayout optionShaoyin;

  private DialogYaoTypeSelectionBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout optionLaoyang, @NonNull LinearLayout optionLaoyin,
      @NonNull LinearLayout optionShaoyang, @NonNull LinearLayout optionShaoyin) {
    this.rootView = rootView;
    this.optionLaoyang = optionLaoyang;
    this.optionLaoyin = optionLaoyin;
    this.optionShaoyang = optionShaoyang;
    this.optionShaoyin = optionShaoyin;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogYaoTypeSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the caller must add getRoot to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogYaoTypeSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the inflater derive layout params from parent, but it
    // still returns the layout's own root rather than parent. The root is added afterward. If
    // attachToParent is true with a null parent, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.dialog_yao_type_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogYaoTypeSelectionBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Lookups run in field order. A layout missing both option_laoyin and option_shaoyin reports
    // only option_laoyin.
    missingId: {
      id = R.id.option_laoyang;
      LinearLayout optionLaoyang = ViewBindings.findChildViewById(rootView, id);
      if (optionLaoyang == null) {
        break missingId;
      }

      id = R.id.option_laoyin;
      LinearLayout optionLaoyin = ViewBindings.findChildViewById(rootView, id);
      if (optionLaoyin == null) {
        break missingId;
      }

      id = R.id.option_shaoyang;
      LinearLayout optionShaoyang = ViewBindings.findChildViewById(rootView, id);
      if (optionShaoyang == null) {
        break missingId;
      }

      id = R.id.option_shaoyin;
      LinearLayout optionShaoyin = ViewBindings.findChildViewById(rootView, id);
      if (optionShaoyin == null) {
        break missingId;
      }

      // The cast requires the layout root itself to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new DialogYaoTypeSelectionBinding((LinearLayout) rootView, optionLaoyang, optionLaoyin,
          optionShaoyang, optionShaoyin);
    }
    // Converts the numeric id into its full resource name so the exception message names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
