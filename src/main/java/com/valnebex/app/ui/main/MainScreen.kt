package com.valnebex.app.ui.main

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.valnebex.app.R
import com.valnebex.app.dto.CheckUpdateResult
import com.valnebex.app.dto.entities.ProfileItem
import com.valnebex.app.handler.SmartConnectionManager
import com.valnebex.app.handler.SmartServerSelector
import com.valnebex.app.pasarguard.PasarguardManager
import com.valnebex.app.ui.compose.AppDesignTokens
import kotlinx.coroutines.launch

/** What fills the space between the top and bottom bars. */
private enum class MainPage { Smart, Picker, Servers }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MainScreen(viewModel: MainViewModel, resumeCount: Int, onNavigate: (MainDestination) -> Unit) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // This keeps one lambda instance per view model across recompositions. Children taking
    // onAction then see an unchanged parameter.
    val onAction: (MainAction) -> Unit = remember(viewModel) { { viewModel.onAction(it) } }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Starts from the cached branding so the drawer has a value before the effect below first
    // runs.
    val branding = remember { mutableStateOf(PasarguardManager.cachedBranding) }
    // The page and search flag survive recreation. The menus and the remove-all confirmation use
    // plain remember, so recreation closes them.
    var page by rememberSaveable { mutableStateOf(MainPage.Smart) }
    var searchOpen by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) { loadBranding(branding) }
    val updateResult = remember { mutableStateOf<CheckUpdateResult?>(null) }
    val showUpdateDialog = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { checkAutoUpdate(updateResult, showUpdateDialog) }
    var importMenuOpen by remember { mutableStateOf(false) }
    var moreMenuOpen by remember { mutableStateOf(false) }
    var confirmRemoveAll by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // A local file's text is imported like the clipboard's.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val text = uri?.let { runCatching { context.contentResolver.openInputStream(it)?.use { s -> s.reader().readText() } }.getOrNull() }
        if (text != null) onAction(MainAction.ImportBatchConfig(text))
    }
    // A scanned QR code's text too; a cancelled scan has no contents.
    val scanQr = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { onAction(MainAction.ImportBatchConfig(it)) }
    }

    // Cleared before starting the activity. The effect is keyed on the flag's value, so it could
    // not run again while the flag stayed true, and a later request could not reopen the screen.
    LaunchedEffect(state.openFreeTier) {
        if (state.openFreeTier) {
            viewModel.consumeOpenFreeTier()
            context.startActivity(android.content.Intent(context, com.valnebex.app.ui.freetier.FreeTierActivity::class.java))
        }
    }
    // connectSmart found no session: open the sign-in screen once.
    LaunchedEffect(state.needLogin) {
        // Cleared first for the same reason as openFreeTier: a later true must be a change of
        // value to rerun this effect.
        if (state.needLogin) {
            onAction(MainAction.ConsumeNeedLogin)
            onNavigate(MainDestination.UserAccount)
        }
    }
    // Closing search also clears the query, so the list is no longer filtered.
    val closeSearch = {
        searchOpen = false
        onAction(MainAction.Search(""))
    }
    // Back undoes one thing at a time: the open search first, then any page other than Smart.
    val back = { if (searchOpen) closeSearch() else page = MainPage.Smart }
    // On the Smart page with search closed, this handler is disabled and back falls through to the
    // activity's default.
    BackHandler(enabled = page != MainPage.Smart || searchOpen, onBack = back)

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            key(resumeCount) {
                // Inside key(resumeCount), so each resume discards the drawer content's remembered
                // state and builds it again. Drawer closing is launched and not awaited before
                // navigating or switching page.
                MainDrawerContent(
                    drawerState = drawerState,
                    onNavigate = { destination ->
                        scope.launch { drawerState.close() }
                        onNavigate(destination)
                    },
                    onOpenClassicServerList = {
                        scope.launch { drawerState.close() }
                        page = MainPage.Servers
                    },
                    branding = branding.value,
                )
            }
        },
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        if (searchOpen) {
                            TextField(
                                value = state.searchQuery,
                                onValueChange = { onAction(MainAction.Search(it)) },
                                placeholder = { Text(stringResource(R.string.acc_search)) },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        } else {
                            Text(
                                when (page) {
                                    MainPage.Smart -> stringResource(R.string.app_name)
                                    MainPage.Picker -> "انتخاب لوکیشن"
                                    MainPage.Servers -> stringResource(R.string.title_server)
                                },
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    },
                    navigationIcon = {
                        if (page == MainPage.Smart && !searchOpen) {
                            // The menu icon appears only at the root. Everywhere else the arrow
                            // runs the same back as the system button.
                            IconButton(onClick = { scope.launch { drawerState.open() } }, content = ComposableSingletonsMainTopBarKt.menuIcon)
                        } else {
                            IconButton(onClick = back, content = ComposableSingletonsMainTopBarKt.backArrowIcon)
                        }
                    },
                    actions = {
                        when (page) {
                            MainPage.Picker -> IconButton(onClick = { onAction(MainAction.RefreshLocations) }) {
                                Icon(painterResource(R.drawable.ic_refresh_24dp), contentDescription = stringResource(R.string.acc_refresh))
                            }
                            MainPage.Servers -> IconButton(onClick = { onAction(MainAction.LocateSelectedServer) }) {
                                Icon(painterResource(R.drawable.ic_fab_check), contentDescription = stringResource(R.string.acc_selected_server))
                            }
                            MainPage.Smart -> Unit
                        }
                        IconButton(
                            onClick = {
                                if (searchOpen) closeSearch() else {
                                    // Search filters the server list, so opening it also switches
                                    // to that page.
                                    searchOpen = true
                                    page = MainPage.Servers
                                }
                            },
                            content = ComposableSingletonsMainTopBarKt.searchIcon,
                        )
                        NotificationsButton(resumeCount)
                        Box {
                            IconButton(onClick = { importMenuOpen = true }, content = ComposableSingletonsMainTopBarKt.addIcon)
                            DropdownMenu(expanded = importMenuOpen, onDismissRequest = { importMenuOpen = false }) {
                                ImportMenuContent { action ->
                                    importMenuOpen = false
                                    // Every import choice switches to the server list first.
                                    page = MainPage.Servers
                                    when (action) {
                                        // File and QR imports need the launchers held here. The
                                        // view model only receives the resulting text as
                                        // ImportBatchConfig. Any MIME type can be picked.
                                        MainAction.ImportConfigLocal -> pickFile.launch("*/*")
                                        MainAction.ImportQRcode -> scanQr.launch(ScanOptions())
                                        else -> onAction(action)
                                    }
                                }
                            }
                        }
                        Box {
                            IconButton(onClick = { moreMenuOpen = true }, content = ComposableSingletonsMainTopBarKt.moreVertIcon)
                            DropdownMenu(expanded = moreMenuOpen, onDismissRequest = { moreMenuOpen = false }) {
                                // The cancel item is shown only while a test runs, and sits above
                                // the regular entries.
                                if (state.isTesting) {
                                    DropdownMenuItem(text = { Text("لغو تست") }, onClick = {
                                        moreMenuOpen = false
                                        onAction(MainAction.CancelTesting)
                                    })
                                }
                                MoreMenuContent { item ->
                                    moreMenuOpen = false
                                    page = MainPage.Servers
                                    // RemoveAllServers only opens the confirmation here. The
                                    // dialog below sends the action on confirm.
                                    if (item == MainMoreMenuAction.RemoveAllServers) confirmRemoveAll = true else onAction(moreMenuAction(item))
                                }
                            }
                        }
                    },
                )
            },
            bottomBar = {
                MainBottomBar(
                    displayText = state.statusText,
                    isRunning = state.isRunning,
                    isDarkTheme = isSystemInDarkTheme(),
                    onAction = onAction,
                )
            },
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                when (page) {
                    // Opening the picker also requests fresh locations.
                    MainPage.Smart -> SmartPanel(state, onAction, onOpenPicker = {
                        page = MainPage.Picker
                        onAction(MainAction.RefreshLocations)
                    })
                    // Picking a target returns to the Smart page.
                    MainPage.Picker -> LocationPickerPage(state) { target ->
                        onAction(MainAction.SelectSmartTarget(target))
                        page = MainPage.Smart
                    }
                    MainPage.Servers -> ServerListPager(state, viewModel, onAction)
                }
            }
        }
    }

    // The dialog is shown whenever qrCodeContent is non-null. Closing it only sends
    // DismissQRCodeDialog.
    state.qrCodeContent?.let { QrCodeDialog(it) { onAction(MainAction.DismissQRCodeDialog) } }
    // Both the flag and a result are needed. Dismissing hides the dialog but keeps the result.
    if (showUpdateDialog.value) updateResult.value?.let { UpdateDialog(it) { showUpdateDialog.value = false } }
    // Dismissing or cancelling sends nothing. Only the delete button removes.
    if (confirmRemoveAll) {
        AlertDialog(
            onDismissRequest = { confirmRemoveAll = false },
            title = { Text(stringResource(R.string.title_del_all_config)) },
            text = { Text("همه سرورهای این گروه حذف شوند؟") },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemoveAll = false
                    onAction(MainAction.RemoveAllServers)
                }) { Text(stringResource(R.string.acc_delete)) }
            },
            dismissButton = { TextButton(onClick = { confirmRemoveAll = false }) { Text("انصراف") } },
        )
    }
}

