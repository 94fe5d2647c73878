/*
 * Holds typed references to sixteen views of the R.layout.dialog_update tree, rooted at a
 * LinearLayout: three MaterialButtons, four LinearLayout containers, a ProgressBar and eight
 * TextViews. Callers get an instance from inflate, which inflates the layout and delegates to
 * bind, or from bind directly with a tree that already exists. bind checks each child in turn and
 * throws on the first one absent, so the private constructor only receives non-null views. Because
 * the fields are final, they keep pointing at the same views for the holder's lifetime.
 */
package crash.liuyao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import crash.liuyao.R;

/**
 * 升级介绍对话框布局的ViewBinding类
 */
public final class DialogUpdateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnForceUpdate;

  @NonNull
  public final MaterialButton btnLater;

  @NonNull
  public final MaterialButton btnUpdate;

  @NonNull
  public final LinearLayout llActionButtons;

  @NonNull
  public final LinearLayout llDownloadProgress;

  @NonNull
  public final LinearLayout llFileSize;

  @NonNull
  public final LinearLayout llForceUpdateButton;

  @NonNull
  public final ProgressBar progressDownload;

  @NonNull
  public final TextView tvCurrentVersion;

  @NonNull
  public final TextView tvDownloadPercent;

  @NonNull
  public final TextView tvDownloadStatus;

  @NonNull
  public final TextView tvFileSize;

  @NonNull
  public final TextView tvNewVersion;

  @NonNull
  public final TextView tvUpdateContent;

  @NonNull
  public final TextView tvUpdateTitle;

  @NonNull
  public final TextView tvUpdateType;

  /**
   * Arguments arrive in the same alphabetical order as the fields. Any added view must go in at
   * matching positions in this signature, in the assignments and in the call inside bind, or views
   * end up in the wrong fields.
   */
  private DialogUpdateBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnForceUpdate, @NonNull MaterialButton btnLater,
      @NonNull MaterialButton btnUpdate, @NonNull LinearLayout llActionButtons,
      @NonNull LinearLayout llDownloadProgress, @NonNull LinearLayout llFileSize,
      @NonNull LinearLayout llForceUpdateButton, @NonNull ProgressBar progressDownload,
      @NonNull TextView tvCurrentVersion, @NonNull TextView tvDownloadPercent,
      @NonNull TextView tvDownloadStatus, @NonNull TextView tvFileSize,
      @NonNull TextView tvNewVersion, @NonNull TextView tvUpdateContent,
      @NonNull TextView tvUpdateTitle, @NonNull TextView tvUpdateType) {
    this.rootView = rootView;
    this.btnForceUpdate = btnForceUpdate;
    this.btnLater = btnLater;
    this.btnUpdate = btnUpdate;
    this.llActionButtons = llActionButtons;
    this.llDownloadProgress = llDownloadProgress;
    this.llFileSize = llFileSize;
    this.llForceUpdateButton = llForceUpdateButton;
    this.progressDownload = progressDownload;
    this.tvCurrentVersion = tvCurrentVersion;
    this.tvDownloadPercent = tvDownloadPercent;
    this.tvDownloadStatus = tvDownloadStatus;
    this.tvFileSize = tvFileSize;
    this.tvNewVersion = tvNewVersion;
    this.tvUpdateContent = tvUpdateContent;
    this.tvUpdateTitle = tvUpdateTitle;
    this.tvUpdateType = tvUpdateType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form for a root with no parent, for example content set on a dialog directly.
   */
  @NonNull
  public static DialogUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the dialog_update root itself rather than the parent,
    // while the parent still supplies layout params. If attachToParent is true, parent must not be
    // null, since addView is called on it.
    View root = inflater.inflate(R.layout.dialog_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpdateBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Layout ids use snake_case, such as btn_force_update, while fields are camelCase. Each lookup
    // pairs one id with the field made of the same words, and each pairing must match an id that
    // exists in the layout.
    missingId: {
      id = R.id.btn_force_update;
      MaterialButton btnForceUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnForceUpdate == null) {
        break missingId;
      }

      id = R.id.btn_later;
      MaterialButton btnLater = ViewBindings.findChildViewById(rootView, id);
      if (btnLater == null) {
        break missingId;
      }

      id = R.id.btn_update;
      MaterialButton btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.ll_action_buttons;
      LinearLayout llActionButtons = ViewBindings.findChildViewById(rootView, id);
      if (llActionButtons == null) {
        break missingId;
      }

      id = R.id.ll_download_progress;
      LinearLayout llDownloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (llDownloadProgress == null) {
        break missingId;
      }

      id = R.id.ll_file_size;
      LinearLayout llFileSize = ViewBindings.findChildViewById(rootView, id);
      if (llFileSize == null) {
        break missingId;
      }

      // ll_force_update_button is a separate id from btn_force_update. Both are required, so
      // removing either from the layout makes bind throw.
      id = R.id.ll_force_update_button;
      LinearLayout llForceUpdateButton = ViewBindings.findChildViewById(rootView, id);
      if (llForceUpdateButton == null) {
        break missingId;
      }

      // Resolved like the others, and the type must be a ProgressBar or the assignment fails with
      // ClassCastException.
      id = R.id.progress_download;
      ProgressBar progressDownload = ViewBindings.findChildViewById(rootView, id);
      if (progressDownload == null) {
        break missingId;
      }

      id = R.id.tv_current_version;
      TextView tvCurrentVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentVersion == null) {
        break missingId;
      }

      id = R.id.tv_download_percent;
      TextView tvDownloadPercent = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadPercent == null) {
        break missingId;
      }

      id = R.id.tv_download_status;
      TextView tvDownloadStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadStatus == null) {
        break missingId;
      }

      id = R.id.tv_file_size;
      TextView tvFileSize = ViewBindings.findChildViewById(rootView, id);
      if (tvFileSize == null) {
        break missingId;
      }

      id = R.id.tv_new_version;
      TextView tvNewVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvNewVersion == null) {
        break missingId;
      }

      id = R.id.tv_update_content;
      TextView tvUpdateContent = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateContent == null) {
        break missingId;
      }

      id = R.id.tv_update_title;
      TextView tvUpdateTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateTitle == null) {
        break missingId;
      }

      id = R.id.tv_update_type;
      TextView tvUpdateType = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateType == null) {
        break missingId;
      }

      // The cast assumes the root view is a LinearLayout. It is reached only after all sixteen
      // lookups have succeeded.
      return new DialogUpdateBinding((LinearLayout) rootView, btnForceUpdate, btnLater, btnUpdate,
          llActionButtons, llDownloadProgress, llFileSize, llForceUpdateButton, progressDownload,
          tvCurrentVersion, tvDownloadPercent, tvDownloadStatus, tvFileSize, tvNewVersion,
          tvUpdateContent, tvUpdateTitle, tvUpdateType);
    }
    // Example: if ll_download_progress were dropped from the layout, the first four checks pass,
    // the fifth breaks, and the message ends with id/ll_download_progress.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
