/*
 * Builds the app's root navigation: a Scaffold whose NavHost maps each Route to its screen, with a
 * bottom bar shown only on tab routes. Effects keyed on the current route do three things: send
 * the user to Auth when no access token is stored, start the signaling socket and service once the
 * user leaves Auth, and consume deep-link data left in MainActivity's static fields. Another
 * effect watches the call repository's phase and pushes the Call screen while a call is live. The
 * wallet flag from secure prefs is passed to the bottom bar and also redirects away from Wallet
 * when it turns off.
 */
package io.sybera.qwing.ui.navigation

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.navArgument
import dagger.hilt.android.EntryPointAccessors
import io.sybera.qwing.MainActivity
import io.sybera.qwing.domain.model.CallPhase
import io.sybera.qwing.p2p.SignalingService
import io.sybera.qwing.ui.theme.QwingColors

/**
 * Tween durations in milliseconds: the short one is for tab-to-tab fades and Auth, the long one
 * for push and pop slides.
 */
private const val FADE_DURATION = 150
private const val SLIDE_DURATION = 300
/**
 * Starting scale for a tab's entry, so it grows from 96% to full size while fading in.
 */
private const val TAB_SCALE_IN = 0.96f

/** Нижняя панель показывается только на этих экранах. */
private val bottomNavRoutes = setOf(
    Route.ChatList.route,
    Route.Contacts.route,
    Route.Calls.route,
    Route.Vault.route,
    Route.Wallet.route,
)

/**
 * The same set as bottomNavRoutes, and the transitions test it to tell a tab switch from a push.
 * Adding a route to the bottom bar therefore also makes it animate as a tab.
 */
private val tabRoutes = bottomNavRoutes

