/*
 * A review as its author's name and text content.
 */
package com.zenvaria.tv.data.model

data class Review(
    val author: String,
    val content: String
)
