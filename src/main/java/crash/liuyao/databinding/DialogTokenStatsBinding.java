/*
 * Binds an inflated layout whose root is a ScrollView and holds eight required children: an OK
 * button, two LinearLayout groups and five TextViews for token counts and cost figures. inflate
 * creates the view tree from R.layout.dialog_token_stats and hands its root to bind. bind resolves
 * the children by id one after another and either returns a fully populated holder or throws, so
 * callers can use every field without null checks.
 */
package crash.liuyao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import crash.liuyao.R;

/**
 * Token统计对话框布局的ViewBinding类
 */
public final class DialogTokenStatsBinding implements ViewBinding {
  /**
   * Private and returned through getRoot, typed as ScrollView so callers get the concrete root
   * without a cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnOk;

  @NonNull
  public final LinearLayout layoutCostInfo;

  @NonNull
  public final LinearLayout layoutDetailStats;

  @NonNull
  public final TextView textCostCNY;

  @NonNull
  public final TextView textCostUSD;

  @NonNull
  public final TextView textInputTokens;

  @NonNull
  public final TextView textOutputTokens;

  @NonNull
  public final TextView textTotalTokens;

  private DialogTokenStatsBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnOk,
      @NonNull LinearLayout layoutCostInfo, @NonNull LinearLayout layoutDetailStats,
      @NonNull TextView textCostCNY, @NonNull TextView textCostUSD, @NonNull TextView textInputTokens,
      @NonNull TextView textOutputTokens, @NonNull TextView textTotalTokens) {
    this.rootView = rootView;
    this.btnOk = btnOk;
    this.layoutCostInfo = layoutCostInfo;
    this.layoutDetailStats = layoutDetailStats;
    this.textCostCNY = textCostCNY;
    this.textCostUSD = textCostUSD;
    this.textInputTokens = textInputTokens;
    this.textOutputTokens = textOutputTokens;
    this.textTotalTokens = textTotalTokens;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no parent layout params and is not attached to anything.
   */
  @NonNull
  public static DialogTokenStatsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTokenStatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded to the inflater, so the returned view is the layout root
    // itself. Attaching is done afterwards by hand, and that step requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_token_stats, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTokenStatsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Eight lookups run in field order, and the first null skips the rest with id still set to
    // that view's id. For instance, if only textCostUSD is absent, the four checks before it pass
    // and the fifth breaks.
    missingId: {
      id = R.id.btnOk;
      MaterialButton btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      id = R.id.layoutCostInfo;
      LinearLayout layoutCostInfo = ViewBindings.findChildViewById(rootView, id);
      if (layoutCostInfo == null) {
        break missingId;
      }

      id = R.id.layoutDetailStats;
      LinearLayout layoutDetailStats = ViewBindings.findChildViewById(rootView, id);
      if (layoutDetailStats == null) {
        break missingId;
      }

      id = R.id.textCostCNY;
      TextView textCostCNY = ViewBindings.findChildViewById(rootView, id);
      if (textCostCNY == null) {
        break missingId;
      }

      id = R.id.textCostUSD;
      TextView textCostUSD = ViewBindings.findChildViewById(rootView, id);
      if (textCostUSD == null) {
        break missingId;
      }

      id = R.id.textInputTokens;
      TextView textInputTokens = ViewBindings.findChildViewById(rootView, id);
      if (textInputTokens == null) {
        break missingId;
      }

      id = R.id.textOutputTokens;
      TextView textOutputTokens = ViewBindings.findChildViewById(rootView, id);
      if (textOutputTokens == null) {
        break missingId;
      }

      id = R.id.textTotalTokens;
      TextView textTotalTokens = ViewBindings.findChildViewById(rootView, id);
      if (textTotalTokens == null) {
        break missingId;
      }

      // The cast requires the root to be a ScrollView. Any other root fails here with
      // ClassCastException after all eight children were found.
      return new DialogTokenStatsBinding((ScrollView) rootView, btnOk, layoutCostInfo,
          layoutDetailStats, textCostCNY, textCostUSD, textInputTokens, textOutputTokens,
          textTotalTokens);
    }
    // getResourceName turns the int id back into its readable resource name so the message names
    // the view, e.g. one ending in id/textCostUSD.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
