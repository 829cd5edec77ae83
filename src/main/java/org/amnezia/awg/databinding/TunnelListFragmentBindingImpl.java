/*
 * Connects the tunnel list screen's view tree to a fragment and a tunnel variable, and routes the
 * tunnel switch's pre-change callback to the fragment. The public constructor maps the inflated
 * views into a 100-slot array, and the private one hands each slot to the base class, tags the
 * root and schedules a first pass. Setters and change callbacks record work as bits in
 * mDirtyFlags, and executeBindings later consumes those bits to attach or replace the switch
 * listener. Every read and write of mDirtyFlags is synchronized on the instance, because setters
 * and the binding pass can run at different times.
 */
package org.amnezia.awg.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.amnezia.awg.R;

public class TunnelListFragmentBindingImpl extends TunnelListFragmentBinding {

    /**
     * Null means the layout has no included sub-layouts for mapBindings to resolve.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view ID to its fixed slot in the bindings array that the constructor reads.
        // Slots 0 (root) and 1 (tunnel switch) are not listed because the constructor reads them
        // by slot and clears their tags. Any new entry needs an unused slot below 100, the size
        // passed to mapBindings, plus a matching cast in the private constructor.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.background_view, 2);
        sViewsWithIds.put(R.id.main_container, 3);
        sViewsWithIds.put(R.id.tv_marquee_status, 4);
        sViewsWithIds.put(R.id.top_navigation_bar, 5);
        sViewsWithIds.put(R.id.mode_switch_card, 6);
        sViewsWithIds.put(R.id.toggleGroupMode, 7);
        sViewsWithIds.put(R.id.btn_mode_standard, 8);
        sViewsWithIds.put(R.id.btn_mode_pro, 9);

        sViewsWithIds.put(R.id.protocol_switch_card, 10);
        sViewsWithIds.put(R.id.toggleGroupProtocol, 11);
        sViewsWithIds.put(R.id.btn_fast_mode, 12);
        sViewsWithIds.put(R.id.btn_hard_mode, 13);

        sViewsWithIds.put(R.id.btn_support, 14);
        sViewsWithIds.put(R.id.btnLangSelector, 15);
        sViewsWithIds.put(R.id.tv_lang_flag, 16);
        sViewsWithIds.put(R.id.tv_lang_code, 17);
        sViewsWithIds.put(R.id.btn_red_mode, 18);
        sViewsWithIds.put(R.id.tv_red_label, 19);

        sViewsWithIds.put(R.id.stats_container, 20);
        sViewsWithIds.put(R.id.labels_group_container, 21);
        sViewsWithIds.put(R.id.tv_privacy_disclaimer, 22); 

        sViewsWithIds.put(R.id.card_protection_icon, 23);
        sViewsWithIds.put(R.id.iv_protection_status, 24);
        sViewsWithIds.put(R.id.tv_current_mode, 25);
        sViewsWithIds.put(R.id.tv_daily_limit_remaining, 26);
        sViewsWithIds.put(R.id.switch_red_mode_inline, 27);

        sViewsWithIds.put(R.id.ll_censorship_semaphore, 28);
        sViewsWithIds.put(R.id.tv_censorship_label, 29);
        sViewsWithIds.put(R.id.dot_censorship_blue, 30);
        sViewsWithIds.put(R.id.dot_censorship_yellow, 31);
        sViewsWithIds.put(R.id.dot_censorship_red, 32);

        sViewsWithIds.put(R.id.ll_speed_stats, 33);
        sViewsWithIds.put(R.id.download_layout, 34);
        sViewsWithIds.put(R.id.download_speed, 35);

        sViewsWithIds.put(R.id.card_protection_icon_stats, 36);
        sViewsWithIds.put(R.id.iv_protection_status_stats, 37);

        sViewsWithIds.put(R.id.upload_layout, 38);
        sViewsWithIds.put(R.id.tv_upload_label, 39);
        sViewsWithIds.put(R.id.upload_speed, 40);
        sViewsWithIds.put(R.id.speed_horizontal_divider, 41);

        sViewsWithIds.put(R.id.server_buttons_row, 42);
        sViewsWithIds.put(R.id.btn_change_server_link, 43);
        sViewsWithIds.put(R.id.tv_selected_country, 44);
        sViewsWithIds.put(R.id.btn_nothing_works, 45);

        sViewsWithIds.put(R.id.checker_horizontal_divider, 46);
        sViewsWithIds.put(R.id.connection_checker_layout, 47);
        sViewsWithIds.put(R.id.checker_label, 48);

        // Grid 4 items
        sViewsWithIds.put(R.id.status_dot_x, 49);
        sViewsWithIds.put(R.id.status_text_x, 50);
        sViewsWithIds.put(R.id.status_dot_youtube, 51);
        sViewsWithIds.put(R.id.status_text_youtube, 52);
        sViewsWithIds.put(R.id.status_dot_instagram, 53);
        sViewsWithIds.put(R.id.status_text_instagram, 54);
        sViewsWithIds.put(R.id.status_dot_telegram, 55);
        sViewsWithIds.put(R.id.status_text_telegram, 56);

        // Fallback Toggle
        sViewsWithIds.put(R.id.fallback_container, 57);
        sViewsWithIds.put(R.id.tv_fallback_label, 58);
        sViewsWithIds.put(R.id.switch_fallback, 59);
        sViewsWithIds.put(R.id.btn_exit_red_alert, 60);

        sViewsWithIds.put(R.id.server_dropdown_trigger, 61);
        sViewsWithIds.put(R.id.tv_server_flag, 62);
        sViewsWithIds.put(R.id.tv_server_dropdown_country, 63);
        sViewsWithIds.put(R.id.dropdown_chevron, 64);
        sViewsWithIds.put(R.id.dropdown_divider, 65);
        sViewsWithIds.put(R.id.server_accordion_content, 66);
        sViewsWithIds.put(R.id.scroll_countries, 67);
        sViewsWithIds.put(R.id.ll_countries_container, 68);

        // Network Notice
        sViewsWithIds.put(R.id.notice_container, 69);
        sViewsWithIds.put(R.id.tv_network_notice, 70);

        sViewsWithIds.put(R.id.breaker_container, 71);
        sViewsWithIds.put(R.id.breaker_image_off, 72);

        sViewsWithIds.put(R.id.breaker_image_on, 73);
        sViewsWithIds.put(R.id.round_switch_card, 74);
        sViewsWithIds.put(R.id.round_switch_icon, 75);
        sViewsWithIds.put(R.id.user_info_card, 76);
        sViewsWithIds.put(R.id.tv_beta_notice, 77);
        sViewsWithIds.put(R.id.tv_nickname, 78);

        sViewsWithIds.put(R.id.tv_notification, 79);
        sViewsWithIds.put(R.id.btn_renew, 80);
        sViewsWithIds.put(R.id.auth_buttons_container, 81);
        sViewsWithIds.put(R.id.btn_left, 82);
        sViewsWithIds.put(R.id.btn_right, 83);

        // Bottom Navigation
        sViewsWithIds.put(R.id.bottom_nav_card, 84);
        sViewsWithIds.put(R.id.bottom_nav_inner_layout, 85);
        sViewsWithIds.put(R.id.bottom_nav_container, 86);
        sViewsWithIds.put(R.id.nav_esim, 87);
        sViewsWithIds.put(R.id.nav_xgps, 88);
        sViewsWithIds.put(R.id.nav_remote_browser, 89);

        // User Actions Row
        sViewsWithIds.put(R.id.user_actions_row, 90);
        sViewsWithIds.put(R.id.btn_left_action, 91);
        sViewsWithIds.put(R.id.iv_left_action_icon, 92);
        sViewsWithIds.put(R.id.tv_left_action_btn, 93);
        sViewsWithIds.put(R.id.tv_left_action_subtitle, 94);
        sViewsWithIds.put(R.id.btn_app_settings, 95); 
        sViewsWithIds.put(R.id.btn_right_action, 96);
        sViewsWithIds.put(R.id.iv_right_action_icon, 97);
        sViewsWithIds.put(R.id.tv_right_action_btn, 98);
        sViewsWithIds.put(R.id.tv_right_action_subtitle, 99);
    }
    /**
     * Created on the first pass that has a non-null fragment, then reused; later passes only swap
     * its target through setValue.
     */
    @Nullable
    private OnBeforeCheckedChangeListenerImpl mFragmentSetTunnelStateOrgAmneziaAwgWidgetToggleSwitchOnBeforeCheckedChangeListener;
    /**
     * Starts with every bit set, so hasPendingBindings reports true even before invalidateAll
     * narrows it to 0x4 at the end of construction.
     */
    private long mDirtyFlags = -1L;
    @NonNull
    private final android.widget.FrameLayout mboundView0;

