/*
 * Wraps the yao_item layout: a LinearLayout root with eight required TextViews, txFlag, txFushen,
 * txGan, txLiuqing, txLiushen, txWuxing, txYao and txZhi. The inflate overloads build the tree and
 * delegate to bind. bind resolves the eight views by id in that order and returns a holder only
 * when every one exists; otherwise it throws naming the first gap. Callers fill the eight texts
 * for one row.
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

public final class YaoItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView txFlag;

  @NonNull
  public final TextView txFushen;

  @NonNull
  public final TextView txGan;

  @NonNull
  public final TextView txLiuqing;

  @NonNull
  public final TextView txLiushen;

  @NonNull
  public final TextView txWuxing;

  @NonNull
  public final TextView txYao;

  @NonNull
  public final TextView txZhi;

  private YaoItemBinding(@NonNull LinearLayout rootView, @NonNull TextView txFlag,
      @NonNull TextView txFushen, @NonNull TextView txGan, @NonNull TextView txLiuqing,
      @NonNull TextView txLiushen, @NonNull TextView txWuxing, @NonNull TextView txYao,
      @NonNull TextView txZhi) {
    this.rootView = rootView;
    this.txFlag = txFlag;
    this.txFushen = txFushen;
    this.txGan = txGan;
    this.txLiuqing = txLiuqing;
    this.txLiushen = txLiushen;
    this.txWuxing = txWuxing;
    this.txYao = txYao;
    this.txZhi = txZhi;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static YaoItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflate with no parent; adding getRoot to a container is the caller's job.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static YaoItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attach is forced false so inflate returns the row root that bind expects, and addView
    // attaches it afterward. attachToParent true with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.yao_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static YaoItemBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Eight lookups run in the order listed, stopping at the first null. Example: txFlag and
    // txFushen are found, txGan is null, so id stays R.id.txGan and the later five are never
    // searched, even if txZhi is also missing.
    missingId: {
      id = R.id.txFlag;
      // The variable's type fixes the lookup's return type, so a view with this id that is not a
      // TextView throws ClassCastException rather than reaching the null check.
      TextView txFlag = ViewBindings.findChildViewById(rootView, id);
      if (txFlag == null) {
        break missingId;
      }

      id = R.id.txFushen;
      TextView txFushen = ViewBindings.findChildViewById(rootView, id);
      if (txFushen == null) {
        break missingId;
      }

      id = R.id.txGan;
      TextView txGan = ViewBindings.findChildViewById(rootView, id);
      if (txGan == null) {
        break missingId;
      }

      id = R.id.txLiuqing;
      TextView txLiuqing = ViewBindings.findChildViewById(rootView, id);
      if (txLiuqing == null) {
        break missingId;
      }

      id = R.id.txLiushen;
      TextView txLiushen = ViewBindings.findChildViewById(rootView, id);
      if (txLiushen == null) {
        break missingId;
      }

      id = R.id.txWuxing;
      TextView txWuxing = ViewBindings.findChildViewById(rootView, id);
      if (txWuxing == null) {
        break missingId;
      }

      id = R.id.txYao;
      TextView txYao = ViewBindings.findChildViewById(rootView, id);
      if (txYao == null) {
        break missingId;
      }

      id = R.id.txZhi;
      TextView txZhi = ViewBindings.findChildViewById(rootView, id);
      if (txZhi == null) {
        break missingId;
      }

      // Runs only after all eight checks pass. The root must be a LinearLayout or the cast throws.
      return new YaoItemBinding((LinearLayout) rootView, txFlag, txFushen, txGan, txLiuqing,
          txLiushen, txWuxing, txYao, txZhi);
    }
    // Maps whichever id stopped the search to its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
