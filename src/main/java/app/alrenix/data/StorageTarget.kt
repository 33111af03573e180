/*
 * Where recordings are kept: on this phone only, or on the phone with a copy in the cloud folder.
 */
package app.alrenix.data

enum class StorageTarget { LOCAL, BOTH }
