/*
 * When recordings go to the cloud folder: each one as soon as it is finished, or only with the
 * daily sweep.
 */
package app.alrenix.data

enum class SyncScheduleMode { IMMEDIATE, DAILY }
