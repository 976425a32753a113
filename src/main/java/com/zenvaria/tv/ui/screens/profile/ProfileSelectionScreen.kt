/*
 * Shows the profile picker, with cards taken from ProfileViewModel's state flow. An edit-mode flag
 * held in composition decides whether a card press opens the edit dialog or activates that profile
 * and navigates on. The create/edit dialog is shown while the state marks a create or an edit.
 * Each of its fields reads that state and writes back through a view-model setter, so the dialog
 * keeps no copy of its own. The restart functions at the end rebuild a card or the dialog from
 * captured values.
 */
package com.zenvaria.tv.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import com.zenvaria.tv.ui.skin.XadarrSkin
import com.zenvaria.tv.ui.skin.xadarrFocusable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.Text
import com.zenvaria.tv.data.model.Profile
import com.zenvaria.tv.data.model.ProfileColors
import com.zenvaria.tv.ui.components.ToastType
import com.zenvaria.tv.ui.theme.XadarrTheme
import com.zenvaria.tv.ui.theme.ZenvariaTypography
import com.zenvaria.tv.ui.theme.backgroundElevated
import com.zenvaria.tv.ui.theme.pink
import com.zenvaria.tv.ui.theme.successGreen
import com.zenvaria.tv.ui.theme.textPrimary
import com.zenvaria.tv.ui.theme.textSecondary
import com.zenvaria.tv.util.tr
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Built-in avatars the picker offers after "None". */
private val AVATAR_IDS = (1..12).toList()

/** "Who's watching?": pick the active profile, add one, or edit one (name, colour, avatar, image). */
@Composable
fun ProfileSelectionScreen(
    onProfileSelected: () -> Unit,
    onAddProfile: () -> Unit,
    viewModel: ProfileViewModel = hiltViewModel(),
) {
    // collectAsState recomposes the screen on every new ProfileUiState, including each keystroke
    // in the dialog's name field.
    val state by viewModel.uiState.collectAsState()
    // Edit mode is composition state, not view-model state, so it starts off each time the screen
    // enters composition.
    var editMode by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The D-pad starts on the first card.
    val firstCard = remember { FocusRequester() }
    // Keyed on Unit, the request runs once on entry, so later recompositions do not pull focus
    // back to the cards.
    LaunchedEffect(Unit) { firstCard.requestFocus() }
    Box(
        modifier = Modifier.fillMaxSize().background(XadarrTheme.colors.backgroundDark),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(24.dp)) {
            Text(
                if (editMode) tr("Edit profiles") else tr("Who's watching?"),
                style = ZenvariaTypography.sectionTitle, color = textPrimary,
            )
            // The focus requester sits on the whole row, which holds the profile cards followed by
            // the add card.
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp), modifier = Modifier.focusRequester(firstCard)) {
                state.profiles.forEach { profile ->
                    ProfileCard(profile, isActive = profile.id == state.profile?.id) {
                        // The same press either opens the dialog for this profile or activates it,
                        // depending on editMode at the moment of the press.
                        if (editMode) {
                            viewModel.startEdit(profile)
                        } else {
                            // onProfileSelected runs only after selectProfile returns, so
                            // navigation waits for the active profile to be written. If
                            // selectProfile throws, the screen stays.
                            scope.launch {
                                viewModel.selectProfile(profile)
                                // Navigation belongs on the main thread, wherever the store's write resumed.
                                withContext(Dispatchers.Main) { onProfileSelected() }
                            }
                        }
                    }
                }
                // startCreate resets every dialog field, so values left from an earlier edit do
                // not reach the new form.
                AddProfileCard {
                    onAddProfile()
                    viewModel.startCreate()
                }
            }
            if (state.profiles.isNotEmpty()) {
                Button(onClick = { editMode = !editMode }) {
                    Text(if (editMode) tr("Done") else tr("Edit profiles"), style = ZenvariaTypography.button)
                }
            }
            // ERROR toasts show in pink and every other type in green.
            state.toast?.let { (message, type) ->
                Text(message, color = if (type == ToastType.ERROR) pink else successGreen, style = ZenvariaTypography.body)
                // The effect is keyed on the message text. A different text restarts the
                // three-second timer, but setting the same text again while it is shown does not.
                LaunchedEffect(message) {
                    delay(3000)
                    // This writes the view model's mutable flow directly, copying the latest state
                    // so only the toast field changes.
                    viewModel._uiState.value = viewModel._uiState.value.copy(toast = null)
                }
            }
        }
        // The dialog is drawn over the column inside the full-screen box. It stays while either
        // flag is set, and dismissDialog clears both.
        if (state.isCreating || state.editingProfile != null) ProfileDialog(state, viewModel)
    }
}

/**
 * A 96 dp tile in the profile's colour with its initial, and the name below it. The whole column
 * is the focus and click target.
 */
