package com.zenvaria.tv.data.repository

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

// Keys of the settings store shared by repositories, settings, home, player and the local server.
// Numbers are stored as decimal text in String keys; lists and maps as JSON text.

// Home rows: placement is a CatalogPlacement name, sort order an Int as text.
val CW_PLACEMENT_KEY: Preferences.Key<String> = stringPreferencesKey("cw_placement")
val CW_SORT_ORDER_KEY: Preferences.Key<String> = stringPreferencesKey("cw_sort_order")
val CW_HIDDEN_KEY: Preferences.Key<Boolean> = booleanPreferencesKey("cw_hidden")
val WATCHLIST_PLACEMENT_KEY: Preferences.Key<String> = stringPreferencesKey("watchlist_placement")
val WATCHLIST_SORT_ORDER_KEY: Preferences.Key<String> = stringPreferencesKey("watchlist_sort_order")
val WATCHLIST_HIDDEN_KEY: Preferences.Key<Boolean> = booleanPreferencesKey("watchlist_hidden")

// User-supplied API credentials.
val USER_TMDB_API_KEY: Preferences.Key<String> = stringPreferencesKey("user_tmdb_api_key")
val USER_TRAKT_CLIENT_ID: Preferences.Key<String> = stringPreferencesKey("user_trakt_client_id")
val USER_TRAKT_CLIENT_SECRET: Preferences.Key<String> = stringPreferencesKey("user_trakt_client_secret")

// Progress webhooks. WEBHOOK_URLS_KEY holds a JSON array; interval and percent are Ints as text.
val WEBHOOK_URL_KEY: Preferences.Key<String> = stringPreferencesKey("webhook_url")
val WEBHOOK_URLS_KEY: Preferences.Key<String> = stringPreferencesKey("webhook_urls")
val WEBHOOK_ENABLED_KEY: Preferences.Key<Boolean> = booleanPreferencesKey("webhook_enabled")
val WEBHOOK_INTERVAL_KEY: Preferences.Key<String> = stringPreferencesKey("webhook_interval")
val WEBHOOK_COMPLETION_PERCENT_KEY: Preferences.Key<String> = stringPreferencesKey("webhook_completion_percent")

// Local watchlist API server; the port is an Int as text.
val WATCHLIST_API_ENABLED_KEY: Preferences.Key<Boolean> = booleanPreferencesKey("watchlist_api_enabled")
val WATCHLIST_API_PORT_KEY: Preferences.Key<String> = stringPreferencesKey("watchlist_api_port")

// Other servers.
val SYNC_SERVER_URL_KEY: Preferences.Key<String> = stringPreferencesKey("sync_server_url")
val FRIGATE_URL_KEY: Preferences.Key<String> = stringPreferencesKey("frigate_url")
val EPISEERR_URL_KEY: Preferences.Key<String> = stringPreferencesKey("episeerr_url")

// LAN sync; the timestamp is epoch millis as text.
val LAN_SYNC_MASTER_KEY: Preferences.Key<Boolean> = booleanPreferencesKey("lan_sync_master")
val LAN_SYNC_LAST_MODIFIED_KEY: Preferences.Key<String> = stringPreferencesKey("lan_sync_last_modified")

// Launcher: PINNED_APPS_KEY is a comma-joined list of package names.
val LAUNCHER_MODE_KEY: Preferences.Key<Boolean> = booleanPreferencesKey("launcher_mode")
val PINNED_APPS_KEY: Preferences.Key<String> = stringPreferencesKey("pinned_apps")

// IPTV addon group blacklist.
val GROUP_BLACKLIST_ENABLED_KEY: Preferences.Key<Boolean> = booleanPreferencesKey("group_blacklist_enabled")
val DISPATCHARR_BLACKLIST_PATH_KEY: Preferences.Key<String> = stringPreferencesKey("dispatcharr_blacklist_path")

// Playback and network settings: quality filters are a JSON list of QualityFilterConfig; a
// blank user agent is stored as an absent key.
val qualityFiltersKey: Preferences.Key<String> = stringPreferencesKey("quality_filters")
val customUserAgentKey: Preferences.Key<String> = stringPreferencesKey("custom_user_agent")
val dnsProviderKey: Preferences.Key<String> = stringPreferencesKey("dns_provider")

// Settings-screen names of keys declared above.
val watchlistApiPortKey: Preferences.Key<String> = WATCHLIST_API_PORT_KEY
val webhookCompletionPercentKey: Preferences.Key<String> = WEBHOOK_COMPLETION_PERCENT_KEY
