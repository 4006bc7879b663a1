// Stands in for androidx.databinding.DataBindingComponent (databinding-runtime, not served): the
// holder of binding-adapter instances handed to bindings; the app's layouts use no such adapters.
package androidx.databinding;

public interface DataBindingComponent {
}
