/*
 * Binds R.layout.dialog_yao_selection, a LinearLayout root with two MaterialButtons and six
 * numbered groups. Each group is a plain View, an ImageView and a TextView, giving twenty required
 * children. inflate builds the tree and passes its root to bind, which resolves every id and
 * constructs the holder only after all twenty are found; otherwise it throws, naming the first
 * missing id. The yao fields are separate names rather than an array, so code that walks the six
 * groups must list each one itself.
 */
package crash.liuyao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import crash.liuyao.R;

/**
 * 爻选择对话框布局的ViewBinding类
 */
public final class DialogYaoSelectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnConfirm;

  /**
   * Typed as plain View, so the layout may use any view class for this entry without a cast
   * failing. The symbol and text entries must really be an ImageView and a TextView.
   */
  @NonNull
  public final View yao1;

  @NonNull
  public final ImageView yao1Symbol;

  @NonNull
  public final TextView yao1Text;

  @NonNull
  public final View yao2;

  @NonNull
  public final ImageView yao2Symbol;

  @NonNull
  public final TextView yao2Text;

  @NonNull
  public final View yao3;

  @NonNull
  public final ImageView yao3Symbol;

  @NonNull
  public final TextView yao3Text;

  @NonNull
  public final View yao4;

  @NonNull
  public final ImageView yao4Symbol;

  @NonNull
  public final TextView yao4Text;

  @NonNull
  public final View yao5;

  @NonNull
  public final ImageView yao5Symbol;

  @NonNull
  public final TextView yao5Text;

  @NonNull
  public final View yao6;

  @NonNull
  public final ImageView yao6Symbol;

  @NonNull
  public final TextView yao6Text;

  /**
   * Takes the root plus twenty views, ordered btnCancel, btnConfirm, then groups one to six, each
   * as row, symbol, text.
   */
  private DialogYaoSelectionBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnConfirm, @NonNull View yao1,
      @NonNull ImageView yao1Symbol, @NonNull TextView yao1Text, @NonNull View yao2,
      @NonNull ImageView yao2Symbol, @NonNull TextView yao2Text, @NonNull View yao3,
      @NonNull ImageView yao3Symbol, @NonNull TextView yao3Text, @NonNull View yao4,
      @NonNull ImageView yao4Symbol, @NonNull TextView yao4Text, @NonNull View yao5,
      @NonNull ImageView yao5Symbol, @NonNull TextView yao5Text, @NonNull View yao6,
      @NonNull ImageView yao6Symbol, @NonNull TextView yao6Text) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.yao1 = yao1;
    this.yao1Symbol = yao1Symbol;
    this.yao1Text = yao1Text;
    this.yao2 = yao2;
    this.yao2Symbol = yao2Symbol;
    this.yao2Text = yao2Text;
    this.yao3 = yao3;
    this.yao3Symbol = yao3Symbol;
    this.yao3Text = yao3Text;
    this.yao4 = yao4;
    this.yao4Symbol = yao4Symbol;
    this.yao4Text = yao4Text;
    this.yao5 = yao5;
    this.yao5Symbol = yao5Symbol;
    this.yao5Text = yao5Text;
    this.yao6 = yao6;
    this.yao6Symbol = yao6Symbol;
    this.yao6Text = yao6Text;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogYaoSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogYaoSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here, so the returned view is the layout root that bind expects.
    // If attachToParent is true, the caller must pass a non-null parent, which then receives the
    // view through addView.
    View root = inflater.inflate(R.layout.dialog_yao_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogYaoSelectionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups go buttons first, then group by group, with row before symbol before text. With only
    // yao3_symbol missing, nine checks pass and the tenth breaks with id set to R.id.yao3_symbol.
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

      // Each id is searched under the whole root rather than inside its group's row, so
      // yao1_symbol is found even if it is not a child of yao1. Ids therefore need to be unique
      // across the layout for each field to get the intended view.
      id = R.id.yao1;
      View yao1 = ViewBindings.findChildViewById(rootView, id);
      if (yao1 == null) {
        break missingId;
      }

      id = R.id.yao1_symbol;
      ImageView yao1Symbol = ViewBindings.findChildViewById(rootView, id);
      if (yao1Symbol == null) {
        break missingId;
      }

      id = R.id.yao1_text;
      TextView yao1Text = ViewBindings.findChildViewById(rootView, id);
      if (yao1Text == null) {
        break missingId;
      }

      id = R.id.yao2;
      View yao2 = ViewBindings.findChildViewById(rootView, id);
      if (yao2 == null) {
        break missingId;
      }

      id = R.id.yao2_symbol;
      ImageView yao2Symbol = ViewBindings.findChildViewById(rootView, id);
      if (yao2Symbol == null) {
        break missingId;
      }

      id = R.id.yao2_text;
      TextView yao2Text = ViewBindings.findChildViewById(rootView, id);
      if (yao2Text == null) {
        break missingId;
      }

      id = R.id.yao3;
      View yao3 = ViewBindings.findChildViewById(rootView, id);
      if (yao3 == null) {
        break missingId;
      }

      id = R.id.yao3_symbol;
      ImageView yao3Symbol = ViewBindings.findChildViewById(rootView, id);
      if (yao3Symbol == null) {
        break missingId;
      }

      id = R.id.yao3_text;
      TextView yao3Text = ViewBindings.findChildViewById(rootView, id);
      if (yao3Text == null) {
        break missingId;
      }

      id = R.id.yao4;
      View yao4 = ViewBindings.findChildViewById(rootView, id);
      if (yao4 == null) {
        break missingId;
      }

      id = R.id.yao4_symbol;
      ImageView yao4Symbol = ViewBindings.findChildViewById(rootView, id);
      if (yao4Symbol == null) {
        break missingId;
      }

      id = R.id.yao4_text;
      TextView yao4Text = ViewBindings.findChildViewById(rootView, id);
      if (yao4Text == null) {
        break missingId;
      }

      id = R.id.yao5;
      View yao5 = ViewBindings.findChildViewById(rootView, id);
      if (yao5 == null) {
        break missingId;
      }

      id = R.id.yao5_symbol;
      ImageView yao5Symbol = ViewBindings.findChildViewById(rootView, id);
      if (yao5Symbol == null) {
        break missingId;
      }

      id = R.id.yao5_text;
      TextView yao5Text = ViewBindings.findChildViewById(rootView, id);
      if (yao5Text == null) {
        break missingId;
      }

      id = R.id.yao6;
      View yao6 = ViewBindings.findChildViewById(rootView, id);
      if (yao6 == null) {
        break missingId;
      }

      id = R.id.yao6_symbol;
      ImageView yao6Symbol = ViewBindings.findChildViewById(rootView, id);
      if (yao6Symbol == null) {
        break missingId;
      }

      id = R.id.yao6_text;
      TextView yao6Text = ViewBindings.findChildViewById(rootView, id);
      if (yao6Text == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root and runs only after all twenty children were found.
      return new DialogYaoSelectionBinding((LinearLayout) rootView, btnCancel, btnConfirm, yao1,
          yao1Symbol, yao1Text, yao2, yao2Symbol, yao2Text, yao3, yao3Symbol, yao3Text, yao4,
          yao4Symbol, yao4Text, yao5, yao5Symbol, yao5Text, yao6, yao6Symbol, yao6Text);
    }
    // The unchecked label exit leaves id at the failing lookup, so the message names that view's
    // resource, for example one ending in id/yao3_symbol.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
