package com.zenvaria.tv.ui.screens.search