@Composable
private fun ProfileCard(profile: Profile, isActive: Boolean, onClick: () -> Unit) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.profileFocusable(RoundedCornerShape(12.dp), onClick).padding(8.dp).testTag("profile_${profile.name}"),
    ) {
        // Only the active profile gets a 3 dp outline. A 0 dp border draws nothing.
        Box(
            modifier = Modifier.size(96.dp)
                .background(Color(profile.color), RoundedCornerShape(12.dp))
                .border(if (isActive) 3.dp else 0.dp, textPrimary, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // take(1) on an empty name yields an empty string, so the tile is left blank instead
            // of failing.
            Text(profile.name.take(1).uppercase(), style = ZenvariaTypography.sectionTitle, color = Color.White)
        }
        Text(profile.name, style = ZenvariaTypography.body, color = textPrimary)
    }
}

@Composable
private fun AddProfileCard(onClick: () -> Unit) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.profileFocusable(RoundedCornerShape(12.dp), onClick).padding(8.dp),
    ) {
        Box(
            modifier = Modifier.size(96.dp).background(backgroundElevated, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Text("+", style = ZenvariaTypography.sectionTitle, color = textSecondary)
        }
        Text(tr("Add profile"), style = ZenvariaTypography.body, color = textSecondary)
    }
}

/** The create/edit dialog: name, colour, built-in avatar or an imported image. */
@Composable
private fun ProfileDialog(state: ProfileUiState, viewModel: ProfileViewModel) {
    // Keyed on the view model, remember hands the avatar items one lambda instance rather than a
    // new one each recomposition.
    val onAvatarSelected: (Int?) -> Unit = remember(viewModel) { { id: Int? -> viewModel.setAvatar(id) } }
    val nameField = remember { FocusRequester() }
    // The dialog sizes itself: the platform's default width loops measuring it on a wide screen.
    Dialog(onDismissRequest = viewModel::dismissDialog, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // This runs once when the dialog content first composes, putting the cursor in the name
        // field.
        LaunchedEffect(Unit) { nameField.requestFocus() }
        val focusManager = LocalFocusManager.current
        Column(
            modifier = Modifier.width(560.dp).background(backgroundElevated, RoundedCornerShape(16.dp)).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                if (state.editingProfile != null) tr("Edit profile") else tr("New profile"),
                style = ZenvariaTypography.sectionTitle, color = textPrimary,
            )
            OutlinedTextField(
                value = state.newProfileName,
                onValueChange = viewModel::setName,
                label = { Text(tr("Name"), color = textSecondary) },
                singleLine = true,
                // DPAD_DOWN leaves the name for the colours.
                modifier = Modifier.focusRequester(nameField).onPreviewKeyEvent {
                    // The handler consumes the event only when a DirectionDown key-down actually
                    // moves focus. Key-ups, other keys and a failed move reach the text field.
                    it.key == Key.DirectionDown && it.type == KeyEventType.KeyDown && focusManager.moveFocus(FocusDirection.Down)
                },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A swatch's list position is the selectedColorIndex it sets. startEdit maps an
                // unknown profile colour to index 0.
                ProfileColors.colors.forEachIndexed { index, color ->
                    Box(
                        modifier = Modifier.size(32.dp)
                            .background(Color(color), CircleShape)
                            .border(if (index == state.selectedColorIndex) 3.dp else 0.dp, textPrimary, CircleShape)
                            .profileFocusable(CircleShape) { viewModel.setColorIndex(index) }
                            .testTag("color_$index"),
                    )
                }
            }
            // One leading item comes before the built-in avatars. Each item comes from a helper
            // whose result is called with the lazy item scope.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                item { ProfileDialogAvatarItem(state.selectedAvatarId, onAvatarSelected)(this) }
                // col runs from 0 to 11, one value per entry of AVATAR_IDS. Each call receives the
                // whole list along with col.
                items(AVATAR_IDS.size) { col -> ProfileDialogAvatarGrid(AVATAR_IDS, state.selectedAvatarId, onAvatarSelected)(this, col) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = state.useCustomAvatarImage, onCheckedChange = viewModel::setUseCustomAvatarImage)
                Text(tr("Use an imported image"), color = textPrimary, style = ZenvariaTypography.body)
            }
            // A null URI shows as an empty field. Every edit starts that way, even for a profile
            // with a stored image.
            if (state.useCustomAvatarImage) {
                OutlinedTextField(
                    value = state.selectedAvatarImageUri.orEmpty(),
                    onValueChange = viewModel::setAvatarImageUri,
                    label = { Text(tr("Image"), color = textSecondary) },
                    singleLine = true,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // A blank name keeps the dialog open and sets an error toast. Otherwise saving
                // runs in the view model's scope.
                Button(onClick = viewModel::save) { Text(tr("Save"), style = ZenvariaTypography.button) }
                // Both Cancel and a dismiss request close the dialog without resetting its fields.
                // startCreate or startEdit resets them on the next open.
                Button(onClick = viewModel::dismissDialog) { Text(tr("Cancel"), style = ZenvariaTypography.button) }
            }
        }
    }
}

