/*
 * Wraps the item_modern_history layout, whose root is a MaterialCardView, and holds four TextViews
 * for preview, question, time and a Yao line. inflate builds the tree and passes it to bind. bind
 * takes the card directly from the root and then resolves the four text views by id, throwing if
 * any is missing. cardHistoryItem and getRoot return the same card object.
 */
package crash.liuyao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import crash.liuyao.R;

public final class ItemModernHistoryBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Refers to the same object as rootView, exposed publicly so callers can style or click the card
   * without calling getRoot.
   */
  @NonNull
  public final MaterialCardView cardHistoryItem;

  @NonNull
  public final TextView textHistoryPreview;

  @NonNull
  public final TextView textHistoryQuestion;

  @NonNull
  public final TextView textHistoryTime;

  @NonNull
  public final TextView textHistoryYao;

  private ItemModernHistoryBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView cardHistoryItem, @NonNull TextView textHistoryPreview,
      @NonNull TextView textHistoryQuestion, @NonNull TextView textHistoryTime,
      @NonNull TextView textHistoryYao) {
    this.rootView = rootView;
    this.cardHistoryItem = cardHistoryItem;
    this.textHistoryPreview = textHistoryPreview;
    this.textHistoryQuestion = textHistoryQuestion;
    this.textHistoryTime = textHistoryTime;
    this.textHistoryYao = textHistoryYao;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemModernHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflate with no parent; the caller places getRoot into a list or container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemModernHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflate returns the card root because attach is false; the parent only supplies layout
    // params and is attached next. A null parent with attachToParent true throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.item_modern_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemModernHistoryBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // The card is the root itself, so no id lookup or null check applies. The cast runs before
      // any search and throws ClassCastException if the root is not a MaterialCardView.
      MaterialCardView cardHistoryItem = (MaterialCardView) rootView;

      // From here the lookups run in field order. Example: if textHistoryTime and textHistoryYao
      // are both absent, the break leaves id at R.id.textHistoryTime and only that name is
      // reported.
      id = R.id.textHistoryPreview;
      TextView textHistoryPreview = ViewBindings.findChildViewById(rootView, id);
      if (textHistoryPreview == null) {
        break missingId;
      }

      id = R.id.textHistoryQuestion;
      TextView textHistoryQuestion = ViewBindings.findChildViewById(rootView, id);
      if (textHistoryQuestion == null) {
        break missingId;
      }

      id = R.id.textHistoryTime;
      TextView textHistoryTime = ViewBindings.findChildViewById(rootView, id);
      if (textHistoryTime == null) {
        break missingId;
      }

      id = R.id.textHistoryYao;
      TextView textHistoryYao = ViewBindings.findChildViewById(rootView, id);
      if (textHistoryYao == null) {
        break missingId;
      }

      // The root is passed twice, once as the private root and once as cardHistoryItem.
      return new ItemModernHistoryBinding((MaterialCardView) rootView, cardHistoryItem,
          textHistoryPreview, textHistoryQuestion, textHistoryTime, textHistoryYao);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
