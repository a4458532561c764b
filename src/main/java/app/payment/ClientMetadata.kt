/*
 * Carries a payment reference made of an optional API reference plus a string-to-string map of
 * extras, and writes it into JSON and parcels and compares it by value. The Parcel constructor
 * reads the string and then the map, the same order writeToParcel writes them. CREATOR exposes
 * that constructor to the Android parcel framework.
 */
package app.payment

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

class ClientMetadata internal constructor(private val apiReference: String?, private val extras: Map<String, String>):
    PaymentReference() {
    class ClientMetadataCreator: Parcelable.Creator<ClientMetadata> {
        override fun createFromParcel(parcel: Parcel?): ClientMetadata? {
            return parcel?.let { ClientMetadata(parcel) }
        }

        override fun newArray(p0: Int): Array<ClientMetadata?> {
            return arrayOfNulls(p0)
        }
    }

    constructor(parcel: Parcel): this(parcel.readString(), parcel.readHashMap(ClassLoader.getSystemClassLoader()) as Map<String, String>)

    /**
     * putOpt skips the apiReference key when it is null. Extras are written after it, so an extra
     * named apiReference replaces it.
     */
    override fun populateJson(json: JSONObject) = json.run {
        putOpt("apiReference", apiReference)
        for(entry in extras.entries)
            putOpt(entry.key, entry.value)
    }

    override fun equals(other: Any?): Boolean {
        if(this === other)
            return true
        if(other !is ClientMetadata)
            return false
        return extras.size == other.extras.size && apiReference == other.apiReference && extras.entries.all { other.extras.containsKey(it.key) && it.value == other.extras[it.key]}
    }

    override fun hashCode(): Int {
        return (apiReference?.hashCode() ?: 0) * 31 + extras.hashCode()
    }

    override fun writeToParcel(parcel: Parcel, p1: Int) {
        parcel?.writeString(apiReference)
        parcel?.writeMap(extras)
    }

    override fun getField(name: String): String? = extras[name]

    override val referenceId: String?
        get() = apiReference

    override fun describeContents(): Int {
        return 0
    }

    override fun withTransaction(transaction: TransactionInfo): PaymentReference {
        return this
    }

    override fun withReferenceId(id: String): PaymentReference {
        // Returns a copy that keeps the current reference and stores id in extras under a fixed
        // key, overwriting any earlier value there; this instance stays unchanged.
        return ClientMetadata(referenceId, extras.toMutableMap().apply { put("magnesPaypalClientMetaDataId", id) })
    }

    companion object {
        @JvmField
        val CREATOR = ClientMetadataCreator()
    }
}