/** The more menu's entry as the action it sends (RemoveAllServers asks first). */
private fun moreMenuAction(item: MainMoreMenuAction): MainAction = when (item) {
    MainMoreMenuAction.UpdateSubscriptions -> MainAction.UpdateSubscriptions
    MainMoreMenuAction.TestAllServers -> MainAction.TestAllServers
    MainMoreMenuAction.TestRealAllServers -> MainAction.TestRealAllServers
    MainMoreMenuAction.SortByTestResults -> MainAction.SortByTestResults
    MainMoreMenuAction.RemoveDuplicateServers -> MainAction.RemoveDuplicateServers
    MainMoreMenuAction.RemoveInvalidServers -> MainAction.RemoveInvalidServers
    MainMoreMenuAction.RemoveAllServers -> MainAction.RemoveAllServers
    MainMoreMenuAction.ExportAll -> MainAction.ExportAll
}

/** The selected smart target, the picker button, the speed-test switch and the last connect's outcome. */
@Composable
private fun SmartPanel(state: HomeUiState, onAction: (MainAction) -> Unit, onOpenPicker: () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("مقصد اتصال", style = MaterialTheme.typography.labelMedium)
                Text(smartTargetLabel(state), style = MaterialTheme.typography.titleLarge)
                OutlinedButton(onClick = onOpenPicker) { Text("انتخاب لوکیشن") }
                // The free-tier screen button appears only while the target is the free service.
                if (state.smartTarget == SmartConnectionManager.TARGET_FREE) {
                    val context = LocalContext.current
                    OutlinedButton(onClick = { context.startActivity(android.content.Intent(context, com.valnebex.app.ui.freetier.FreeTierActivity::class.java)) }) { Text("صفحه اینترنت رایگان") }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("تست سرعت برای انتخاب بهترین سرور", Modifier.weight(1f))
            Switch(checked = state.speedtestEnabled, onCheckedChange = { onAction(MainAction.SetSpeedtestEnabled(it)) })
        }
        // The stage line shows only while connecting. The result and the error are each shown when
        // non-null, so both can appear at once.
        if (state.isConnecting) Text("⏳ " + MainViewModel.stageText(state.smartStage))
        state.smartResult?.let { Text(it, color = AppDesignTokens.success) }
        state.smartError?.let { error ->
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(error, Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer)
                    // The error stays until dismissed.
                    TextButton(onClick = { onAction(MainAction.DismissSmartError) }) { Text("بستن") }
                }
            }
        }
    }
}

