// Stands in for androidx.databinding.ViewDataBinding (databinding-runtime, not served): the base of
// the generated bindings, holding the layout's root view.
package androidx.databinding;

import android.view.View;

public abstract class ViewDataBinding {
  protected final DataBindingComponent mBindingComponent;
  private final View mRoot;

  protected ViewDataBinding(DataBindingComponent bindingComponent, View root) {
    mBindingComponent = bindingComponent;
    mRoot = root;
  }

  public View getRoot() {
    return mRoot;
  }
}
