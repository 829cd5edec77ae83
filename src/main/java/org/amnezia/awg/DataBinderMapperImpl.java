/*
 * Resolves the single data-bound layout, tunnel_list_fragment, to TunnelListFragmentBindingImpl
 * and names the binding variable ids for the data-binding runtime. getDataBinder checks both the
 * layout id and the root view's tag before it builds; getLayoutId does the reverse lookup from tag
 * to layout.
 */
package org.amnezia.awg;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import org.amnezia.awg.databinding.TunnelListFragmentBindingImpl;

/**
 * Maps the app's data-bound layout, tunnel_list_fragment, to its hand-written binding, as the
 * data-binding compiler would have.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    private static final String TUNNEL_LIST_FRAGMENT_TAG = "layout/tunnel_list_fragment_0";

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Returning null for any other layout lets the merged mapper try its other mappers.
        if (layoutId != R.layout.tunnel_list_fragment) return null;
        Object tag = view.getTag();
        // A matching layout id whose root tag is missing or different throws instead of binding.
        if (!TUNNEL_LIST_FRAGMENT_TAG.equals(tag)) {
            throw new IllegalArgumentException("The tag for tunnel_list_fragment is invalid. Received: " + tag);
        }
        return new TunnelListFragmentBindingImpl(component, view);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Multi-root layouts have no binding here, so this returns null for every layout.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // Any other tag, null included, gives 0.
        return TUNNEL_LIST_FRAGMENT_TAG.equals(tag) ? R.layout.tunnel_list_fragment : 0;
    }

    /** The variable ids the bindings use: 5 list, 16 fragment, 22 item, 37 selected, 47 tunnel. */
    @Override
    public String convertBrIdToString(int id) {
        // Ids not listed here give null.
        switch (id) {
            case 0: return "_all";
            case 5: return "collection";
            case 16: return "fragment";
            case 22: return "item";
            case 37: return "selected";
            case 47: return "tunnel";
            default: return null;
        }
    }
}
