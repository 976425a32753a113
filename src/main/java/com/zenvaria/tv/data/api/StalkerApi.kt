package com.zenvaria.tv.data.api

/**
 * Client of a Stalker (MAC-authenticated) IPTV portal, built per portal by the IPTV repository.
 * No endpoint is called through it by the current code, so it declares no methods yet.
 */
interface StalkerApi
