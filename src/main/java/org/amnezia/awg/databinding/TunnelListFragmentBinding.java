/*
 * Gives typed access to the views of the tunnel_list_fragment layout and to two values that layout
 * reads: an ObservableTunnel and the owning TunnelListFragment. Callers get an instance from the
 * static inflate or bind factories, which pass R.layout.tunnel_list_fragment and a binding
 * component to ViewDataBinding and cast the result to this type. The constructor receives every
 * view already resolved and stores each in a final field, so the view references cannot change
 * afterwards. The two values live in protected fields. A concrete subclass must supply setTunnel
 * and setFragment, while the getters here only return whatever those fields hold.
 */
package org.amnezia.awg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;

import org.amnezia.awg.R;
import org.amnezia.awg.fragment.TunnelListFragment;
import org.amnezia.awg.model.ObservableTunnel;
import org.amnezia.awg.widget.HorizontalSwipeLayout;
import org.amnezia.awg.widget.ToggleSwitch;

/**
 * Abstract because the two setters are left to a subclass, which decides how a new tunnel or
 * fragment reaches the layout; everything else here is fixed field storage and static factories.
 */
public abstract class TunnelListFragmentBinding extends ViewDataBinding {
    /**
     * Each view field is final and annotated NonNull, and its one assignment comes from the
     * matching constructor argument. Code holding a binding can use the fields without null
     * checks, provided the constructor was given real views.
     */
    @NonNull
    public final LinearLayout authButtonsContainer;
    @NonNull
    public final View backgroundView;
    @NonNull
    public final MaterialCardView bottomNavCard;
    @NonNull
    public final LinearLayout bottomNavContainer;
    @NonNull
    public final LinearLayout bottomNavInnerLayout;
    @NonNull
    public final FrameLayout breakerContainer;
    @NonNull
    public final ImageView breakerImageOff;
    @NonNull
    public final ImageView breakerImageOn;
    @NonNull
    public final MaterialCardView btnAppSettings;
    /**
     * Named like a button but typed as TextView, so only TextView methods are available on it
     * without a cast; btnNothingWorks below is the same.
     */
    @NonNull
    public final TextView btnChangeServerLink;
    @NonNull
    public final MaterialButton btnExitRedAlert;
    @NonNull
    public final MaterialButton btnFastMode;
    @NonNull
    public final MaterialButton btnHardMode;
    @NonNull
    public final MaterialCardView btnLangSelector;
    /**
     * btnLeft, btnRenew and btnRight are plain Button types, unlike the MaterialButton fields.
     * Material-specific calls such as corner or icon setters need a cast.
     */
    @NonNull
    public final Button btnLeft;
    @NonNull
    public final MaterialCardView btnLeftAction;
    @NonNull
    public final MaterialButton btnModePro;
    @NonNull
    public final MaterialButton btnModeStandard;
    @NonNull
    public final TextView btnNothingWorks;
    @NonNull
    public final MaterialCardView btnRedMode;
    @NonNull
    public final Button btnRenew;
    @NonNull
    public final Button btnRight;
    @NonNull
    public final MaterialCardView btnRightAction;
    /**
     * btnSupport is an ImageView rather than a button type, so click handling must go through the
     * generic View listener API.
     */
    @NonNull
    public final ImageView btnSupport;
    @NonNull
    public final MaterialCardView cardProtectionIcon;
    @NonNull
    public final MaterialCardView cardProtectionIconStats;
    @NonNull
    public final View checkerHorizontalDivider;
    @NonNull
    public final TextView checkerLabel;
    @NonNull
    public final LinearLayout connectionCheckerLayout;
    /**
     * The three censorship dots are held as bare View instances, so any state they show must come
     * from background, tint or visibility changes rather than text.
     */
    @NonNull
    public final View dotCensorshipBlue;
    @NonNull
    public final View dotCensorshipRed;
    @NonNull
    public final View dotCensorshipYellow;
    @NonNull
    public final LinearLayout downloadLayout;
    @NonNull
    public final TextView downloadSpeed;
    @NonNull
    public final ImageView dropdownChevron;
    @NonNull
    public final View dropdownDivider;
    @NonNull
    public final LinearLayout fallbackContainer;
    @NonNull
    public final ImageView ivLeftActionIcon;
    @NonNull
    public final ImageView ivProtectionStatus;
    @NonNull
    public final ImageView ivProtectionStatusStats;
    @NonNull
    public final ImageView ivRightActionIcon;
    @NonNull
    public final LinearLayout labelsGroupContainer;
    @NonNull
    public final LinearLayout llCensorshipSemaphore;
    @NonNull
    public final LinearLayout llCountriesContainer;
    @NonNull
    public final LinearLayout llSpeedStats;
    /**
     * Typed as the project's HorizontalSwipeLayout rather than a framework container, so
     * swipe-specific methods on that class can be called directly through this field.
     */
    @NonNull
    public final HorizontalSwipeLayout mainContainer;
    @NonNull
    public final MaterialCardView modeSwitchCard;
    @NonNull
    public final LinearLayout navEsim;
    @NonNull
    public final LinearLayout navRemoteBrowser;
    @NonNull
    public final LinearLayout navXgps;
    @NonNull
    public final LinearLayout noticeContainer;
    @NonNull
    public final MaterialCardView protocolSwitchCard;
    @NonNull
    public final MaterialCardView roundSwitchCard;
    @NonNull
    public final ImageView roundSwitchIcon;
    @NonNull
    public final NestedScrollView scrollCountries;
    @NonNull
    public final FrameLayout serverAccordionContent;
    @NonNull
    public final LinearLayout serverButtonsRow;
    @NonNull
    public final LinearLayout serverDropdownTrigger;
    @NonNull
    public final View speedHorizontalDivider;
    @NonNull
    public final LinearLayout statsContainer;
    /**
     * Each of the four status dots here pairs by name with one of the statusText fields that
     * follow. Code updating one service's status should update both fields of the pair.
     */
    @NonNull
    public final View statusDotInstagram;
    @NonNull
    public final View statusDotTelegram;
    @NonNull
    public final View statusDotX;
    @NonNull
    public final View statusDotYoutube;
    @NonNull
    public final TextView statusTextInstagram;
    @NonNull
    public final TextView statusTextTelegram;
    @NonNull
    public final TextView statusTextX;
    @NonNull
    public final TextView statusTextYoutube;
    /**
     * switchFallback and switchRedModeInline are MaterialSwitch instances, while tunnelSwitch
     * further down uses the project's ToggleSwitch type, so the two kinds of switch expose
     * different APIs.
     */
    @NonNull
    public final MaterialSwitch switchFallback;
    @NonNull
    public final MaterialSwitch switchRedModeInline;
    @NonNull
    public final LinearLayout toggleGroupMode;
    @NonNull
    public final LinearLayout toggleGroupProtocol;
    @NonNull
    public final ConstraintLayout topNavigationBar;
    /**
     * The project's ToggleSwitch type rather than a framework switch, so its listener and
     * checked-state methods are those defined by that class.
     */
    @NonNull
    public final ToggleSwitch tunnelSwitch;
    @NonNull
    public final TextView tvBetaNotice;
    @NonNull
    public final TextView tvCensorshipLabel;
    @NonNull
    public final TextView tvCurrentMode;
    @NonNull
    public final TextView tvDailyLimitRemaining;
    @NonNull
    public final TextView tvFallbackLabel;
    @NonNull
    public final TextView tvLangCode;
    @NonNull
    public final TextView tvLangFlag;
    @NonNull
    public final TextView tvLeftActionBtn;
    @NonNull
    public final TextView tvLeftActionSubtitle;
    @NonNull
    public final TextView tvMarqueeStatus;
    @NonNull
    public final TextView tvNetworkNotice;
    @NonNull
    public final TextView tvNickname;
    @NonNull
    public final TextView tvNotification;
    @NonNull
    public final TextView tvPrivacyDisclaimer;
    @NonNull
    public final TextView tvRedLabel;
    @NonNull
    public final TextView tvRightActionBtn;
    @NonNull
    public final TextView tvRightActionSubtitle;
    @NonNull
    public final TextView tvSelectedCountry;
    @NonNull
    public final TextView tvServerDropdownCountry;
    @NonNull
    public final TextView tvServerFlag;
    @NonNull
    public final TextView tvUploadLabel;
    @NonNull
    public final LinearLayout uploadLayout;
    @NonNull
    public final TextView uploadSpeed;
    @NonNull
    public final LinearLayout userActionsRow;
    @NonNull
    public final MaterialCardView userInfoCard;
    /**
     * Marked Bindable so the data binding library can track it for layout expressions. It keeps
     * the Java default of null unless the subclass's setTunnel stores a value, and getTunnel reads
     * it back.
     */
    @Bindable
    protected ObservableTunnel mTunnel;

