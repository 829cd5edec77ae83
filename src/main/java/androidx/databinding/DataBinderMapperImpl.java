package androidx.databinding;

/**
 * What the data-binding compiler would generate: the mapper DataBindingUtil loads by this name,
 * handing each layout to the app's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new org.amnezia.awg.DataBinderMapperImpl());
    }
}