/**
 * Auto and free are matched before the guid prefix. A pinned guid whose name is unknown shows a
 * placeholder. A location key absent from locationGroups is shown as the raw target string.
 */
private fun smartTargetLabel(state: HomeUiState): String {
    val target = state.smartTarget
    return when {
        target == SmartConnectionManager.TARGET_AUTO -> "🌐 خودکار (بهترین سرور)"
        target == SmartConnectionManager.TARGET_FREE -> "🎁 سرویس رایگان"
        target.startsWith(SmartConnectionManager.PREFIX_GUID) ->
            "📌 " + (state.mainServerNames[target.removePrefix(SmartConnectionManager.PREFIX_GUID)] ?: "سرور انتخابی")
        else -> state.locationGroups.firstOrNull { it.key == target }?.let { "${it.flagEmoji} ${it.displayName}" } ?: target
    }
}

/** "auto", "free tier", then one row per location; a location's details list its servers. */
@Composable
private fun LocationPickerPage(state: HomeUiState, onSelectTarget: (String) -> Unit) {
    // A single key means at most one location is expanded at a time. It is not saveable, so
    // recreation collapses it.
    val expandedKey = remember { mutableStateOf<String?>(null) }
    val groups = state.locationGroups
    LazyColumn(Modifier.fillMaxSize()) {
        item { PickerRow("🌐 خودکار (بهترین سرور)", state.smartTarget == SmartConnectionManager.TARGET_AUTO, SelectTargetAction(onSelectTarget, SmartConnectionManager.TARGET_AUTO)) }
        item { PickerRow("🎁 سرویس رایگان", state.smartTarget == SmartConnectionManager.TARGET_FREE, SelectTargetAction(onSelectTarget, SmartConnectionManager.TARGET_FREE)) }
        items(
            count = groups.size,
            key = LocationPickerItemKey({ (it as SmartServerSelector.LocationGroup).key }, groups),
            contentType = LocationPickerItemContentType(LocationPickerDefaultContentType, groups),
        ) { index ->
            val loc = groups[index]
            val isExpanded = expandedKey.value == loc.key
            Column {
                // Tapping the row selects the whole location as the target.
                Surface(onClick = SelectTargetAction(onSelectTarget, loc.key), modifier = Modifier.fillMaxWidth()) {
                    LocationGroupRowContent(loc, isExpanded, state.smartTarget == loc.key, expandedKey)
                }
                if (isExpanded) {
                    // Each server's target is PREFIX_GUID + guid, the form smartTargetLabel
                    // strips. An unknown name falls back to the guid.
                    loc.serverGuids.forEach { guid ->
                        val target = SmartConnectionManager.PREFIX_GUID + guid
                        PickerRow("    " + (state.mainServerNames[guid] ?: guid), state.smartTarget == target, SelectTargetAction(onSelectTarget, target))
                    }
                }
            }
        }
    }
}

