package com.zenvaria.tv.data.repository

import javax.inject.Inject
import javax.inject.Singleton

/** The connected home media servers (written with the settings services; here only as the web server's dependency). */
@Singleton
class HomeServerRepository @Inject constructor()
