/*
 * Renders the login form and hands the typed credentials to LoginViewModel.login, reacting to the
 * view model's uiState. The username, password and show-password flag are held locally and reach
 * the view model only when a login is submitted. Login can be submitted by pressing Enter, by the
 * keyboard Done action, or with the button. The state controls whether the inputs are enabled,
 * what the button shows, the error text, and the onLoginSuccess callback. Tab and the keyboard
 * Next action move focus from username to password through two FocusRequesters.
 */
package com.zaldetra.iptv.windows.ui.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zaldetra.iptv.windows.ui.theme.AppColors

@Composable
fun LoginScreen(viewModel: LoginViewModel, onLoginSuccess: () -> Unit) {
    // The screen recomposes each time the view model's StateFlow emits a new state.
    val uiState by viewModel.uiState.collectAsState()

    // The effect is keyed on uiState, so it restarts on every state change and calls
    // onLoginSuccess each time the new state is Success.
    LaunchedEffect(uiState) { if (uiState is LoginUiState.Success) onLoginSuccess() }

    // Kept across recompositions by remember, but reset if this composable leaves the composition
    // and is created again.
    var username     by remember { mutableStateOf("") }
    var password     by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }

    val usernameFR = remember { FocusRequester() }
    val passwordFR = remember { FocusRequester() }

    // Runs once after the first composition, when usernameFR is already attached to its field; any
    // exception from requestFocus is ignored, so the screen still shows without initial focus.
    LaunchedEffect(Unit) { try { usernameFR.requestFocus() } catch (_: Exception) {} }

    // Loading and Syncing both count as busy: this disables both fields and the button, and stops
    // Enter and Done from submitting again.
    val isLoading   = uiState is LoginUiState.Loading || uiState is LoginUiState.Syncing
    // Only Syncing supplies its own label; for Loading this is null and the button falls back to
    // "Se conectează...".
    val loadingText = (uiState as? LoginUiState.Syncing)?.let { "Se sincronizează datele..." }

    // Error shows the view model's own message, Expired shows fixed text, and any other state
    // gives null, which hides the error text below the card.
    val errorText = when (uiState) {
        is LoginUiState.Error   -> (uiState as LoginUiState.Error).message
        is LoginUiState.Expired -> "Abonamentul a expirat. Contactați furnizorul."
        else -> null
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // The 60dp bottom padding shrinks the area the column is centred in, which lifts the
        // content by 30dp.
        Box(
            modifier = Modifier.fillMaxSize().padding(bottom = 60.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                verticalArrangement   = Arrangement.spacedBy(0.dp),
                horizontalAlignment   = Alignment.CenterHorizontally
            ) {
                // Logo
                val logoBitmap = remember {
                    // Loaded only once because it sits inside remember; either !! throws at first
                    // composition if there is no context class loader or no logo.png on the
                    // classpath.
                    val stream = Thread.currentThread().contextClassLoader!!
                        .getResourceAsStream("logo.png")!!
                    // use closes the stream after the bitmap is decoded, even if decoding throws.
                    stream.use { loadImageBitmap(it) }
                }
                Image(
                    bitmap         = logoBitmap,
                    contentDescription = "BMC",
                    modifier       = Modifier.width(260.dp),
                    filterQuality  = FilterQuality.High
                )

                Spacer(Modifier.height(32.dp))

                // Form card
                Column(
                    modifier = Modifier
                        .width(400.dp)
                        .background(Color(0x22000000), RoundedCornerShape(16.dp))
                        .border(1.dp, AppColors.accent.copy(alpha = 0.5f), RoundedCornerShape(16.dp))
                        .padding(28.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The username field follows the same pattern as the password field below: its
                    // text is written straight to local state and it is disabled while busy.
                    OutlinedTextField(
                        value         = username,
                        onValueChange = { username = it },
                        modifier      = Modifier.fillMaxWidth()
                            .focusRequester(usernameFR)
                            .onKeyEvent { e ->
                                if (e.type == KeyEventType.KeyDown && e.key == Key.Tab) {
                                    // Returning true consumes the Tab key, so Compose's default
                                    // focus traversal does not also act on it.
                                    passwordFR.requestFocus(); true
                                } else false
                            },
                        enabled        = !isLoading,
                        label          = { Text("Utilizator") },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { passwordFR.requestFocus() }),
                        singleLine    = true,
                        colors        = darkFieldColors()
                    )

                    // A new transformation is chosen on each recomposition, so pressing the
                    // trailing button switches between masked and plain text at once.
                    val passwordVt: VisualTransformation =
                        if (showPassword) VisualTransformation.None else PasswordVisualTransformation()
                    OutlinedTextField(
                        value         = password,
                        onValueChange = { password = it },
                        modifier      = Modifier.fillMaxWidth()
                            .focusRequester(passwordFR)
                            .onKeyEvent { e ->
                                if (e.type == KeyEventType.KeyDown && e.key == Key.Enter) {
                                    // Enter is consumed even while loading, so it is never passed
                                    // on; in that case no login starts.
                                    if (!isLoading) viewModel.login(username, password)
                                    true
                                } else false
                            },
                        enabled            = !isLoading,
                        label              = { Text("Parolă") },
                        visualTransformation = passwordVt,
                        keyboardOptions    = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions    = KeyboardActions(onDone = { if (!isLoading) viewModel.login(username, password) }),
                        singleLine         = true,
                        colors             = darkFieldColors(),
                        trailingIcon       = {
                            TextButton(
                                onClick          = { showPassword = !showPassword },
                                contentPadding   = PaddingValues(4.dp)
                            ) {
                                Text(
                                    text     = if (showPassword) "Ascunde" else "Arată",
                                    color    = Color.White.copy(alpha = 0.55f),
                                    fontSize = 11.sp
                                )
                            }
                        }
                    )

                    // Blank means empty or whitespace only: for example, username "a" with
                    // password "  " leaves the button disabled even though the password field is
                    // not empty.
                    val canLogin = !isLoading && username.isNotBlank() && password.isNotBlank()
                    Button(
                        onClick  = { viewModel.login(username, password) },
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        enabled  = canLogin,
                        shape    = RoundedCornerShape(10.dp),
                        colors   = ButtonDefaults.buttonColors(
                            containerColor = AppColors.accent
                        )
                    ) {
                        // The button is already disabled while busy, so this spinner branch only
                        // changes what the disabled button shows.
                        if (isLoading) {
                            CircularProgressIndicator(
                                modifier    = Modifier.size(20.dp),
                                color       = Color.White,
                                strokeWidth = 2.dp
                            )
                            Spacer(Modifier.width(10.dp))
                            // When Loading gives way to Syncing, the label changes from "Se
                            // conectează..." to the syncing text, with no other change to the
                            // layout.
                            Text(loadingText ?: "Se conectează...", color = Color.White, fontWeight = FontWeight.SemiBold)
                        } else {
                            Text("Autentificare", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }

                // The spacer sits inside the condition, so no gap is left under the card when
                // there is no error.
                if (errorText != null) {
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text      = errorText,
                        color     = Color(0xFFEF5350),
                        fontSize  = 13.sp,
                        textAlign = TextAlign.Center,
                        modifier  = Modifier.widthIn(max = 440.dp)
                    )
                }
            }
        }
    }
}

/**
 * Both fields share these colours; focused and unfocused container colours are the same, so only
 * the border, label and cursor change when a field gains focus.
 */
@Composable
private fun darkFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor   = AppColors.accent,
    unfocusedBorderColor = Color(0xFF555555),
    focusedLabelColor    = AppColors.accent,
    unfocusedLabelColor  = Color(0xFF888888),
    cursorColor          = AppColors.accent,
    focusedTextColor     = Color.White,
    unfocusedTextColor   = Color.White,
    focusedContainerColor   = Color(0xFF252535),
    unfocusedContainerColor = Color(0xFF252535)
)
