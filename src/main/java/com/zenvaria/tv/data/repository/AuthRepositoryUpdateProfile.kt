package com.zenvaria.tv.data.repository
