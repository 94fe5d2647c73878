/*
 * Wraps the item_token_detail layout: a MaterialCardView root holding a LinearLayout for cost
 * details and three TextViews for cost, title and token count. The inflate overloads create the
 * tree and delegate to bind. bind resolves all four children by id and builds the holder only when
 * each is found, otherwise it throws. Callers fill the text fields and can show or hide
 * layoutCostDetail as one group.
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

import com.google.android.material.card.MaterialCardView;

import crash.liuyao.R;

public final class ItemTokenDetailBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final LinearLayout layoutCostDetail;

  @NonNull
  public final TextView textItemCost;

  @NonNull
  public final TextView textItemTitle;

  @NonNull
  public final TextView textItemTokens;

  private ItemTokenDetailBinding(@NonNull MaterialCardView rootView,
      @NonNull LinearLayout layoutCostDetail, @NonNull TextView textItemCost,
      @NonNull TextView textItemTitle, @NonNull TextView textItemTokens) {
    this.rootView = rootView;
    this.layoutCostDetail = layoutCostDetail;
    this.textItemCost = textItemCost;
    this.textItemTitle = textItemTitle;
    this.textItemTokens = textItemTokens;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTokenDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflate; the result has no parent until the caller adds getRoot.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTokenDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false so inflate returns the card, not parent; attaching follows. parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_token_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTokenDetailBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Search order is layoutCostDetail, textItemCost, textItemTitle, textItemTokens. Example: a
    // layout lacking textItemTitle gets past the first two lookups, then throws naming
    // textItemTitle.
    missingId: {
      id = R.id.layoutCostDetail;
      LinearLayout layoutCostDetail = ViewBindings.findChildViewById(rootView, id);
      if (layoutCostDetail == null) {
        break missingId;
      }

      id = R.id.textItemCost;
      TextView textItemCost = ViewBindings.findChildViewById(rootView, id);
      if (textItemCost == null) {
        break missingId;
      }

      id = R.id.textItemTitle;
      TextView textItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (textItemTitle == null) {
        break missingId;
      }

      id = R.id.textItemTokens;
      TextView textItemTokens = ViewBindings.findChildViewById(rootView, id);
      if (textItemTokens == null) {
        break missingId;
      }

      // Unlike the LinearLayout-rooted holders, this cast requires the root to be a
      // MaterialCardView; any other type throws ClassCastException.
      return new ItemTokenDetailBinding((MaterialCardView) rootView, layoutCostDetail, textItemCost,
          textItemTitle, textItemTokens);
    }
    // Resolves the failing id to its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