/** Click and the app's focus outline (in Settings → Appearance's focus colour) for a D-pad-reachable element. */
@Composable
internal fun Modifier.profileFocusable(shape: Shape, onClick: () -> Unit): Modifier = xadarrFocusable(
    shape = shape,
    focusedScale = XadarrSkin.focus.scaleFocused,
    pressedScale = XadarrSkin.focus.scalePressed,
    outlineWidth = XadarrSkin.focus.outlineWidth,
    glowWidth = XadarrSkin.focus.glowWidth,
    glowAlpha = XadarrSkin.focus.glowAlpha,
    outlineColor = XadarrSkin.colors.focusOutline,
    onClick = onClick,
)

/*
 * Runs the card and dialog above with the arguments a compiled restart of them captured. The masks
 * are Compose's bookkeeping for a compiled call; a call written in source derives them again.
 */

@Suppress("UNCHECKED_CAST")
private fun restart(composer: Composer, force: Int, content: @Composable () -> Unit) {
    (content as Function2<Composer, Int, Any?>).invoke(composer, force)
}

/**
 * The card is active when avatarId equals selectedAvatarId. For example, 3 and 3 outline it, while
 * 3 and 5 do not. The click handler is empty.
 */
@Suppress("UNUSED_PARAMETER")
internal fun profileCardRestartScope(
    title: String, avatarId: Int, selectedAvatarId: Int, subtitle: String, isEnabled: Boolean, profile: Profile,
    scale: Float, alpha: Float, duration: Long, count: Int, composer: Composer, force: Int,
) = restart(composer, force) { ProfileCard(profile, isActive = avatarId == selectedAvatarId) {} }

/**
 * This takes the same captures as above, but isEnabled alone decides whether the card shows as
 * active.
 */
@Suppress("UNUSED_PARAMETER")
internal fun profileCardRestartScopeAlt(
    title: String, avatarId: Int, selectedAvatarId: Int, subtitle: String, isEnabled: Boolean, profile: Profile,
    scale: Float, alpha: Float, duration: Long, count: Int, composer: Composer, force: Int,
) = restart(composer, force) { ProfileCard(profile, isActive = isEnabled) {} }

/**
 * Fields not captured take the ProfileUiState defaults, such as colour index 0 and no imported
 * image.
 */
@Suppress("UNUSED_PARAMETER")
internal fun profileDialogContentRestartScope(
    name: String, isEditable: Boolean, subtitle: String, onNameChange: (String?) -> Unit, avatarId: Int,
    onAvatarSelected: (Int?) -> Unit, selectedAvatarId: Int, onEmailChange: (String?) -> Unit, email: String,
    isPrimary: Boolean, onPrimaryChange: (Boolean) -> Unit, onDismiss: () -> Unit, actionLabel: String,
    onConfirm: () -> Unit, onCancel: () -> Unit, onDelete: () -> Unit, profile: Profile, onSecondary: () -> Unit,
    onTertiary: () -> Unit, width: Int, height: Int, padding: Int, composer: Composer, force: Int,
) = restart(composer, force) {
    // If isEditable is true, this opens editing of profile. If it is false, isCreating is set with
    // editingProfile null. Edits go to the view model that hiltViewModel returns.
    ProfileDialog(ProfileUiState(editingProfile = profile.takeIf { isEditable }, isCreating = !isEditable, newProfileName = name, selectedAvatarId = selectedAvatarId), hiltViewModel())
}

/**
 * This always rebuilds a create dialog, and only the name and the selected avatar carry over.
 */
@Suppress("UNUSED_PARAMETER")
internal fun profileFormRestartScope(
    name: String, onNameChange: (String?) -> Unit, avatarId: Int, onAvatarSelected: (Int?) -> Unit, selectedAvatarId: Int,
    onEmailChange: (String?) -> Unit, email: String, isPrimary: Boolean, onPrimaryChange: (Boolean) -> Unit,
    onDismiss: () -> Unit, onConfirm: () -> Unit, onCancel: () -> Unit, width: Int, height: Int, padding: Int,
    composer: Composer, force: Int,
) = restart(composer, force) {
    ProfileDialog(ProfileUiState(isCreating = true, newProfileName = name, selectedAvatarId = selectedAvatarId), hiltViewModel())
}

/**
 * This always rebuilds an edit dialog for the captured profile, with isCreating left false.
 */
@Suppress("UNUSED_PARAMETER")
internal fun profileEditBodyRestartScope(
    profile: Profile, name: String, onNameChange: (String?) -> Unit, avatarId: Int, onAvatarSelected: (Int?) -> Unit,
    selectedAvatarId: Int, onEmailChange: (String?) -> Unit, email: String, isPrimary: Boolean,
    onPrimaryChange: (Boolean) -> Unit, onDismiss: () -> Unit, onConfirm: () -> Unit, onCancel: () -> Unit,
    onDelete: () -> Unit, onSecondary: () -> Unit, onTertiary: () -> Unit, width: Int, height: Int, padding: Int,
    composer: Composer, force: Int,
) = restart(composer, force) {
    ProfileDialog(ProfileUiState(editingProfile = profile, newProfileName = name, selectedAvatarId = selectedAvatarId), hiltViewModel())
}
