package com.zenvaria.tv.data.repository

/** The Trakt watched-state sync's state, as Home reads it. */
typealias SyncStatus = TraktSyncService.SyncState
