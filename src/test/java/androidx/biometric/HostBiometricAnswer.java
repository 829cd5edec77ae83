package androidx.biometric;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

/**
 * The host has no biometric hardware: a test plays its answer by handing a success to the
 * callback the open prompt was given.
 */
public final class HostBiometricAnswer {
    private HostBiometricAnswer() {
    }

    public static void succeed(FragmentActivity activity) {
        BiometricViewModel viewModel = new ViewModelProvider(activity).get(BiometricViewModel.class);
        viewModel.getClientCallback().onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(
                null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
    }
}
