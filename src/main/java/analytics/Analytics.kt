package analytics

/** Which collection features are on; they are only ever switched on. */
object Features {
    @Volatile @JvmField var primaryEnabled = false
    @Volatile @JvmField var secondaryEnabled = false
    @Volatile @JvmField var tertiaryEnabled = false
}

/** Whether reports may be collected; on unless the app turns it off. */
object ReportingGate {
    @Volatile @JvmField var enabled = true

    @JvmStatic
    fun isEnabled() = enabled
}
