/*
 * Wraps one inflated yao_row layout: a LinearLayout root holding fourteen TextViews, kept in final
 * fields as Main/Bian pairs plus txFushen and txLiushen. Callers either inflate the layout through
 * one of the two inflate methods or pass an already inflated view to bind. Both paths end in bind,
 * which resolves every ID once and fails at once if any is absent, so later code reads the public
 * fields with no lookups or null checks.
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

public final class YaoRowBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the given view to LinearLayout, so the layout's top element
   * must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each TextView field is set once in the private constructor from a lookup in bind and is not
   * null afterwards.
   */
  @NonNull
  public final TextView txFlagBian;

  @NonNull
  public final TextView txFlagMain;

  @NonNull
  public final TextView txFushen;

  @NonNull
  public final TextView txGanBian;

  @NonNull
  public final TextView txGanMain;

  @NonNull
  public final TextView txLiuqingBian;

  @NonNull
  public final TextView txLiuqingMain;

  @NonNull
  public final TextView txLiushen;

  @NonNull
  public final TextView txWuxingBian;

  @NonNull
  public final TextView txWuxingMain;

  @NonNull
  public final TextView txYaoBian;

  @NonNull
  public final TextView txYaoMain;

  @NonNull
  public final TextView txZhiBian;

  @NonNull
  public final TextView txZhiMain;

  /**
   * Private, so each instance comes from bind, which has already checked that all fourteen views
   * exist.
   */
  private YaoRowBinding(@NonNull LinearLayout rootView, @NonNull TextView txFlagBian,
      @NonNull TextView txFlagMain, @NonNull TextView txFushen, @NonNull TextView txGanBian,
      @NonNull TextView txGanMain, @NonNull TextView txLiuqingBian,
      @NonNull TextView txLiuqingMain, @NonNull TextView txLiushen, @NonNull TextView txWuxingBian,
      @NonNull TextView txWuxingMain, @NonNull TextView txYaoBian, @NonNull TextView txYaoMain,
      @NonNull TextView txZhiBian, @NonNull TextView txZhiMain) {
    this.rootView = rootView;
    this.txFlagBian = txFlagBian;
    this.txFlagMain = txFlagMain;
    this.txFushen = txFushen;
    this.txGanBian = txGanBian;
    this.txGanMain = txGanMain;
    this.txLiuqingBian = txLiuqingBian;
    this.txLiuqingMain = txLiuqingMain;
    this.txLiushen = txLiushen;
    this.txWuxingBian = txWuxingBian;
    this.txWuxingMain = txWuxingMain;
    this.txYaoBian = txYaoBian;
    this.txYaoMain = txYaoMain;
    this.txZhiBian = txZhiBian;
    this.txZhiMain = txZhiMain;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static YaoRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the new view is not attached and no parent layout params are
    // generated for its root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static YaoRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater is always told not to attach; the view is added to parent below only when
    // attachToParent is true, and both branches reach bind with the same root view.
    View root = inflater.inflate(R.layout.yao_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static YaoRowBinding bind(@NonNull View rootView) {
    // Holds the ID being checked, so after a failed lookup it still names that ID for the error
    // message below the block.
    int id;
    // Labelled block: each failed lookup breaks out to the throw after it, and only a full run of
    // fourteen successful lookups reaches the return inside it.
    missingId: {
      id = R.id.txFlagBian;
      // The lookups run in a fixed order, so when several views are missing the error names the
      // first one in this order, txFlagBian before txFlagMain and so on.
      TextView txFlagBian = ViewBindings.findChildViewById(rootView, id);
      if (txFlagBian == null) {
        break missingId;
      }

      id = R.id.txFlagMain;
      TextView txFlagMain = ViewBindings.findChildViewById(rootView, id);
      if (txFlagMain == null) {
        break missingId;
      }

      id = R.id.txFushen;
      TextView txFushen = ViewBindings.findChildViewById(rootView, id);
      if (txFushen == null) {
        break missingId;
      }

      id = R.id.txGanBian;
      TextView txGanBian = ViewBindings.findChildViewById(rootView, id);
      if (txGanBian == null) {
        break missingId;
      }

      id = R.id.txGanMain;
      TextView txGanMain = ViewBindings.findChildViewById(rootView, id);
      if (txGanMain == null) {
        break missingId;
      }

      id = R.id.txLiuqingBian;
      TextView txLiuqingBian = ViewBindings.findChildViewById(rootView, id);
      if (txLiuqingBian == null) {
        break missingId;
      }

      id = R.id.txLiuqingMain;
      TextView txLiuqingMain = ViewBindings.findChildViewById(rootView, id);
      if (txLiuqingMain == null) {
        break missingId;
      }

      id = R.id.txLiushen;
      TextView txLiushen = ViewBindings.findChildViewById(rootView, id);
      if (txLiushen == null) {
        break missingId;
      }

      id = R.id.txWuxingBian;
      TextView txWuxingBian = ViewBindings.findChildViewById(rootView, id);
      if (txWuxingBian == null) {
        break missingId;
      }

      id = R.id.txWuxingMain;
      TextView txWuxingMain = ViewBindings.findChildViewById(rootView, id);
      if (txWuxingMain == null) {
        break missingId;
      }

      id = R.id.txYaoBian;
      TextView txYaoBian = ViewBindings.findChildViewById(rootView, id);
      if (txYaoBian == null) {
        break missingId;
      }

      id = R.id.txYaoMain;
      TextView txYaoMain = ViewBindings.findChildViewById(rootView, id);
      if (txYaoMain == null) {
        break missingId;
      }

      id = R.id.txZhiBian;
      TextView txZhiBian = ViewBindings.findChildViewById(rootView, id);
      if (txZhiBian == null) {
        break missingId;
      }

      id = R.id.txZhiMain;
      TextView txZhiMain = ViewBindings.findChildViewById(rootView, id);
      if (txZhiMain == null) {
        break missingId;
      }

      return new YaoRowBinding((LinearLayout) rootView, txFlagBian, txFlagMain, txFushen, txGanBian,
          txGanMain, txLiuqingBian, txLiuqingMain, txLiushen, txWuxingBian, txWuxingMain,
          txYaoBian, txYaoMain, txZhiBian, txZhiMain);
    }
    // Reached only after a break; turns the integer ID into its full resource name, in the form
    // package:id/name, for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
