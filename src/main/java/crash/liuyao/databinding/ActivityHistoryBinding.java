/*
 * Connects the activity_history layout to typed references for six required views: three image
 * buttons, a select-all button, a list and a count text view. inflate creates the tree and defers
 * to bind, which resolves each ID in turn and either builds the binding or throws for the first
 * missing view. The instance holds only final references into that tree, with the root exposed
 * through getRoot.
 */
package crash.liuyao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import crash.liuyao.R;

public final class ActivityHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnDeleteMode;

  @NonNull
  public final ImageButton btnRefresh;

  @NonNull
  public final Button btnSelectAll;

  /**
   * The binding supplies only this reference; the adapter and layout manager must be attached by
   * the caller before any rows appear.
   */
  @NonNull
  public final RecyclerView recyclerHistory;

  @NonNull
  public final TextView textHistoryCount;

  private ActivityHistoryBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull ImageButton btnDeleteMode, @NonNull ImageButton btnRefresh,
      @NonNull Button btnSelectAll, @NonNull RecyclerView recyclerHistory,
      @NonNull TextView textHistoryCount) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnDeleteMode = btnDeleteMode;
    this.btnRefresh = btnRefresh;
    this.btnSelectAll = btnSelectAll;
    this.recyclerHistory = recyclerHistory;
    this.textHistoryCount = textHistoryCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach, so the returned root has no container layout parameters until the
    // caller places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false, so attaching happens only through the explicit addView call. A true
    // attachToParent with a null parent fails there with a NullPointerException.
    View root = inflater.inflate(R.layout.activity_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the six IDs in a fixed order and breaks at the first null result, with id still
   * holding that ID. For example, if only btnSelectAll is absent, the three image-button lookups
   * succeed and the fourth breaks, so the message names btnSelectAll. If several views are
   * missing, only the earliest is reported.
   */
  @NonNull
  public static ActivityHistoryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnDeleteMode;
      ImageButton btnDeleteMode = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteMode == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      ImageButton btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.btnSelectAll;
      Button btnSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectAll == null) {
        break missingId;
      }

      id = R.id.recyclerHistory;
      RecyclerView recyclerHistory = ViewBindings.findChildViewById(rootView, id);
      if (recyclerHistory == null) {
        break missingId;
      }

      id = R.id.textHistoryCount;
      TextView textHistoryCount = ViewBindings.findChildViewById(rootView, id);
      if (textHistoryCount == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The layout root must be a LinearLayout, or this
      // cast throws ClassCastException.
      return new ActivityHistoryBinding((LinearLayout) rootView, btnBack, btnDeleteMode, btnRefresh,
          btnSelectAll, recyclerHistory, textHistoryCount);
    }
    // Converts the failing integer ID into its resource name so the error message points at the
    // layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
