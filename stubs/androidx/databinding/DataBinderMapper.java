// Stands in for androidx.databinding.DataBinderMapper (databinding-runtime, not served): maps a
// layout id and its root view to the binding generated for that layout.
package androidx.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

public abstract class DataBinderMapper {
  public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);

  public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] view, int layoutId);

  public abstract int getLayoutId(String tag);

  /** Mappers of the libraries this mapper's module depends on. */
  public List<DataBinderMapper> collectDependencies() {
    return Collections.emptyList();
  }
}
