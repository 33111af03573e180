/*
 * Defines the load-and-save contract the licence logic uses to read and write its record.
 */
package app.alrenix.licence

/** Persistence of the record — an interface so the trial and expiry logic can be tested without Keystore. */
interface LicenceStorage {
    fun load(): LicenceRecord

    fun save(record: LicenceRecord)
}