    /**
     * mapBindings walks the view tree and fills a 100-slot array using sIncludes and
     * sViewsWithIds, then the private constructor unpacks it.
     */
    public TunnelListFragmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View view) {
        this(bindingComponent, view, mapBindings(bindingComponent, view, 100, sIncludes, sViewsWithIds));
    }
    /**
     * The argument 1 is the number of observable local fields, and index 0 is the tunnel, as
     * onFieldChange shows. The casts must follow the base constructor's parameter order exactly,
     * and each slot index must match the one assigned in sViewsWithIds, or a view lands in the
     * wrong field or a ClassCastException is thrown.
     */
    private TunnelListFragmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (android.widget.LinearLayout) bindings[81] // auth_buttons_container
            , (android.view.View) bindings[2]
            , (com.google.android.material.card.MaterialCardView) bindings[84]
            , (android.widget.LinearLayout) bindings[86]
            , (android.widget.LinearLayout) bindings[85]
            , (android.widget.FrameLayout) bindings[71]
            , (android.widget.ImageView) bindings[72]
            , (android.widget.ImageView) bindings[73]
            , (com.google.android.material.card.MaterialCardView) bindings[95] 
            , (android.widget.TextView) bindings[43]
            , (com.google.android.material.button.MaterialButton) bindings[60] 
            , (com.google.android.material.button.MaterialButton) bindings[12]
            , (com.google.android.material.button.MaterialButton) bindings[13]
            , (com.google.android.material.card.MaterialCardView) bindings[15]
            , (android.widget.Button) bindings[82] // btn_left
            , (com.google.android.material.card.MaterialCardView) bindings[91] // btn_left_action
            , (com.google.android.material.button.MaterialButton) bindings[9]
            , (com.google.android.material.button.MaterialButton) bindings[8]
            , (android.widget.TextView) bindings[45]
            , (com.google.android.material.card.MaterialCardView) bindings[18]
            , (android.widget.Button) bindings[80] // btn_renew
            , (android.widget.Button) bindings[83] // btn_right
            , (com.google.android.material.card.MaterialCardView) bindings[96] // btn_right_action
            , (android.widget.ImageView) bindings[14]
            , (com.google.android.material.card.MaterialCardView) bindings[23]
            , (com.google.android.material.card.MaterialCardView) bindings[36] // card_protection_icon_stats
            , (android.view.View) bindings[46] // checker_horizontal_divider
            , (android.widget.TextView) bindings[48] // checker_label
            , (android.widget.LinearLayout) bindings[47] // connection_checker_layout
            , (android.view.View) bindings[30] // blue
            , (android.view.View) bindings[32] // red
            , (android.view.View) bindings[31] // yellow
            , (android.widget.LinearLayout) bindings[34] // download_layout
            , (android.widget.TextView) bindings[35] // download_speed
            , (android.widget.ImageView) bindings[64] // chevron
            , (android.view.View) bindings[65] // divider
            , (android.widget.LinearLayout) bindings[57]
            , (android.widget.ImageView) bindings[92] // iv_left_action_icon
            , (android.widget.ImageView) bindings[24]
            , (android.widget.ImageView) bindings[37] // iv_protection_status_stats
            , (android.widget.ImageView) bindings[97] // iv_right_action_icon
            , (android.widget.LinearLayout) bindings[21]
            , (android.widget.LinearLayout) bindings[28]
            , (android.widget.LinearLayout) bindings[68] // ll_countries_container
            , (android.widget.LinearLayout) bindings[33] // ll_speed_stats
            , (org.amnezia.awg.widget.HorizontalSwipeLayout) bindings[3]
            , (com.google.android.material.card.MaterialCardView) bindings[6] // mode_switch_card
            , (android.widget.LinearLayout) bindings[87]
            , (android.widget.LinearLayout) bindings[89]
            , (android.widget.LinearLayout) bindings[88]
            , (android.widget.LinearLayout) bindings[69] // notice_container
            , (com.google.android.material.card.MaterialCardView) bindings[10] // protocol_switch_card
            , (com.google.android.material.card.MaterialCardView) bindings[74]
            , (android.widget.ImageView) bindings[75]
            , (androidx.core.widget.NestedScrollView) bindings[67] // scroll_countries
            , (android.widget.FrameLayout) bindings[66] // server_accordion_content
            , (android.widget.LinearLayout) bindings[42] // server_buttons_row
            , (android.widget.LinearLayout) bindings[61] // server_dropdown_trigger
            , (android.view.View) bindings[41] // speed_horizontal_divider
            , (android.widget.LinearLayout) bindings[20] // stats_container
            , (android.view.View) bindings[53] // status_dot_instagram
            , (android.view.View) bindings[55] // status_dot_telegram
            , (android.view.View) bindings[49] // status_dot_x
            , (android.view.View) bindings[51] // status_dot_youtube
            , (android.widget.TextView) bindings[54] // status_text_instagram
            , (android.widget.TextView) bindings[56] // status_text_telegram
            , (android.widget.TextView) bindings[50] // status_text_x
            , (android.widget.TextView) bindings[52] // status_text_youtube
            , (com.google.android.material.materialswitch.MaterialSwitch) bindings[59] // switch_fallback
            , (com.google.android.material.materialswitch.MaterialSwitch) bindings[27] 
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.LinearLayout) bindings[11] // toggleGroupProtocol
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5] // top_navigation_bar
            , (org.amnezia.awg.widget.ToggleSwitch) bindings[1]
            , (android.widget.TextView) bindings[77]
            , (android.widget.TextView) bindings[29] // tv_censorship_label
            , (android.widget.TextView) bindings[25] 
            , (android.widget.TextView) bindings[26] 
            , (android.widget.TextView) bindings[58] // fallback label
            , (android.widget.TextView) bindings[17]
            , (android.widget.TextView) bindings[16] 
            , (android.widget.TextView) bindings[93] // tv_left_action_btn
            , (android.widget.TextView) bindings[94] // tv_left_action_subtitle
            , (android.widget.TextView) bindings[4] 
            , (android.widget.TextView) bindings[70]
            , (android.widget.TextView) bindings[78]
            , (android.widget.TextView) bindings[79]
            , (android.widget.TextView) bindings[22]
            , (android.widget.TextView) bindings[19]
            , (android.widget.TextView) bindings[98] // tv_right_action_btn
            , (android.widget.TextView) bindings[99] // tv_right_action_subtitle
            , (android.widget.TextView) bindings[44] // tv_selected_country
            , (android.widget.TextView) bindings[63] // tv_server_dropdown_country
            , (android.widget.TextView) bindings[62] // tv_server_flag
            , (android.widget.TextView) bindings[39] // tv_upload_label
            , (android.widget.LinearLayout) bindings[38]
            , (android.widget.TextView) bindings[40] // upload_speed
            , (android.widget.LinearLayout) bindings[90] // user_actions_row
            , (com.google.android.material.card.MaterialCardView) bindings[76]
            );
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        // The tags on the root and tunnel switch are cleared once the views have been found
        // through the bindings array.
        this.mboundView0.setTag(null);
        this.tunnelSwitch.setTag(null);
        // Stores this binding on the root view so the library can look it up from the view later.
        setRootTag(root);
        // Forces a first pass so the switch listener is attached even if setFragment is never
        // called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites any pending bits with only the initial bit 0x4. That is enough for
                // executeBindings, since 0x4 & 0x6 = 0x4, which is nonzero, so the listener step
                // runs.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero value counts as pending, including bit 0x1 from tunnel changes, even
            // though executeBindings only acts on 0x6.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (16 == variableId) {
            setFragment((org.amnezia.awg.fragment.TunnelListFragment) variable);
        }
        else if (47 == variableId) {
            setTunnel((org.amnezia.awg.model.ObservableTunnel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setFragment(@Nullable org.amnezia.awg.fragment.TunnelListFragment Fragment) {
        // The field is written before the lock is taken. The dirty bit set next makes the
        // following pass read this value.
        this.mFragment = Fragment;
        synchronized(this) {
            // Bit 0x2 marks the fragment as changed; it falls inside the 0x6 mask that
            // executeBindings tests.
            mDirtyFlags |= 0x2L;
        }
        // Uses the same ID, 16, that setVariable maps to the fragment.
        notifyPropertyChanged(16);
        super.requestRebind();
    }
    @Override
    public void setTunnel(@Nullable org.amnezia.awg.model.ObservableTunnel Tunnel) {
        // Only stores the reference. No dirty bit is set and no rebind is requested here, so
        // nothing is scheduled by this call alone.
        this.mTunnel = Tunnel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 0 is the tunnel; changes reported for any other index are ignored and return
        // false.
        switch (localFieldId) {
            case 0 :
                return onChangeTunnel((org.amnezia.awg.model.ObservableTunnel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeTunnel(org.amnezia.awg.model.ObservableTunnel Tunnel, int fieldId) {
        // Only field ID 0 sets bit 0x1 and reports the change as handled. Every other field ID
        // returns false and leaves the flags untouched.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and cleared in one synchronized step. A setter that runs during the
        // pass then sets fresh bits for the next pass instead of having them wiped when the pass
        // finishes.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        org.amnezia.awg.fragment.TunnelListFragment fragment = mFragment;
        org.amnezia.awg.widget.ToggleSwitch.OnBeforeCheckedChangeListener fragmentSetTunnelStateOrgAmneziaAwgWidgetToggleSwitchOnBeforeCheckedChangeListener = null;

        // The 0x6 mask covers the fragment bit (0x2) and the initial bit (0x4). A tunnel-only
        // change skips this block: dirty 0x1 gives 0x1 & 0x6 = 0, so nothing is rebound.
        if ((dirtyFlags & 0x6L) != 0) {
            // With a null fragment the local listener stays null, and the switch then receives a
            // null listener below.
            if (fragment != null) {
                        // The cached listener is built only once and reused afterward. setValue
                        // points it at the current fragment and returns it, because the fragment
                        // is known to be non-null here.
                        fragmentSetTunnelStateOrgAmneziaAwgWidgetToggleSwitchOnBeforeCheckedChangeListener = (((mFragmentSetTunnelStateOrgAmneziaAwgWidgetToggleSwitchOnBeforeCheckedChangeListener == null) ? (mFragmentSetTunnelStateOrgAmneziaAwgWidgetToggleSwitchOnBeforeCheckedChangeListener = new OnBeforeCheckedChangeListenerImpl()) : mFragmentSetTunnelStateOrgAmneziaAwgWidgetToggleSwitchOnBeforeCheckedChangeListener).setValue(fragment));
            }
        }
        // Runs under the same mask as the block above, so the adapter is called even when the
        // listener is null, for example after setFragment(null).
        if ((dirtyFlags & 0x6L) != 0) {
            org.amnezia.awg.databinding.BindingAdapters.setOnBeforeCheckedChanged(this.tunnelSwitch, fragmentSetTunnelStateOrgAmneziaAwgWidgetToggleSwitchOnBeforeCheckedChangeListener);
        }
    }

    /**
     * Adapts the switch's pre-change callback into a call on the fragment's setTunnelState. One
     * instance is kept per binding and retargeted through setValue.
     */
    public static class OnBeforeCheckedChangeListenerImpl implements org.amnezia.awg.widget.ToggleSwitch.OnBeforeCheckedChangeListener{
        private org.amnezia.awg.fragment.TunnelListFragment value;
        public OnBeforeCheckedChangeListenerImpl setValue(org.amnezia.awg.fragment.TunnelListFragment value) {
            this.value = value;
            // Returns null for a null fragment, so a caller that uses the return value passes no
            // listener rather than one with no target.
            return value == null ? null : this;
        }
        @Override
        public void onBeforeCheckedChanged(org.amnezia.awg.widget.ToggleSwitch toggleSwitch, boolean checked) {
            // Passes the switch and its pending checked state straight to the fragment, so the
            // fragment decides what happens before the switch changes.
            this.value.setTunnelState(toggleSwitch, checked);
        }
    }
    /* flag mapping
        flag 0 (0x1L): tunnel
        flag 1 (0x2L): fragment
        flag 2 (0x4L): null
    flag mapping end*/
}
