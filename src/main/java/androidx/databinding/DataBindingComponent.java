package androidx.databinding;

/**
 * What the data-binding compiler would generate: the component that supplies instance binding
 * adapters. The app's adapters are static, so it declares none.
 */
public interface DataBindingComponent {
}
