/*
 * Wraps an inflated layout whose root is a LinearLayout and exposes five of its children as final
 * fields: two MaterialButtons, two Spinners and a TextView. Both inflate overloads inflate
 * R.layout.dialog_model_selection and pass the root to bind. bind looks up every child by id and
 * builds the holder only when all five are found, so a holder never has a null field.
 */
package crash.liuyao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import crash.liuyao.R;

/**
 * 模型选择对话框布局的ViewBinding类
 */
public final class DialogModelSelectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnConfirm;

  @NonNull
  public final Spinner spinnerModel;

  @NonNull
  public final Spinner spinnerProvider;

  @NonNull
  public final TextView textModelInfo;

  /**
   * Private, so instances come only from bind, after each view has been found.
   */
  private DialogModelSelectionBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnConfirm,
      @NonNull Spinner spinnerModel, @NonNull Spinner spinnerProvider,
      @NonNull TextView textModelInfo) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.spinnerModel = spinnerModel;
    this.spinnerProvider = spinnerProvider;
    this.textModelInfo = textModelInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogModelSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogModelSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the layout's own root rather than
    // the parent, which is what bind needs. The parent is still passed so its layout params apply.
    // A true flag needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.dialog_model_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogModelSelectionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is written before each lookup, so on a break it still holds the id of the first view not
    // found. The checks run in the order btnCancel, btnConfirm, spinnerModel, spinnerProvider,
    // textModelInfo.
    missingId: {
      id = R.id.btnCancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      MaterialButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.spinnerModel;
      Spinner spinnerModel = ViewBindings.findChildViewById(rootView, id);
      if (spinnerModel == null) {
        break missingId;
      }

      id = R.id.spinnerProvider;
      Spinner spinnerProvider = ViewBindings.findChildViewById(rootView, id);
      if (spinnerProvider == null) {
        break missingId;
      }

      id = R.id.textModelInfo;
      TextView textModelInfo = ViewBindings.findChildViewById(rootView, id);
      if (textModelInfo == null) {
        break missingId;
      }

      // Throws ClassCastException if the root passed in is not a LinearLayout, even when all five
      // children exist.
      return new DialogModelSelectionBinding((LinearLayout) rootView, btnCancel, btnConfirm,
          spinnerModel, spinnerProvider, textModelInfo);
    }
    // Example: a layout with btnCancel but no btnConfirm exits at the second check, so the message
    // gives btnConfirm's resource name, which ends in id/btnConfirm.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