    /**
     * Holds the fragment that layout expressions can call into. Like mTunnel, it stays null until
     * the subclass's setFragment assigns it, and getFragment returns it unchanged.
     */
    @Bindable
    protected TunnelListFragment mFragment;

    /**
     * Parameters after _localFieldCount follow the same order as the field declarations. A caller
     * must pass views in exactly this order, and many neighbours share a type, for example
     * consecutive TextView or MaterialCardView arguments. Swapping two of them still compiles but
     * wires each field to the wrong view.
     */
    protected TunnelListFragmentBinding(Object _bindingComponent, View _root,
            int _localFieldCount, LinearLayout authButtonsContainer, View backgroundView,
            MaterialCardView bottomNavCard, LinearLayout bottomNavContainer,
            LinearLayout bottomNavInnerLayout, FrameLayout breakerContainer,
            ImageView breakerImageOff, ImageView breakerImageOn, MaterialCardView btnAppSettings,
            TextView btnChangeServerLink, MaterialButton btnExitRedAlert, MaterialButton btnFastMode,
            MaterialButton btnHardMode, MaterialCardView btnLangSelector, Button btnLeft,
            MaterialCardView btnLeftAction, MaterialButton btnModePro, MaterialButton btnModeStandard,
            TextView btnNothingWorks, MaterialCardView btnRedMode, Button btnRenew, Button btnRight,
            MaterialCardView btnRightAction, ImageView btnSupport, MaterialCardView cardProtectionIcon,
            MaterialCardView cardProtectionIconStats, View checkerHorizontalDivider,
            TextView checkerLabel, LinearLayout connectionCheckerLayout, View dotCensorshipBlue,
            View dotCensorshipRed, View dotCensorshipYellow, LinearLayout downloadLayout,
            TextView downloadSpeed, ImageView dropdownChevron, View dropdownDivider,
            LinearLayout fallbackContainer, ImageView ivLeftActionIcon, ImageView ivProtectionStatus,
            ImageView ivProtectionStatusStats, ImageView ivRightActionIcon,
            LinearLayout labelsGroupContainer, LinearLayout llCensorshipSemaphore,
            LinearLayout llCountriesContainer, LinearLayout llSpeedStats,
            HorizontalSwipeLayout mainContainer, MaterialCardView modeSwitchCard,
            LinearLayout navEsim, LinearLayout navRemoteBrowser, LinearLayout navXgps,
            LinearLayout noticeContainer, MaterialCardView protocolSwitchCard,
            MaterialCardView roundSwitchCard, ImageView roundSwitchIcon,
            NestedScrollView scrollCountries, FrameLayout serverAccordionContent,
            LinearLayout serverButtonsRow, LinearLayout serverDropdownTrigger,
            View speedHorizontalDivider, LinearLayout statsContainer, View statusDotInstagram,
            View statusDotTelegram, View statusDotX, View statusDotYoutube,
            TextView statusTextInstagram, TextView statusTextTelegram, TextView statusTextX,
            TextView statusTextYoutube, MaterialSwitch switchFallback, MaterialSwitch switchRedModeInline,
            LinearLayout toggleGroupMode, LinearLayout toggleGroupProtocol,
            ConstraintLayout topNavigationBar, ToggleSwitch tunnelSwitch, TextView tvBetaNotice,
            TextView tvCensorshipLabel, TextView tvCurrentMode, TextView tvDailyLimitRemaining,
            TextView tvFallbackLabel, TextView tvLangCode, TextView tvLangFlag,
            TextView tvLeftActionBtn, TextView tvLeftActionSubtitle, TextView tvMarqueeStatus,
            TextView tvNetworkNotice, TextView tvNickname, TextView tvNotification,
            TextView tvPrivacyDisclaimer, TextView tvRedLabel, TextView tvRightActionBtn,
            TextView tvRightActionSubtitle, TextView tvSelectedCountry,
            TextView tvServerDropdownCountry, TextView tvServerFlag, TextView tvUploadLabel,
            LinearLayout uploadLayout, TextView uploadSpeed, LinearLayout userActionsRow,
            MaterialCardView userInfoCard) {
        // Java requires the superclass call first. It hands the binding component, the root view
        // and the local field count to ViewDataBinding before any field of this class is assigned.
        super(_bindingComponent, _root, _localFieldCount);
        // Plain one-to-one copies from argument to field follow. No argument is checked for null
        // here, so a null passed in stays in a field that is annotated NonNull.
        this.authButtonsContainer = authButtonsContainer;
        this.backgroundView = backgroundView;
        this.bottomNavCard = bottomNavCard;
        this.bottomNavContainer = bottomNavContainer;
        this.bottomNavInnerLayout = bottomNavInnerLayout;
        this.breakerContainer = breakerContainer;
        this.breakerImageOff = breakerImageOff;
        this.breakerImageOn = breakerImageOn;
        this.btnAppSettings = btnAppSettings;
        this.btnChangeServerLink = btnChangeServerLink;
        this.btnExitRedAlert = btnExitRedAlert;
        this.btnFastMode = btnFastMode;
        this.btnHardMode = btnHardMode;
        this.btnLangSelector = btnLangSelector;
        this.btnLeft = btnLeft;
        this.btnLeftAction = btnLeftAction;
        this.btnModePro = btnModePro;
        this.btnModeStandard = btnModeStandard;
        this.btnNothingWorks = btnNothingWorks;
        this.btnRedMode = btnRedMode;
        this.btnRenew = btnRenew;
        this.btnRight = btnRight;
        this.btnRightAction = btnRightAction;
        this.btnSupport = btnSupport;
        this.cardProtectionIcon = cardProtectionIcon;
        this.cardProtectionIconStats = cardProtectionIconStats;
        this.checkerHorizontalDivider = checkerHorizontalDivider;
        this.checkerLabel = checkerLabel;
        this.connectionCheckerLayout = connectionCheckerLayout;
        this.dotCensorshipBlue = dotCensorshipBlue;
        this.dotCensorshipRed = dotCensorshipRed;
        this.dotCensorshipYellow = dotCensorshipYellow;
        this.downloadLayout = downloadLayout;
        this.downloadSpeed = downloadSpeed;
        this.dropdownChevron = dropdownChevron;
        this.dropdownDivider = dropdownDivider;
        this.fallbackContainer = fallbackContainer;
        this.ivLeftActionIcon = ivLeftActionIcon;
        this.ivProtectionStatus = ivProtectionStatus;
        this.ivProtectionStatusStats = ivProtectionStatusStats;
        this.ivRightActionIcon = ivRightActionIcon;
        this.labelsGroupContainer = labelsGroupContainer;
        this.llCensorshipSemaphore = llCensorshipSemaphore;
        this.llCountriesContainer = llCountriesContainer;
        this.llSpeedStats = llSpeedStats;
        this.mainContainer = mainContainer;
        this.modeSwitchCard = modeSwitchCard;
        this.navEsim = navEsim;
        this.navRemoteBrowser = navRemoteBrowser;
        this.navXgps = navXgps;
        this.noticeContainer = noticeContainer;
        this.protocolSwitchCard = protocolSwitchCard;
        this.roundSwitchCard = roundSwitchCard;
        this.roundSwitchIcon = roundSwitchIcon;
        this.scrollCountries = scrollCountries;
        this.serverAccordionContent = serverAccordionContent;
        this.serverButtonsRow = serverButtonsRow;
        this.serverDropdownTrigger = serverDropdownTrigger;
        this.speedHorizontalDivider = speedHorizontalDivider;
        this.statsContainer = statsContainer;
        this.statusDotInstagram = statusDotInstagram;
        this.statusDotTelegram = statusDotTelegram;
        this.statusDotX = statusDotX;
        this.statusDotYoutube = statusDotYoutube;
        this.statusTextInstagram = statusTextInstagram;
        this.statusTextTelegram = statusTextTelegram;
        this.statusTextX = statusTextX;
        this.statusTextYoutube = statusTextYoutube;
        this.switchFallback = switchFallback;
        this.switchRedModeInline = switchRedModeInline;
        this.toggleGroupMode = toggleGroupMode;
        this.toggleGroupProtocol = toggleGroupProtocol;
        this.topNavigationBar = topNavigationBar;
        this.tunnelSwitch = tunnelSwitch;
        this.tvBetaNotice = tvBetaNotice;
        this.tvCensorshipLabel = tvCensorshipLabel;
        this.tvCurrentMode = tvCurrentMode;
        this.tvDailyLimitRemaining = tvDailyLimitRemaining;
        this.tvFallbackLabel = tvFallbackLabel;
        this.tvLangCode = tvLangCode;
        this.tvLangFlag = tvLangFlag;
        this.tvLeftActionBtn = tvLeftActionBtn;
        this.tvLeftActionSubtitle = tvLeftActionSubtitle;
        this.tvMarqueeStatus = tvMarqueeStatus;
        this.tvNetworkNotice = tvNetworkNotice;
        this.tvNickname = tvNickname;
        this.tvNotification = tvNotification;
        this.tvPrivacyDisclaimer = tvPrivacyDisclaimer;
        this.tvRedLabel = tvRedLabel;
        this.tvRightActionBtn = tvRightActionBtn;
        this.tvRightActionSubtitle = tvRightActionSubtitle;
        this.tvSelectedCountry = tvSelectedCountry;
        this.tvServerDropdownCountry = tvServerDropdownCountry;
        this.tvServerFlag = tvServerFlag;
        this.tvUploadLabel = tvUploadLabel;
        this.uploadLayout = uploadLayout;
        this.uploadSpeed = uploadSpeed;
        this.userActionsRow = userActionsRow;
        this.userInfoCard = userInfoCard;
    }

