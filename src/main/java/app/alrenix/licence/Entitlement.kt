package app.alrenix.licence

/** Un droit d'usage, avec sa date de fin éventuelle [untilMs] */
data class Entitlement(val untilMs: Long?)