@Composable
private fun PickerRow(text: String, selected: Boolean, onClick: () -> Unit) {
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            if (selected) Text("✓", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        }
    }
}

/** Group tabs over one page of servers per group; removal asks first. */
@Composable
private fun ServerListPager(state: HomeUiState, viewModel: MainViewModel, onAction: (MainAction) -> Unit) {
    val groups = state.groups
    // With no groups nothing is drawn, not even the empty-list text.
    if (groups.isEmpty()) return
    val pagerState = rememberPagerState { groups.size }
    val scope = rememberCoroutineScope()
    // Scroll states are kept per group id, so a tab scrolled earlier keeps its position when shown
    // again.
    val listStates = remember { mutableMapOf<String, LazyListState>() }
    val gridStates = remember { mutableMapOf<String, LazyGridState>() }
    var pendingRemove by remember { mutableStateOf<Pair<String, String>?>(null) }

    // Keyed on the settled page, so a group is selected only after a swipe or scroll stops, not
    // for pages passed on the way.
    LaunchedEffect(pagerState.settledPage) {
        groups.getOrNull(pagerState.settledPage)?.let { onAction(MainAction.SelectGroup(it.id)) }
    }
    // LocateSelectedServer may pick another group: follow it.
    LaunchedEffect(state.selectedGroupId) {
        val index = groups.indexOfFirst { it.id == state.selectedGroupId }
        // A selected group that is no longer listed gives -1 and is ignored. After a swipe this
        // effect targets the page already shown.
        if (index >= 0) pagerState.navigateToPageOptimized(index)
    }

    // Keyed on onAction so the callbacks handed to every page stay the same instances.
    val onSelect = remember(onAction) { { guid: String -> onAction(MainAction.SelectServer(guid)) } }
    val onEdit = remember(onAction) { { guid: String, profile: ProfileItem -> onAction(MainAction.EditServer(guid, profile)) } }
    // The share button offers the share actions; "more" (two-column mode) adds edit and delete.
    var shareTarget by remember { mutableStateOf<Triple<String, ProfileItem, Boolean>?>(null) }
    // No key is needed because these only write this composable's state. The third value tells the
    // dialog whether to add edit and delete.
    val onShare = remember { { guid: String, profile: ProfileItem -> shareTarget = Triple(guid, profile, false) } }
    val onMore = remember { { guid: String, profile: ProfileItem -> shareTarget = Triple(guid, profile, true) } }
    val onRemove = remember { { guid: String, remarks: String -> pendingRemove = guid to remarks } }
    val onOpenLink = remember(onAction) { { url: String -> onAction(MainAction.OpenSubscriptionLink(url)) } }

    Column(Modifier.fillMaxSize()) {
        GroupTabBar(
            groups = groups,
            selectedTabIndex = pagerState.currentPage,
            mainViewModel = viewModel,
            onTabClick = { index -> scope.launch { pagerState.navigateToPageOptimized(index) } },
        )
        // The message is shown once above the pager. An empty query means no servers yet, and a
        // non-empty one means no match.
        if (state.serversFiltered.isEmpty()) {
            Text(
                if (state.searchQuery.isEmpty()) "هنوز سروری اضافه نشده است" else "سروری پیدا نشد",
                Modifier.fillMaxWidth().padding(24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Pages are keyed by group id, so a page keeps its state when groups are added or
        // reordered.
        HorizontalPager(pagerState, Modifier.weight(1f), key = { groups[it].id }) { index ->
            val group = groups[index]
            GroupPagerPage(
                groupId = group.id,
                mainViewModel = viewModel,
                selectedGuid = state.selectedGuid,
                locateTarget = state.locateTarget,
                doubleColumnDisplay = false,
                searchQuery = state.searchQuery,
                lazyListStates = listStates,
                lazyGridStates = gridStates,
                onSelectServer = onSelect,
                onEditServer = onEdit,
                onShareServer = onShare,
                onMoreServer = onMore,
                onRemoveServer = onRemove,
                usageInfo = state.usageInfo[group.id],
                groupTitle = group.remarks,
                onOpenLink = onOpenLink,
                contentPadding = PaddingValues(bottom = 8.dp),
            )
        }
    }

    // The dialog gets onRemove, so a delete started there goes through the same confirmation.
    shareTarget?.let { (guid, profile, more) ->
        ShareMethodDialog(guid, profile, more, onDismiss = { shareTarget = null }, onAction = onAction, onRemove = onRemove)
    }
    pendingRemove?.let { (guid, remarks) ->
        AlertDialog(
            onDismissRequest = { pendingRemove = null },
            title = { Text("حذف سرور") },
            text = { Text("سرور «$remarks» حذف شود؟") },
            confirmButton = {
                TextButton(onClick = {
                    pendingRemove = null
                    onAction(MainAction.RemoveServer(guid))
                }) { Text(stringResource(R.string.acc_delete)) }
            },
            dismissButton = { TextButton(onClick = { pendingRemove = null }) { Text("انصراف") } },
        )
    }
}
