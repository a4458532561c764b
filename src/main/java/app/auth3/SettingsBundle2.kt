/*
 * Groups twelve optional feature settings into one immutable value that can be passed between
 * Android components as a Parcelable and compared by value. writeToParcel writes each nested
 * setting with writeParcelable, which records the setting's class name before its contents. The
 * creator then reads the twelve slots back in the same order, each through a class loader that
 * must be able to resolve the stored class. Any slot may be null and comes back as null.
 */
package app.auth3

import android.os.Parcel
import android.os.Parcelable
import java.util.Objects

/**
 * managed, flag and optional implement SettingsBundle's properties; the other nine are reachable
 * only through this class.
 */
class SettingsBundle2(
    val profile: EnabledFlag?,
    val terminal: DualFlagPair?,
    val receipt: FlagPair?,
    val tip: OptInState?,
    val printer: ProtocolVersionParcel?,
    val loyalty: TripleFlagPair?,
    val screen: TripleFlags?,
    val security: DualFlags?,
    override val managed: FlagTriple?,
    override val flag: ToggleState?,
    val localization: Flags3?,
    override val optional: SyncFlags?
) : SettingsBundle, Parcelable {

    /**
     * Two bundles are equal when all twelve slots are equal, which relies on each nested type's
     * own equals.
     */
    override fun equals(other: Any?): Boolean {
        return other is SettingsBundle2 && other.profile == profile && other.terminal == terminal && other.receipt == receipt && other.tip == tip && other.printer == printer && other.loyalty == loyalty && other.screen == screen && other.security == security && other.managed == managed && other.flag == flag && other.localization == localization && other.optional == optional
    }

    override fun hashCode(): Int {
        return Objects.hash(profile, terminal, receipt, tip, printer, loyalty, screen, security, managed, flag, localization, optional)
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeParcelable(profile, flags)
        writeParcelable(terminal, flags)
        writeParcelable(receipt, flags)
        writeParcelable(tip, flags)
        writeParcelable(printer, flags)
        writeParcelable(loyalty, flags)
        writeParcelable(screen, flags)
        writeParcelable(security, flags)
        writeParcelable(managed, flags)
        writeParcelable(flag, flags)
        writeParcelable(localization, flags)
        writeParcelable(optional, flags)
    }

    companion object {
        @JvmField
        val CREATOR = SettingsBundleCreator()
    }

    class SettingsBundleCreator : Parcelable.Creator<SettingsBundle2> {
        /**
         * Slot order here must mirror writeToParcel; reading one slot out of place misreads every
         * slot after it.
         */
        override fun createFromParcel(parcel: Parcel) = SettingsBundle2(
            parcel.readParcelable(ConfigParcel::class.java.classLoader),
            parcel.readParcelable(Token::class.java.classLoader),
            parcel.readParcelable(ToggleFeature::class.java.classLoader),
            parcel.readParcelable(ConsentHolder::class.java.classLoader),
            parcel.readParcelable(Versioned::class.java.classLoader),
            parcel.readParcelable(FeatureGate::class.java.classLoader),
            parcel.readParcelable(PaymentOption::class.java.classLoader),
            parcel.readParcelable(ParcelBase::class.java.classLoader),
            parcel.readParcelable(ManagedFeature::class.java.classLoader),
            parcel.readParcelable(Flag::class.java.classLoader),
            parcel.readParcelable(Placeholder::class.java.classLoader),
            parcel.readParcelable(OptionalFeature::class.java.classLoader)
        )

        override fun newArray(size: Int): Array<SettingsBundle2?> {
            return arrayOfNulls(size)
        }
    }
}
