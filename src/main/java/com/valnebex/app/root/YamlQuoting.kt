/*
 * Wraps a string as a YAML single-quoted scalar, doubling inner quotes.
 */
package com.valnebex.app.root

internal fun String.toSingleQuotedYamlScalar(): String {
    return "'" + replace("'", "''") + "'"
}
