/*
 * Body of the app check reply; code and message are both nullable.
 */
package com.evvorio.byapps

data class Response(
    val code: Int?,
    val message: String?
)
