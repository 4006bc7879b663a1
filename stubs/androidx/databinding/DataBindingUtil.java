// Stands in for androidx.databinding.DataBindingUtil (databinding-runtime, not served): inflates a
// layout, or makes it an activity's content, and builds its binding through the app's mapper.
package androidx.databinding;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {
  private static final DataBinderMapper sMapper = new DataBinderMapperImpl();

  private DataBindingUtil() {
  }

  public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
    final boolean useChildren = parent != null && attachToParent;
    final int startChildren = useChildren ? parent.getChildCount() : 0;
    final View view = inflater.inflate(layoutId, parent, attachToParent);
    if (useChildren) {
      return bindToAddedViews(parent, startChildren, layoutId);
    }
    return bind(view, layoutId);
  }

  /** Binds a view inflated elsewhere; its root tag names the layout. */
  public static <T extends ViewDataBinding> T bind(View root) {
    Object tag = root.getTag();
    if (!(tag instanceof String)) {
      throw new IllegalArgumentException("View is not a binding layout");
    }
    int layoutId = sMapper.getLayoutId((String) tag);
    if (layoutId == 0) {
      throw new IllegalArgumentException("View is not a binding layout. Tag: " + tag);
    }
    return bind(root, layoutId);
  }

  public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
    activity.setContentView(layoutId);
    ViewGroup contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
    return bindToAddedViews(contentView, 0, layoutId);
  }

  @SuppressWarnings("unchecked")
  private static <T extends ViewDataBinding> T bind(View root, int layoutId) {
    return (T) sMapper.getDataBinder(null, root, layoutId);
  }

  /** One added view is the layout's root; several come from a merge layout. */
  @SuppressWarnings("unchecked")
  private static <T extends ViewDataBinding> T bindToAddedViews(ViewGroup parent, int startChildren, int layoutId) {
    final int childrenAdded = parent.getChildCount() - startChildren;
    if (childrenAdded == 1) {
      return bind(parent.getChildAt(startChildren), layoutId);
    }
    View[] children = new View[childrenAdded];
    for (int i = 0; i < childrenAdded; i++) {
      children[i] = parent.getChildAt(i + startChildren);
    }
    return (T) sMapper.getDataBinder(null, children, layoutId);
  }
}