    /**
     * Left to a subclass, which decides how the value is stored in mTunnel and how views depending
     * on it are refreshed. A null argument is permitted by the annotation.
     */
    public abstract void setTunnel(@Nullable ObservableTunnel tunnel);

    @Nullable
    public ObservableTunnel getTunnel() {
        // Returns the field as stored, so the result is null before any tunnel has been set or
        // after null was passed to setTunnel.
        return mTunnel;
    }

    /**
     * Same contract as setTunnel but for the fragment reference kept in mFragment. A null argument
     * is permitted, which leaves the layout with no fragment to call.
     */
    public abstract void setFragment(@Nullable TunnelListFragment fragment);

    @Nullable
    public TunnelListFragment getFragment() {
        // Returns the field directly, with no copying or lookup, so it reflects the most recent
        // value stored in mFragment.
        return mFragment;
    }

    /**
     * Main entry point for inflating the layout into a parent container. It fills in the library's
     * default binding component and delegates to the four-argument overload.
     */
    @NonNull
    public static TunnelListFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Passing the default component keeps the caller free of component handling; both
        // overloads end at the same inflateInternal call.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Deprecated overload that takes an explicit binding component. Callers should prefer the
     * three-argument form unless they need a specific component.
     */
    @Deprecated
    @NonNull
    public static TunnelListFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // Inflation always uses R.layout.tunnel_list_fragment, whatever root is given. With
        // attachToRoot true the new view tree is added to root; with false, root only supplies
        // layout parameters. The result is typed through the generic argument to inflateInternal.
        return ViewDataBinding.<TunnelListFragmentBinding>inflateInternal(inflater, R.layout.tunnel_list_fragment, root, attachToRoot, component);
    }

    /**
     * Variant with no parent: the result is never attached anywhere, so the caller must add
     * binding.getRoot() to a container.
     */
    @NonNull
    public static TunnelListFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        // Forwards to the two-argument overload, again supplying the default binding component.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static TunnelListFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // Passing null as root and false as attachToRoot means no parent layout parameters are
        // applied during inflation; the root view gets them only when a caller adds it to a
        // container later.
        return ViewDataBinding.<TunnelListFragmentBinding>inflateInternal(inflater, R.layout.tunnel_list_fragment, null, false, component);
    }

    /**
     * Builds a binding over a view tree that already exists instead of inflating a new one, using
     * the default component.
     */
    public static TunnelListFragmentBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static TunnelListFragmentBinding bind(@NonNull View view, @Nullable Object component) {
        // Uses ViewDataBinding's static bind with this layout id and casts the result. The view
        // given should be the root of a tree inflated from tunnel_list_fragment, since the cast
        // assumes the returned binding is of this class.
        return (TunnelListFragmentBinding)bind(component, view, R.layout.tunnel_list_fragment);
    }
}