@Composable
fun QwingNavGraph(startAuthenticated: Boolean = false) {
    val navController = rememberNavController()
    val entry by navController.currentBackStackEntryAsState()
    // Null until the NavHost has set its graph and first entry, and several effects below skip
    // their work while it is null.
    val route = entry?.destination?.route
    val showBottomBar = route in bottomNavRoutes

    // Извлекаем синглтоны из SingletonComponent
    val context = LocalContext.current
    // The entry point is looked up once and kept by remember. The four remembered lookups that
    // follow reuse it, so recomposition keeps the same repository references.
    val entryPoint = remember {
        EntryPointAccessors.fromApplication(context, CallRepoEntryPoint::class.java)
    }
    val callRepository = remember { entryPoint.callRepo() }
    val signalingSocket = remember { entryPoint.signalingSocket() }
    val securePrefs = remember { entryPoint.securePrefs() }
    val messengerRepo = remember { entryPoint.messengerRepo() }

    // Defense-in-depth: даже если startAuthenticated=true (зашёл в ChatList напрямую),
    // на каждом переходе проверяем что пользователь вошёл. Если токена нет — выкидываем на Auth.
    LaunchedEffect(route) {
        // The null check keeps this from acting before the graph exists. popUpTo(0) inclusive
        // clears the whole back stack, so Back cannot return to a screen reached without a token.
        if (route != null && route != Route.Auth.route && securePrefs.accessToken == null) {
            navController.navigate(Route.Auth.route) {
                popUpTo(0) { inclusive = true }
            }
        }
    }

    // Подключаем WebSocket, когда пользователь ушёл с экрана Auth
    val isOnAuthScreen = route == null || route == Route.Auth.route
    // Keyed on the boolean rather than the route, so connecting runs once each time the user moves
    // from Auth (or no route) to any other screen, not on every navigation.
    LaunchedEffect(isOnAuthScreen) {
        if (!isOnAuthScreen) {
            signalingSocket.connect()
            SignalingService.start(context)
        }
    }

    // Слушаем состояние звонка → автоматически переходим на CallScreen
    val callState by callRepository.callState.collectAsState()
    // Keyed on the phase, so updates to other call fields do not navigate again, and on the graph
    // having a route yet: a call already under way when the app opens (answered from the
    // incoming-call screen) waits for the NavHost's graph. The route read below is the one current
    // when the phase changed.
    LaunchedEffect(callState?.phase, route == null) {
        // takeIf yields null while there is no route, so the effect exits. Because route == null
        // is a key, the effect runs again once the graph has a route.
        val info = callState?.takeIf { route != null } ?: return@LaunchedEffect
        // Если звонок активен и мы не на экране звонка — переходим
        val isInCall = info.phase in listOf(
            CallPhase.INCOMING_RINGING,
            CallPhase.CONNECTING,
            CallPhase.OUTGOING_RINGING,
            CallPhase.ACTIVE
        )
        // Stops a second Call entry from being pushed when the phase moves, for example from
        // CONNECTING to ACTIVE, while Call is already showing.
        if (isInCall && route != Route.Call.route) {
            navController.navigate(Route.Call.create(info.contactId, info.isVideoCall))
        }
    }

    // Обработка отложенного add-contact deep-link: после auth идём в AddContact
    // с уже подставленным публичным ключом.
    LaunchedEffect(route) {
        // The hash is only cleared after the route check passes. A link that arrives while on Auth
        // therefore waits until the first route change after sign-in.
        val pendingHash = MainActivity.pendingAddContactHash ?: return@LaunchedEffect
        if (route == null || route == Route.Auth.route) return@LaunchedEffect
        // Cleared before navigating, so a later route change does not open AddContact again.
        MainActivity.pendingAddContactHash = null
        // After navigate, currentBackStackEntry is the new AddContact entry, so the key is stored
        // in its saved state. The stored value is the hash with the "qwing:" prefix added.
        navController.navigate(Route.AddContact.route)
        // Пробрасываем id в savedState под ключом scannedPublicKey.
        navController.currentBackStackEntry?.savedStateHandle?.set("scannedPublicKey", "qwing:$pendingHash")
    }

    // Обработка deep-link на группу: после auth идём в JoinGroup с данными приглашения.
    LaunchedEffect(route) {
        val groupInviteFragment = MainActivity.pendingGroupInvite ?: return@LaunchedEffect
        if (route == null || route == Route.Auth.route) return@LaunchedEffect
        MainActivity.pendingGroupInvite = null
        // The pending field is already cleared, so an invite that fails to decode is dropped
        // rather than retried on the next route change.
        val invite = messengerRepo.decodeGroupInviteLink(groupInviteFragment) ?: return@LaunchedEffect
        navController.navigate(Route.JoinGroup.route)
        // The four invite fields go into the JoinGroup entry's saved state under separate keys.
        navController.currentBackStackEntry?.savedStateHandle?.apply {
            set("inviteInviterHash", invite.inviterHash)
            set("inviteGroupId", invite.groupId)
            set("inviteGroupName", invite.groupName)
            set("inviteTs", invite.ts)
        }
    }

    // На Android 13+ запрашиваем разрешение на уведомления
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request. The result callback does nothing.
        val notifLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission()
        ) { /* результат не используется */ }
        // The request is launched from an effect keyed on Unit, so it fires once per composition
        // of the graph, not during composition itself.
        LaunchedEffect(Unit) {
            notifLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Если пользователь находится на экране Кошелёк и функция выключена — сразу в Чаты
    var walletFlag by remember {
        // Read once as the initial value; later changes arrive only through the observer below.
        mutableStateOf(securePrefs.walletEnabled)
    }
    DisposableEffect(Unit) {
        // Each observed change writes walletFlag, which recomposes the bottom bar and restarts the
        // redirect effect below.
        val unsub = securePrefs.observeWalletEnabled { walletFlag = it }
        QwingNavGraphOnDisposeResult(unsub)
    }
    LaunchedEffect(route, walletFlag) {
        // For example, if the flag turns false while Wallet is showing, the app goes to ChatList.
        // It pops back to ChatList, saving state, and launchSingleTop prevents a duplicate
        // ChatList entry.
        if (route == Route.Wallet.route && !walletFlag) {
            navController.navigate(Route.ChatList.route) {
                popUpTo(Route.ChatList.route) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        }
    }

    // The Scaffold padding is applied to the NavHost so screens sit clear of the bottom bar. By
    // default, entering a tab fades and scales while entering any other route slides in from the
    // right edge. An exit toward a pushed screen slides only a quarter width left, and pops mirror
    // this. Per-route transitions override these defaults.
    Scaffold(
        bottomBar = {
            if (showBottomBar) BottomNavBar(navController, showWallet = walletFlag)
        },
        // Фон корневого экрана
        containerColor = QwingColors.bg
    ) { padding ->
        NavHost(
            navController = navController,
            startDestination = if (startAuthenticated) Route.ChatList.route else Route.Auth.route,
            modifier = Modifier.padding(padding),
            // Плавные переходы между экранами
            enterTransition = {
                val target = targetState.destination.route
                if (target in tabRoutes) {
                    // Таб → таб: fade + scale
                    fadeIn(tween(FADE_DURATION)) + scaleIn(tween(FADE_DURATION), initialScale = TAB_SCALE_IN)
                } else {
                    // Push (Chat, Profile, Call...): slide from right + fade
                    slideInHorizontally(tween(SLIDE_DURATION)) { it } + fadeIn(tween(SLIDE_DURATION))
                }
            },
            exitTransition = {
                val target = targetState.destination.route
                if (target in tabRoutes) {
                    // Таб → таб: fade out
                    fadeOut(tween(FADE_DURATION))
                } else {
                    // Push: slide to left + fade
                    slideOutHorizontally(tween(SLIDE_DURATION)) { -it / 4 } + fadeOut(tween(SLIDE_DURATION))
                }
            },
            popEnterTransition = {
                // Назад: slide from left + fade
                slideInHorizontally(tween(SLIDE_DURATION)) { -it / 4 } + fadeIn(tween(SLIDE_DURATION))
            },
            popExitTransition = {
                // Назад: slide to right + fade
                slideOutHorizontally(tween(SLIDE_DURATION)) { it } + fadeOut(tween(SLIDE_DURATION))
            },
        ) {
            // ── Auth ──
            composable(
                Route.Auth.route,
                enterTransition = { fadeIn(tween(FADE_DURATION)) },
                exitTransition = { fadeOut(tween(FADE_DURATION)) },
            ) { with(AuthContent(navController)) { invoke(it) } }

            // ── Tabs (fade + scale) ──
            composable(
                Route.ChatList.route,
                enterTransition = { fadeIn(tween(FADE_DURATION)) + scaleIn(tween(FADE_DURATION), initialScale = TAB_SCALE_IN) },
                exitTransition = {
                    val target = targetState.destination.route
                    if (target in tabRoutes) fadeOut(tween(FADE_DURATION))
                    else slideOutHorizontally(tween(SLIDE_DURATION)) { -it / 4 } + fadeOut(tween(SLIDE_DURATION))
                },
            ) { with(ChatListDestination(navController)) { invoke(it) } }

            // ── Архив (без нижнего бара, push SLIDE_DURATION) ──
            composable(
                Route.ArchivedChats.route,
                enterTransition = { slideInHorizontally(tween(SLIDE_DURATION)) { it } + fadeIn(tween(SLIDE_DURATION)) },
                exitTransition = { slideOutHorizontally(tween(SLIDE_DURATION)) { it } + fadeOut(tween(SLIDE_DURATION)) },
            ) { with(ArchivedChatsDestination(navController)) { invoke(it) } }

            // Contacts and Calls repeat ChatList's transitions: leaving for another tab only
            // fades, while leaving for a pushed screen slides a quarter width left.
            composable(
                Route.Contacts.route,
                enterTransition = { fadeIn(tween(FADE_DURATION)) + scaleIn(tween(FADE_DURATION), initialScale = TAB_SCALE_IN) },
                exitTransition = {
                    val target = targetState.destination.route
                    if (target in tabRoutes) fadeOut(tween(FADE_DURATION))
                    else slideOutHorizontally(tween(SLIDE_DURATION)) { -it / 4 } + fadeOut(tween(SLIDE_DURATION))
                },
            ) { with(ContactsListDestination(navController)) { invoke(it) } }

            composable(
                Route.Calls.route,
                enterTransition = { fadeIn(tween(FADE_DURATION)) + scaleIn(tween(FADE_DURATION), initialScale = TAB_SCALE_IN) },
                exitTransition = {
                    val target = targetState.destination.route
                    if (target in tabRoutes) fadeOut(tween(FADE_DURATION))
                    else slideOutHorizontally(tween(SLIDE_DURATION)) { -it / 4 } + fadeOut(tween(SLIDE_DURATION))
                },
            ) { with(CallHistoryDestination(navController)) { invoke(it) } }

            // Vault and Wallet always just fade out, even when a pushed screen opens from them.
            composable(
                Route.Vault.route,
                enterTransition = { fadeIn(tween(FADE_DURATION)) + scaleIn(tween(FADE_DURATION), initialScale = TAB_SCALE_IN) },
                exitTransition = { fadeOut(tween(FADE_DURATION)) },
            ) { with(VaultDestination(navController)) { invoke(it) } }

            // Unlike the other routes, Wallet's content is passed as a stored lambda rather than a
            // destination built with navController.
            composable(
                Route.Wallet.route,
                enterTransition = { fadeIn(tween(FADE_DURATION)) + scaleIn(tween(FADE_DURATION), initialScale = TAB_SCALE_IN) },
                exitTransition = { fadeOut(tween(FADE_DURATION)) },
                content = ComposableSingletonsQwingNavGraphKt.walletDestination,
            )

            // Settings uses the host's default transitions and is the only destination given the
            // signaling socket.
            composable(Route.Settings.route) { with(SettingsDestination(signalingSocket, navController)) { invoke(it) } }

            // ── Push (slide + fade) ──
            composable(
                Route.Chat.route,
                arguments = listOf(navArgument("openSearch") { type = NavType.BoolType; defaultValue = false }),
            ) { ChatComposable(navController)(this, it) }

            // Chat, ContactProfile and GroupInfo are invoked as function values with the scope and
            // the entry, not through with(...).
            composable(Route.ContactProfile.route) { ContactProfileComposable(navController)(this, it) }

            composable(Route.GroupInfo.route) { GroupInfoComposable(navController)(this, it) }

            // The tab argument defaults to 0 when the route leaves it out.
            composable(Route.SharedMedia.route, arguments = listOf(navArgument("tab") { type = NavType.IntType; defaultValue = 0 })) { with(SharedMediaContent(navController)) { invoke(it) } }

            // The call effect navigates here through Route.Call.create. When isVideo is absent it
            // is false.
            composable(
                route = Route.Call.route,
                arguments = listOf(navArgument("isVideo") { type = NavType.BoolType; defaultValue = false }),
            ) { with(CallContent(navController)) { invoke(it) } }

            // The add-contact deep-link effect writes scannedPublicKey into this entry's saved
            // state right after navigating here.
            composable(Route.AddContact.route) { with(AddContactContent(navController)) { invoke(it) } }

            composable(Route.CreateGroup.route) { with(CreateGroupDestination(navController)) { invoke(it) } }
            // The group deep-link effect fills this entry's saved state with the four invite
            // fields.
            composable(Route.JoinGroup.route) { with(JoinGroupDestination(navController)) { invoke(it) } }
            // ScanQr is the only destination given messengerRepo, the same instance the group
            // deep-link effect uses for decoding.
            composable(Route.ScanQR.route) { with(ScanQrDestination(navController, messengerRepo)) { invoke(it) } }

            composable(Route.RecoveryPhrase.route) { with(RecoveryPhraseDestination(navController)) { invoke(it) } }

            // SetupRecoveryPhrase opens EnrollMnemonicDestination. This route and the ones around
            // it use the host's default push and pop transitions.
            composable(Route.SetupRecoveryPhrase.route) { with(EnrollMnemonicDestination(navController)) { invoke(it) } }
            composable(Route.MoveToDevice.route) { with(MoveToNewDeviceDestination(navController)) { invoke(it) } }
        }
    }
}
