/*
 * Holds the manifest settings for one unit: its identity, how its model is run, network timeouts,
 * crypto settings, allowed hosts, links to base, draft and LoRA models, and LLM sampling values.
 * It is a mutable data class that can be sent through an Android Parcel. writeToParcel writes the
 * properties in one fixed order, and the Parcel constructor reads them back in that same order.
 * The CREATOR companion is the entry point Android uses to rebuild an instance. equals and
 * hashCode are written out by hand, but they cover the same properties that the data class would.
 */
package com.oplus.rensalia.oapoaa.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * Every property has a default (-1 for ints, null for strings, false for booleans, 0f for floats,
 * empty lists), so OaaManifestK() builds with no arguments. Properties can then be set one by one.
 */
data class OaaManifestK(
    var oaaName: String? = null,
    var oaaId: Int = -1,
    var oaaVersion: Int = -1,
    var oaaLifecycle: Int = -1,
    var oaaLogic: String? = null,
    var modelType: Int = -1,
    var modelEncryted: Int = -1,
    var modelPath: String? = null,
    var modelUseCpuThread: Int = -1,
    var modelUseNpuThread: Int = -1,
    var modelPowerSaveLevel: Int = -1,
    var modelWarmUp: Boolean = false,
    var modelPrecisionMode: Int = -1,
    var modelOptimizeMode: Int = -1,
    var modelIsAigc: Boolean = false,
    var callTimeout: Int = -1,
    var readTimeout: Int = -1,
    var connectTimeout: Int = -1,
    var encryptState: Boolean = false,
    var cryptoScene: String? = null,
    var cryptoBiz: String? = null,
    var hostWhiteList: List<String> = listOf<String>(),
    var baseModelOaa: Int = -1,
    var draftModelOaa: Int = -1,
    var baseModelName: String? = null,
    var loraModelOaas: List<Int> = listOf<Int>(),
    var loraModelNames: List<String> = listOf<String>(),
    var llmBaseModelType: Int = -1,
    var llmPowLevel: Int = -1,
    var llmSpecified: Boolean = false,
    var llmDoSample: Boolean = false,
    var llmLogRenorm: Boolean = false,
    var llmTemperature: Float = 0f,
    var llmTopK: Int = -1,
    var llmTopP: Float = 0f,
    var llmRepeatPenalty: Float = 0f,
    var llmEncRepeatPenalty: Float = 0f,
    var npuHighAddrOn: Boolean = false,
    var npVersion: String? = null,
): Parcelable {

    /**
     * Returns true at once for the same reference. Otherwise it requires the exact same runtime
     * class, which also rejects null. It then compares every constructor property and stops at the
     * first difference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        // The javaClass check above has already proved the type, so this cast cannot fail and only
        // smart-casts other.
        other as OaaManifestK

        if (oaaName != other.oaaName) return false
        if (oaaId != other.oaaId) return false
        if (oaaVersion != other.oaaVersion) return false
        if (oaaLifecycle != other.oaaLifecycle) return false
        if (oaaLogic != other.oaaLogic) return false
        if (modelType != other.modelType) return false
        if (modelEncryted != other.modelEncryted) return false
        if (modelPath != other.modelPath) return false
        if (modelUseCpuThread != other.modelUseCpuThread) return false
        if (modelUseNpuThread != other.modelUseNpuThread) return false
        if (modelPowerSaveLevel != other.modelPowerSaveLevel) return false
        if (modelWarmUp != other.modelWarmUp) return false
        if (modelPrecisionMode != other.modelPrecisionMode) return false
        if (modelOptimizeMode != other.modelOptimizeMode) return false
        if (modelIsAigc != other.modelIsAigc) return false
        if (callTimeout != other.callTimeout) return false
        if (readTimeout != other.readTimeout) return false
        if (connectTimeout != other.connectTimeout) return false
        if (encryptState != other.encryptState) return false
        if (cryptoScene != other.cryptoScene) return false
        if (cryptoBiz != other.cryptoBiz) return false
        // List equality compares elements in order, not the list class. A list rebuilt from a
        // parcel therefore equals a listOf(...) with the same elements.
        if (hostWhiteList != other.hostWhiteList) return false
        if (baseModelOaa != other.baseModelOaa) return false
        if (draftModelOaa != other.draftModelOaa) return false
        if (baseModelName != other.baseModelName) return false
        if (loraModelOaas != other.loraModelOaas) return false
        if (loraModelNames != other.loraModelNames) return false
        if (llmBaseModelType != other.llmBaseModelType) return false
        if (llmPowLevel != other.llmPowLevel) return false
        if (llmSpecified != other.llmSpecified) return false
        if (llmDoSample != other.llmDoSample) return false
        if (llmLogRenorm != other.llmLogRenorm) return false
        if (llmTemperature != other.llmTemperature) return false
        if (llmTopK != other.llmTopK) return false
        if (llmTopP != other.llmTopP) return false
        if (llmRepeatPenalty != other.llmRepeatPenalty) return false
        if (llmEncRepeatPenalty != other.llmEncRepeatPenalty) return false
        if (npuHighAddrOn != other.npuHighAddrOn) return false
        if (npVersion != other.npVersion) return false

        return true
    }

    /**
     * Folds the properties in declaration order as result = 31 * result + fieldHash, letting Int
     * overflow wrap. A null string adds 0, and an Int adds its own value. For example, oaaName
     * null, oaaId 5 and oaaVersion 2 give 0, then 31*0+5 = 5, then 31*5+2 = 157. This folding goes
     * on through npVersion.
     */
    override fun hashCode(): Int {
        var result = oaaName?.hashCode() ?: 0
        result = 31 * result + oaaId
        result = 31 * result + oaaVersion
        result = 31 * result + oaaLifecycle
        result = 31 * result + (oaaLogic?.hashCode() ?: 0)
        result = 31 * result + modelType
        result = 31 * result + modelEncryted
        result = 31 * result + (modelPath?.hashCode() ?: 0)
        result = 31 * result + modelUseCpuThread
        result = 31 * result + modelUseNpuThread
        result = 31 * result + modelPowerSaveLevel
        // Boolean.hashCode() on the JVM is 1231 for true and 1237 for false. So flipping
        // modelWarmUp changes the hash even though the flag is only one bit.
        result = 31 * result + modelWarmUp.hashCode()
        result = 31 * result + modelPrecisionMode
        result = 31 * result + modelOptimizeMode
        result = 31 * result + modelIsAigc.hashCode()
        result = 31 * result + callTimeout
        result = 31 * result + readTimeout
        result = 31 * result + connectTimeout
        result = 31 * result + encryptState.hashCode()
        result = 31 * result + (cryptoScene?.hashCode() ?: 0)
        result = 31 * result + (cryptoBiz?.hashCode() ?: 0)
        result = 31 * result + hostWhiteList.hashCode()
        result = 31 * result + baseModelOaa
        result = 31 * result + draftModelOaa
        result = 31 * result + (baseModelName?.hashCode() ?: 0)
        result = 31 * result + loraModelOaas.hashCode()
        result = 31 * result + loraModelNames.hashCode()
        result = 31 * result + llmBaseModelType
        result = 31 * result + llmPowLevel
        result = 31 * result + llmSpecified.hashCode()
        result = 31 * result + llmDoSample.hashCode()
        result = 31 * result + llmLogRenorm.hashCode()
        // Float.hashCode() is derived from the float's bit pattern, not from a rounded value.
        result = 31 * result + llmTemperature.hashCode()
        result = 31 * result + llmTopK
        result = 31 * result + llmTopP.hashCode()
        result = 31 * result + llmRepeatPenalty.hashCode()
        result = 31 * result + llmEncRepeatPenalty.hashCode()
        result = 31 * result + npuHighAddrOn.hashCode()
        result = 31 * result + (npVersion?.hashCode() ?: 0)
        return result
    }

    /**
     * Rebuilds an instance by reading values in exactly the order writeToParcel wrote them.
     * Adding, removing or reordering a property in one place without the other shifts every later
     * read onto the wrong bytes. Booleans come back as any non-zero byte meaning true. A null
     * string list or int array falls back to an empty list, so the non-null list properties stay
     * non-null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readByte().toInt() != 0,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readByte().toInt() != 0,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readByte().toInt() != 0,
        parcel.readString(),
        parcel.readString(),
        parcel.createStringArrayList() ?: emptyList(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.createIntArray()?.toList() ?: emptyList(),
        parcel.createStringArrayList() ?: emptyList(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readByte().toInt() != 0,
        parcel.readByte().toInt() != 0,
        parcel.readByte().toInt() != 0,
        parcel.readFloat(),
        parcel.readInt(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readByte().toInt() != 0,
        parcel.readString()
    )

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * with(parcel) makes every write call target the given parcel, and the method returns Unit.
     * flags is not used. The write order here is the contract the Parcel constructor reads
     * against.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(oaaName)
        writeInt(oaaId)
        writeInt(oaaVersion)
        writeInt(oaaLifecycle)
        writeString(oaaLogic)
        writeInt(modelType)
        writeInt(modelEncryted)
        writeString(modelPath)
        writeInt(modelUseCpuThread)
        writeInt(modelUseNpuThread)
        writeInt(modelPowerSaveLevel)
        // A boolean is stored as a single byte, 1 or 0, because the reader checks readByte() != 0.
        writeByte((if (modelWarmUp) 1 else 0).toByte())
        writeInt(modelPrecisionMode)
        writeInt(modelOptimizeMode)
        writeByte((if (modelIsAigc) 1 else 0).toByte())
        writeInt(callTimeout)
        writeInt(readTimeout)
        writeInt(connectTimeout)
        writeByte((if (encryptState) 1 else 0).toByte())
        writeString(cryptoScene)
        writeString(cryptoBiz)
        // The list is written with its length, so createStringArrayList() can rebuild it with the
        // right size.
        writeStringList(hostWhiteList)
        writeInt(baseModelOaa)
        writeInt(draftModelOaa)
        writeString(baseModelName)
        // Written as an int array so that createIntArray() in the parcel constructor reads it back
        writeIntArray(loraModelOaas.toIntArray())
        // Pairs with the second createStringArrayList() call in the Parcel constructor. It must
        // stay right after the LoRA int array.
        writeStringList(loraModelNames)
        writeInt(llmBaseModelType)
        writeInt(llmPowLevel)
        writeByte((if (llmSpecified) 1 else 0).toByte())
        writeByte((if (llmDoSample) 1 else 0).toByte())
        writeByte((if (llmLogRenorm) 1 else 0).toByte())
        // writeFloat keeps the exact float bits, so the sampling values match after readFloat().
        writeFloat(llmTemperature)
        writeInt(llmTopK)
        writeFloat(llmTopP)
        writeFloat(llmRepeatPenalty)
        writeFloat(llmEncRepeatPenalty)
        writeByte((if (npuHighAddrOn) 1 else 0).toByte())
        writeString(npVersion)
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android's
     * Parcelable machinery looks up. newArray returns an array of nulls that the caller fills in.
     */
    companion object CREATOR : Parcelable.Creator<OaaManifestK> {
        override fun createFromParcel(parcel: Parcel): OaaManifestK = OaaManifestK(parcel)
        override fun newArray(size: Int): Array<OaaManifestK?> = arrayOfNulls(size)
    }
}
