package com.zenvaria.tv.data.repository

import javax.inject.Inject
import javax.inject.Singleton

/** The Episeerr server's client. Minimal: the picker is handed it; the calls come with the Episeerr screens. */
@Singleton
class EpiseerrRepository @Inject constructor()
