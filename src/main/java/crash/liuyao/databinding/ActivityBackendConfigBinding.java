/*
 * Connects the activity_backend_config layout to typed references for its ten required child
 * views. Callers either inflate the layout through one of the two inflate overloads or pass an
 * already-inflated root to bind. Both paths end in bind, which looks up every view by ID and hands
 * the results to the private constructor. The object keeps no state besides these final
 * references, all taken from one inflated view tree and reached through getRoot and the public
 * fields.
 */
package crash.liuyao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import crash.liuyao.R;

public final class ActivityBackendConfigBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which narrows the ViewBinding return type to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnGetActivationCode;

  @NonNull
  public final Button btnMergeActivationCodes;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final Button btnTestConnection;

  @NonNull
  public final Button btnValidateCode;

  @NonNull
  public final TextInputEditText etActivationCode;

  @NonNull
  public final TextInputEditText etServerUrl;

  @NonNull
  public final TextInputLayout tilActivationCode;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvActivationStatus;

  /**
   * Private, so instances come only from bind, which has already confirmed that every argument is
   * non-null before calling this.
   */
  private ActivityBackendConfigBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnGetActivationCode, @NonNull Button btnMergeActivationCodes,
      @NonNull Button btnSave, @NonNull Button btnTestConnection, @NonNull Button btnValidateCode,
      @NonNull TextInputEditText etActivationCode, @NonNull TextInputEditText etServerUrl,
      @NonNull TextInputLayout tilActivationCode, @NonNull Toolbar toolbar,
      @NonNull TextView tvActivationStatus) {
    this.rootView = rootView;
    this.btnGetActivationCode = btnGetActivationCode;
    this.btnMergeActivationCodes = btnMergeActivationCodes;
    this.btnSave = btnSave;
    this.btnTestConnection = btnTestConnection;
    this.btnValidateCode = btnValidateCode;
    this.etActivationCode = etActivationCode;
    this.etServerUrl = etServerUrl;
    this.tilActivationCode = tilActivationCode;
    this.toolbar = toolbar;
    this.tvActivationStatus = tvActivationStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBackendConfigBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach, so the root gets no layout parameters from a container and
    // is left for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBackendConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent goes to the inflater but attach is always false, so the parent can supply layout
    // parameters while attaching stays under this method's control. When attachToParent is true,
    // parent must be non-null, or the addView call below throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_backend_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate overloads end here, so a layout that lacks any required view fails the same way
    // whichever entry point was used.
    return bind(root);
  }

  /**
   * Checks the ten IDs in a fixed order and stops at the first one missing. Because id is
   * overwritten before each lookup, it still holds the failing ID when control leaves the labeled
   * block. For example, if only btn_save is absent, the two button lookups before it succeed and
   * the third breaks out, so the exception names btn_save. When several views are missing, only
   * the first in this order is reported.
   */
  @NonNull
  public static ActivityBackendConfigBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.btn_get_activation_code;
      Button btnGetActivationCode = ViewBindings.findChildViewById(rootView, id);
      if (btnGetActivationCode == null) {
        break missingId;
      }

      id = R.id.btn_merge_activation_codes;
      Button btnMergeActivationCodes = ViewBindings.findChildViewById(rootView, id);
      if (btnMergeActivationCodes == null) {
        break missingId;
      }

      id = R.id.btn_save;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btn_test_connection;
      Button btnTestConnection = ViewBindings.findChildViewById(rootView, id);
      if (btnTestConnection == null) {
        break missingId;
      }

      id = R.id.btn_validate_code;
      Button btnValidateCode = ViewBindings.findChildViewById(rootView, id);
      if (btnValidateCode == null) {
        break missingId;
      }

      id = R.id.et_activation_code;
      TextInputEditText etActivationCode = ViewBindings.findChildViewById(rootView, id);
      if (etActivationCode == null) {
        break missingId;
      }

      id = R.id.et_server_url;
      TextInputEditText etServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (etServerUrl == null) {
        break missingId;
      }

      id = R.id.til_activation_code;
      TextInputLayout tilActivationCode = ViewBindings.findChildViewById(rootView, id);
      if (tilActivationCode == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_activation_status;
      TextView tvActivationStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvActivationStatus == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeed. The cast requires the layout's root to be a
      // LinearLayout; any other root type throws ClassCastException here.
      return new ActivityBackendConfigBinding((LinearLayout) rootView, btnGetActivationCode,
          btnMergeActivationCodes, btnSave, btnTestConnection, btnValidateCode, etActivationCode,
          etServerUrl, tilActivationCode, toolbar, tvActivationStatus);
    }
    // getResourceName turns the numeric ID into its full package:type/entry name, so the message
    // names the layout entry instead of an opaque integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
