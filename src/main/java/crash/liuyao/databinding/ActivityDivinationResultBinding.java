/*
 * Connects the activity_divination_result layout to typed references for fourteen required views:
 * image buttons, a send button, a text input, two linear containers, a list, a scroll view and
 * four text views. Both inflate overloads create the view tree and pass it to bind, which can also
 * be called directly on a tree inflated elsewhere. bind resolves every ID in a fixed order and
 * either builds the binding through the private constructor or throws for the first ID it cannot
 * find. The instance holds only final references into that one tree, with the root reachable
 * through getRoot.
 */
package crash.liuyao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import crash.liuyao.R;

public final class ActivityDivinationResultBinding implements ViewBinding {
  /**
   * Private and read through getRoot, which returns the narrower LinearLayout type instead of
   * plain View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnActivationStatus;

  @NonNull
  public final ImageButton btnBack;

  /**
   * Declared as MaterialButton while the other buttons are ImageButton. The lookup in bind is
   * generic, so the element in the layout must really be a MaterialButton, or the assignment there
   * throws ClassCastException.
   */
  @NonNull
  public final MaterialButton btnSendFollowUp;

  @NonNull
  public final ImageButton btnShowHistory;

  @NonNull
  public final ImageButton btnTokenStats;

  @NonNull
  public final TextInputEditText editFollowUpQuestion;

  @NonNull
  public final LinearLayout layoutFollowUpInput;

  @NonNull
  public final LinearLayout layoutPaipan;

  /**
   * Only the view reference is held here; this class sets no adapter or layout manager, so the
   * caller must attach both before the list shows items.
   */
  @NonNull
  public final RecyclerView recyclerFollowUps;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView textDivinationResult;

  @NonNull
  public final TextView textDivinationTime;

  @NonNull
  public final TextView tvBackgroundWarning;

  @NonNull
  public final TextView tvFollowUpCreditsCost;

  /**
   * Private so that only bind can build an instance, and only after all fourteen references have
   * been checked for null.
   */
  private ActivityDivinationResultBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnActivationStatus, @NonNull ImageButton btnBack,
      @NonNull MaterialButton btnSendFollowUp, @NonNull ImageButton btnShowHistory,
      @NonNull ImageButton btnTokenStats, @NonNull TextInputEditText editFollowUpQuestion,
      @NonNull LinearLayout layoutFollowUpInput, @NonNull LinearLayout layoutPaipan,
      @NonNull RecyclerView recyclerFollowUps, @NonNull ScrollView scrollView,
      @NonNull TextView textDivinationResult, @NonNull TextView textDivinationTime,
      @NonNull TextView tvBackgroundWarning, @NonNull TextView tvFollowUpCreditsCost) {
    this.rootView = rootView;
    this.btnActivationStatus = btnActivationStatus;
    this.btnBack = btnBack;
    this.btnSendFollowUp = btnSendFollowUp;
    this.btnShowHistory = btnShowHistory;
    this.btnTokenStats = btnTokenStats;
    this.editFollowUpQuestion = editFollowUpQuestion;
    this.layoutFollowUpInput = layoutFollowUpInput;
    this.layoutPaipan = layoutPaipan;
    this.recyclerFollowUps = recyclerFollowUps;
    this.scrollView = scrollView;
    this.textDivinationResult = textDivinationResult;
    this.textDivinationTime = textDivinationTime;
    this.tvBackgroundWarning = tvBackgroundWarning;
    this.tvFollowUpCreditsCost = tvFollowUpCreditsCost;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDivinationResultBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach; the caller is then responsible for placing
    // getRoot() in a window or container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDivinationResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, with the parent passed only so the inflater can build matching
    // layout parameters. If attachToParent is true, parent must not be null, because addView is
    // called on it directly.
    View root = inflater.inflate(R.layout.activity_divination_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDivinationResultBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each block stores the ID before its lookup, so a break leaves id pointing at the view that
    // failed. For example, if scrollView is the only missing view, the first nine lookups succeed,
    // the tenth breaks out, and the exception reports scrollView. When several views are missing,
    // only the earliest in this sequence is reported. Reordering these blocks changes which ID is
    // reported but not whether the bind succeeds.
    missingId: {
      id = R.id.btnActivationStatus;
      ImageButton btnActivationStatus = ViewBindings.findChildViewById(rootView, id);
      if (btnActivationStatus == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnSendFollowUp;
      MaterialButton btnSendFollowUp = ViewBindings.findChildViewById(rootView, id);
      if (btnSendFollowUp == null) {
        break missingId;
      }

      id = R.id.btnShowHistory;
      ImageButton btnShowHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnShowHistory == null) {
        break missingId;
      }

      id = R.id.btnTokenStats;
      ImageButton btnTokenStats = ViewBindings.findChildViewById(rootView, id);
      if (btnTokenStats == null) {
        break missingId;
      }

      id = R.id.editFollowUpQuestion;
      TextInputEditText editFollowUpQuestion = ViewBindings.findChildViewById(rootView, id);
      if (editFollowUpQuestion == null) {
        break missingId;
      }

      id = R.id.layoutFollowUpInput;
      LinearLayout layoutFollowUpInput = ViewBindings.findChildViewById(rootView, id);
      if (layoutFollowUpInput == null) {
        break missingId;
      }

      id = R.id.layoutPaipan;
      LinearLayout layoutPaipan = ViewBindings.findChildViewById(rootView, id);
      if (layoutPaipan == null) {
        break missingId;
      }

      id = R.id.recyclerFollowUps;
      RecyclerView recyclerFollowUps = ViewBindings.findChildViewById(rootView, id);
      if (recyclerFollowUps == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.textDivinationResult;
      TextView textDivinationResult = ViewBindings.findChildViewById(rootView, id);
      if (textDivinationResult == null) {
        break missingId;
      }

      id = R.id.textDivinationTime;
      TextView textDivinationTime = ViewBindings.findChildViewById(rootView, id);
      if (textDivinationTime == null) {
        break missingId;
      }

      id = R.id.tvBackgroundWarning;
      TextView tvBackgroundWarning = ViewBindings.findChildViewById(rootView, id);
      if (tvBackgroundWarning == null) {
        break missingId;
      }

      id = R.id.tvFollowUpCreditsCost;
      TextView tvFollowUpCreditsCost = ViewBindings.findChildViewById(rootView, id);
      if (tvFollowUpCreditsCost == null) {
        break missingId;
      }

      // Runs only after all fourteen lookups returned a view. The cast assumes the layout root is
      // a LinearLayout, and otherwise throws ClassCastException.
      return new ActivityDivinationResultBinding((LinearLayout) rootView, btnActivationStatus,
          btnBack, btnSendFollowUp, btnShowHistory, btnTokenStats, editFollowUpQuestion,
          layoutFollowUpInput, layoutPaipan, recyclerFollowUps, scrollView, textDivinationResult,
          textDivinationTime, tvBackgroundWarning, tvFollowUpCreditsCost);
    }
    // Turns the integer ID into its full resource name so the NullPointerException message
    // identifies which layout entry is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
