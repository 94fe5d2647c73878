/*
 * Wraps the nav_header layout: a LinearLayout root with a logo ImageView and a TextView for a
 * history count. inflate builds the tree and calls bind, which resolves both views by id and
 * returns a holder only when both exist.
 */
package crash.liuyao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import crash.liuyao.R;

public final class NavHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView navHeaderLogo;

  @NonNull
  public final TextView textHistoryCount;

  private NavHeaderBinding(@NonNull LinearLayout rootView, @NonNull ImageView navHeaderLogo,
      @NonNull TextView textHistoryCount) {
    this.rootView = rootView;
    this.navHeaderLogo = navHeaderLogo;
    this.textHistoryCount = textHistoryCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent; the caller attaches getRoot, for example as a drawer header.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching after inflate keeps the header root as the return value. A true attachToParent
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.nav_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavHeaderBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // The id is nav_header_logo while the field is navHeaderLogo; edits to the layout id must
      // keep this constant in step.
      id = R.id.nav_header_logo;
      ImageView navHeaderLogo = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderLogo == null) {
        break missingId;
      }

      id = R.id.textHistoryCount;
      TextView textHistoryCount = ViewBindings.findChildViewById(rootView, id);
      if (textHistoryCount == null) {
        break missingId;
      }

      // The header root must be a LinearLayout or this cast throws ClassCastException.
      return new NavHeaderBinding((LinearLayout) rootView, navHeaderLogo, textHistoryCount);
    }
    // Converts the failing id, either the logo or the count, into its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
