/*
 * Wraps the item_follow_up layout: a LinearLayout root holding layoutQuestion, a LinearLayout, and
 * five TextViews for answer, edit hint, elapsed time, question and time. The inflate overloads
 * create the tree and always end in bind. bind resolves the six children in a fixed order and
 * builds the holder only when every one exists; otherwise it throws. Callers fill the text fields
 * and can act on layoutQuestion as one block.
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

public final class ItemFollowUpBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout layoutQuestion;

  @NonNull
  public final TextView textAnswer;

  @NonNull
  public final TextView textEditHint;

  @NonNull
  public final TextView textElapsedTime;

  @NonNull
  public final TextView textQuestion;

  @NonNull
  public final TextView textTime;

  private ItemFollowUpBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout layoutQuestion, @NonNull TextView textAnswer,
      @NonNull TextView textEditHint, @NonNull TextView textElapsedTime,
      @NonNull TextView textQuestion, @NonNull TextView textTime) {
    this.rootView = rootView;
    this.layoutQuestion = layoutQuestion;
    this.textAnswer = textAnswer;
    this.textEditHint = textEditHint;
    this.textElapsedTime = textElapsedTime;
    this.textQuestion = textQuestion;
    this.textTime = textTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFollowUpBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent; adding getRoot to a list or container is left to the
    // caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFollowUpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here; attaching happens on the next line so
    // inflate still returns the item root. attachToParent true with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.item_follow_up, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFollowUpBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Each lookup assigns id before it searches, so id always holds the view that failed. Example:
    // layoutQuestion is found, textAnswer is null, the block breaks with id = R.id.textAnswer, and
    // textEditHint onward are never searched.
    missingId: {
      id = R.id.layoutQuestion;
      LinearLayout layoutQuestion = ViewBindings.findChildViewById(rootView, id);
      if (layoutQuestion == null) {
        break missingId;
      }

      id = R.id.textAnswer;
      TextView textAnswer = ViewBindings.findChildViewById(rootView, id);
      if (textAnswer == null) {
        break missingId;
      }

      id = R.id.textEditHint;
      TextView textEditHint = ViewBindings.findChildViewById(rootView, id);
      if (textEditHint == null) {
        break missingId;
      }

      id = R.id.textElapsedTime;
      TextView textElapsedTime = ViewBindings.findChildViewById(rootView, id);
      if (textElapsedTime == null) {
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

      // Requires the item root itself to be a LinearLayout; another root type throws
      // ClassCastException.
      return new ItemFollowUpBinding((LinearLayout) rootView, layoutQuestion, textAnswer,
          textEditHint, textElapsedTime, textQuestion, textTime);
    }
    // The resource name, not the raw integer, goes into the message so the missing view is
    // identifiable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
