/*
 * Handles e-mail and password sign-in and account creation. LoginViewModel checks the input, sets
 * a loading state, runs the chosen AuthRepository call in viewModelScope and turns its Result into
 * a new LoginUiState. LoginScreen keeps the typed text in local Compose state, draws whatever the
 * state flow emits, and calls onLoginSuccess once isLoggedIn turns true.
 */
package com.zenvaria.tv.ui.screens.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.tv.material3.Text
import com.zenvaria.tv.data.repository.AuthRepository
import com.zenvaria.tv.ui.theme.XadarrTheme
import com.zenvaria.tv.ui.theme.ZenvariaTypography
import com.zenvaria.tv.ui.theme.pink
import com.zenvaria.tv.ui.theme.textPrimary
import com.zenvaria.tv.ui.theme.textSecondary
import com.zenvaria.tv.util.tr
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Every update builds a fresh instance instead of copying the old one, so setting one flag resets
 * the others to their defaults; starting a new submit, for example, clears any earlier error.
 */
data class LoginUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val isLoggedIn: Boolean = false,
)

@HiltViewModel
class LoginViewModel @Inject constructor(
    private val authRepository: AuthRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    /**
     * Sign-in and sign-up differ only in the repository function handed to submit, so validation
     * and state handling stay identical for both.
     */
    fun signIn(email: String, password: String) = submit(email, password, authRepository::signIn)

    fun signUp(email: String, password: String) = submit(email, password, authRepository::signUp)

    /**
     * Blank input only sets an error and makes no repository call; "  " counts as blank. Otherwise
     * loading is shown until the Result replaces the whole state. The e-mail is trimmed before the
     * call, while the password is passed exactly as typed. A failure with no message falls back to
     * a generic text.
     */
    private fun submit(email: String, password: String, action: suspend (String, String) -> Result<Unit>) {
        if (email.isBlank() || password.isBlank()) {
            _uiState.value = LoginUiState(error = tr("Enter your e-mail and password"))
            return
        }
        _uiState.value = LoginUiState(isLoading = true)
        viewModelScope.launch {
            _uiState.value = action(email.trim(), password).fold(
                onSuccess = { LoginUiState(isLoggedIn = true) },
                onFailure = { LoginUiState(error = it.message ?: tr("Sign-in failed")) },
            )
        }
    }
}

/** Cloud account sign-in, the start screen while no session is stored. */
@Composable
fun LoginScreen(onLoginSuccess: () -> Unit, viewModel: LoginViewModel = hiltViewModel()) {
    val uiState by viewModel.uiState.collectAsState()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Keyed on isLoggedIn, so the effect restarts only when that flag changes, and the callback
    // fires after it becomes true rather than on every recomposition.
    LaunchedEffect(uiState.isLoggedIn) { if (uiState.isLoggedIn) onLoginSuccess() }

    Box(
        modifier = Modifier.fillMaxSize().background(XadarrTheme.colors.backgroundDark),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.width(420.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(tr("Sign in"), style = ZenvariaTypography.sectionTitle, color = textPrimary)
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text(tr("E-mail"), color = textSecondary) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.testTag("login_email"),
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text(tr("Password"), color = textSecondary) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.testTag("login_password"),
            )
            // submit itself never checks isLoading, so disabling both buttons while loading is
            // what stops a second request from starting before the first finishes.
            Button(
                onClick = { viewModel.signIn(email, password) },
                enabled = !uiState.isLoading,
                modifier = Modifier.testTag("login_submit"),
            ) {
                // The label reflects loading for either action, including a sign-up started from
                // the other button.
                Text(if (uiState.isLoading) tr("Signing in…") else tr("Sign in"), style = ZenvariaTypography.button)
            }
            Button(
                onClick = { viewModel.signUp(email, password) },
                enabled = !uiState.isLoading,
                modifier = Modifier.testTag("login_create"),
            ) {
                Text(tr("Create account"), style = ZenvariaTypography.button)
            }
            // Shown under the buttons only while an error is set; the next submit replaces the
            // state and hides it.
            uiState.error?.let { Text(it, color = pink, style = ZenvariaTypography.body) }
        }
    }
}
