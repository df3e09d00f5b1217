package com.valnebex.app.ui.server

/**
 * Removes the member whose key is [key] from both lists, so members and their keys stay in step.
 * An unknown key leaves both lists unchanged.
 */
internal fun withoutProxyChainMember(
    members: List<String>,
    keys: List<String>,
    key: String
): Pair<List<String>, List<String>> {
    // Only the first matching key is removed, e.g. keys [a, b, a] and key a drop index 0 only.
    val index = keys.indexOf(key)
    if (index < 0) return members to keys
    return members.filterIndexed { i, _ -> i != index } to keys.filterIndexed { i, _ -> i != index }
}
