/*
 * Builds request operations for three BMS protocol variants and decodes the replies. Factory
 * functions in the companion object get the request bytes from BmsProtocol, choose the expected
 * reply length for each protocol, and return an operation that carries the station addresses. The
 * caller sends the payload, stores the reply bytes in response, and then passes the operation to
 * the matching getResponse function. Each decoder checks the operation type, then that a reply is
 * set, then the CRC, and only then extracts the data section and converts it to words or a flag.
 */
package eu.talvazo.blelibrary.bms

import android.util.Log
import eu.talvazo.blelibrary.bms.BmsProtocol.Request
import eu.talvazo.blelibrary.bms.BmsProtocol.estraiDatiRisposta
import eu.talvazo.blelibrary.bms.BmsProtocol.getRichiestaChangeTransportFlag
import eu.talvazo.blelibrary.bms.BmsProtocol.getRichiestaCheckTransportFlag
import eu.talvazo.blelibrary.bms.BmsProtocol.getRichiestaDownload
import eu.talvazo.blelibrary.bms.BmsProtocol.isCrcValid
import eu.talvazo.blelibrary.utils.Word

/**
 * Pairs a request with its expected reply length and, once set, with its reply. The response and
 * address fields are var, so the same instance carries the reply into the decoder. Addresses
 * default to -1, which the factories treat as not given.
 */
data class BmsOperation (
    val protocol : BmsProtocol.Protocol,
    val type : Type,
    val payload : ByteArray,
    val responseLength : Int,
    var response : ByteArray? = null,
    var indirizzoStazioneLv1 : Int = -1,
    var indirizzoStazioneLv2 : Int = -1,
    var indirizzoSlave : Int = -1
){

    /**
     * Type decides which getResponse function accepts an operation; the others throw
     * InvalidOperation. TRY_CONNECT shares DOWNLOAD's request and its decoder.
     */
    enum class Type {
        NONE,
        TRY_CONNECT,
        CHECK_TRANSPORT,
        CHANGE_TRANSPORT,
        DOWNLOAD
    }

    companion object {
        const val TAG : String = "BLE_BMS_OP"

        /**
         * Because this is a getter, each access builds a new operation with an empty payload and
         * reply length 0 instead of sharing one instance.
         */
        val noOperation get() = BmsOperation(
            BmsProtocol.Protocol.PROTOCOL_1,
            Type.NONE,
            byteArrayOf(),
            0
        )

        /**
         * Builds the download operation, including its PROTOCOL_3 address check, and changes only
         * the type through copy. The payload, reply length and addresses stay the same as for a
         * download, and getResponseMisure accepts the result.
         */
        fun getOperationTryConnect(
            protocol: BmsProtocol.Protocol,
            indirizzoStazioneLv1 : Int,
            indirizzoStazioneLv2 : Int = -1,
            indirizzoSlave : Int = -1
        ) : BmsOperation =
            getOperationDownload(protocol, indirizzoStazioneLv1, indirizzoStazioneLv2, indirizzoSlave)
                .copy(type = Type.TRY_CONNECT)

        fun getOperationDownload(
            protocol : BmsProtocol.Protocol,
            indirizzoStazioneLv1 : Int,
            indirizzoStazioneLv2 : Int = -1,
            indirizzoSlave : Int = -1
        ) : BmsOperation {
            // PROTOCOL_3 needs both the level-2 station address and the slave address. For
            // protocols 1 and 2 these may stay -1 and are passed to the request builder unchanged.
            if (protocol == BmsProtocol.Protocol.PROTOCOL_3 && (indirizzoStazioneLv2 == -1 || indirizzoSlave == -1) ) {
                throw BmsException.InvalidProtocolData()
            }
            val richiestaDownload = getRichiestaDownload(
                protocol,
                indirizzoStazioneLv1,
                indirizzoStazioneLv2,
                indirizzoSlave)
            // The when covers all three protocols with no else branch, so adding a protocol stops
            // this from compiling until a reply length is chosen here.
            val responseLength = when(protocol){
                BmsProtocol.Protocol.PROTOCOL_1 -> BmsProtocol.LUNGHEZZA_FRASE_RESPONSE_DOWNLOAD_DATA_V1
                BmsProtocol.Protocol.PROTOCOL_2 -> BmsProtocol.LUNGHEZZA_FRASE_RESPONSE_DOWNLOAD_DATA_V2
                BmsProtocol.Protocol.PROTOCOL_3 -> BmsProtocol.LUNGHEZZA_FRASE_RESPONSE_DOWNLOAD_DATA_V3
            }
            return BmsOperation(
                protocol,
                Type.DOWNLOAD,
                richiestaDownload,
                responseLength,
                indirizzoStazioneLv1 = indirizzoStazioneLv1,
                indirizzoStazioneLv2 = indirizzoStazioneLv2,
                indirizzoSlave = indirizzoSlave
            )
        }

        fun getOperationCheckTransport (
            protocol: BmsProtocol.Protocol,
            indirizzoStazioneLv1: Int,
            indirizzoStazioneLv2 : Int = -1,
            indirizzoSlave : Int = -1
        ) : BmsOperation {
            if (protocol == BmsProtocol.Protocol.PROTOCOL_3 && (indirizzoStazioneLv2 == -1 || indirizzoSlave == -1) ) {
                throw BmsException.InvalidProtocolData()
            }
            val richiestaCheckTransportFlag = getRichiestaCheckTransportFlag(protocol, indirizzoStazioneLv1, indirizzoStazioneLv2, indirizzoSlave)
            // Here the reply lengths are written as literals for each protocol, while the other
            // factories take them from BmsProtocol constants.
            val responseLength = when (protocol){
                BmsProtocol.Protocol.PROTOCOL_1 -> 9
                BmsProtocol.Protocol.PROTOCOL_2 -> 13
                BmsProtocol.Protocol.PROTOCOL_3 -> 16
            }
            return BmsOperation(
                protocol,
                Type.CHECK_TRANSPORT,
                richiestaCheckTransportFlag,
                responseLength,
                indirizzoStazioneLv1 = indirizzoStazioneLv1,
                indirizzoStazioneLv2 = indirizzoStazioneLv2,
                indirizzoSlave = indirizzoSlave
            )
        }

        /**
         * nuovoValore goes straight to the request builder; its size is not checked here.
         */
        fun getOperationChangeTransport (
            protocol: BmsProtocol.Protocol,
            indirizzoStazioneLv1: Int,
            nuovoValore: ByteArray,
            indirizzoStazioneLv2 : Int = -1,
            indirizzoSlave : Int = -1
        ) : BmsOperation {
            if (protocol == BmsProtocol.Protocol.PROTOCOL_3 && (indirizzoStazioneLv2 == -1 || indirizzoSlave == -1) ) {
                throw BmsException.InvalidProtocolData()
            }
            val richiestaChangeTransportFlag = getRichiestaChangeTransportFlag(
                protocol,
                indirizzoStazioneLv1,
                nuovoValore,
                indirizzoStazioneLv2,
                indirizzoSlave)
            val responseLength = when (protocol){
                BmsProtocol.Protocol.PROTOCOL_1 -> BmsProtocol.LUNGHEZZA_FRASE_RESPONSE_CHANGE_TRANSPORT_FLAG_V1
                BmsProtocol.Protocol.PROTOCOL_2 -> BmsProtocol.LUNGHEZZA_FRASE_RESPONSE_CHANGE_TRANSPORT_FLAG_V2
                BmsProtocol.Protocol.PROTOCOL_3 -> BmsProtocol.LUNGHEZZA_FRASE_RESPONSE_CHANGE_TRANSPORT_FLAG_V3
            }
            return BmsOperation(
                protocol,
                Type.CHANGE_TRANSPORT,
                richiestaChangeTransportFlag,
                responseLength,
                indirizzoStazioneLv1 = indirizzoStazioneLv1,
                indirizzoStazioneLv2 = indirizzoStazioneLv2,
                indirizzoSlave = indirizzoSlave
            )
        }

        /**
         * Turns a DOWNLOAD or TRY_CONNECT reply into Misure. It can throw InvalidOperation,
         * NoOperationResponseSet, WrongCrc, ResponseConversion or DataNotReady, in that order of
         * checking.
         */
        fun getResponseMisure (
            operation: BmsOperation
        ) : Misure {
            if (operation.type != Type.DOWNLOAD && operation.type != Type.TRY_CONNECT) {
                throw BmsException.InvalidOperation()
            }
            if (operation.response == null) {
                throw BmsException.NoOperationResponseSet()
            }
            // The CRC is checked over the whole stored reply before anything is extracted, so a
            // corrupt frame never reaches the word conversion.
            if (!isCrcValid(operation.response!!)) {
                Log.i(TAG, "ERROR CRC")
                throw BmsException.WrongCrc()
            }

            // Request.DOWNLOAD is used for TRY_CONNECT too, because both operations send the same
            // request.
            val dati = estraiDatiRisposta(operation.protocol, Request.DOWNLOAD, operation.response!!)
            val wordNumber = when (operation.protocol) {
                BmsProtocol.Protocol.PROTOCOL_1 -> BmsProtocol.NUMERO_WORD_RESPONSE_DOWNLOAD_DATA_V1
                BmsProtocol.Protocol.PROTOCOL_2 -> BmsProtocol.NUMERO_WORD_RESPONSE_DOWNLOAD_DATA_V2
                BmsProtocol.Protocol.PROTOCOL_3 -> BmsProtocol.NUMERO_WORD_RESPONSE_DOWNLOAD_DATA_V3
            }
            // The protocol's word count sets how many words are read from offset 0. A null result
            // from the conversion becomes ResponseConversion.
            val words = Word.getWordsFromByteArray(dati, 0, wordNumber)
                ?: throw BmsException.ResponseConversion()

            val misure = when (operation.protocol) {
                // Only the PROTOCOL_1 parser receives the level-1 station address; the other two
                // parse from the words alone.
                BmsProtocol.Protocol.PROTOCOL_1 -> Misure.getMisure1(words, operation.indirizzoStazioneLv1)
                BmsProtocol.Protocol.PROTOCOL_2 -> Misure.getMisure2(words)
                BmsProtocol.Protocol.PROTOCOL_3 -> Misure.getMisure3(words)
            }

            // A parsed frame whose ready field equals FLAG_MISURE_NON_PRONTE is reported as
            // DataNotReady rather than returned, so the caller never receives measurements that
            // are not ready.
            if (misure.ready == BmsProtocol.FLAG_MISURE_NON_PRONTE) {
                throw BmsException.DataNotReady()
            }

            return misure
        }

        /**
         * Decodes a CHECK_TRANSPORT reply and returns its first word. It uses the same order of
         * type, reply and CRC checks as the other decoders.
         */
        fun getResponseCheckTransport (
            operation: BmsOperation
        ) : Word {
            if (operation.type != Type.CHECK_TRANSPORT) {
                throw BmsException.InvalidOperation()
            }
            if (operation.response == null) {
                throw BmsException.NoOperationResponseSet()
            }
            if (!isCrcValid(operation.response!!)) {
                Log.i(TAG, "ERROR CRC")
                throw BmsException.WrongCrc()
            }

            val dati = estraiDatiRisposta(operation.protocol, Request.CHECK_TRANSPORT, operation.response!!)
            val wordNumber = when (operation.protocol) {
                BmsProtocol.Protocol.PROTOCOL_1 -> BmsProtocol.NUMERO_WORD_RESPONSE_CHECK_TRANSPORT_FLAG_V1
                BmsProtocol.Protocol.PROTOCOL_2 -> BmsProtocol.NUMERO_WORD_RESPONSE_CHECK_TRANSPORT_FLAG_V2
                BmsProtocol.Protocol.PROTOCOL_3 -> BmsProtocol.NUMERO_WORD_RESPONSE_CHECK_TRANSPORT_FLAG_V3
            }
            val words = Word.getWordsFromByteArray(dati, 0, wordNumber)
                ?: throw BmsException.ResponseConversion()
            // The readiness test runs only when exactly two words come back. With any other count
            // the second word is not inspected and the first word is returned.
            if (words.size == 2 && words[1].getUnsignedWordInt() == BmsProtocol.FLAG_MISURE_NON_PRONTE) {
                throw BmsException.DataNotReady()
            }
            return words[0]
        }

        /**
         * Decodes a CHANGE_TRANSPORT reply into a success flag after the same type, reply and CRC
         * checks.
         */
        fun getResponseChangeTransport (
            operation: BmsOperation
        ) : Boolean {
            if (operation.type != Type.CHANGE_TRANSPORT) {
                throw BmsException.InvalidOperation()
            }
            if (operation.response == null) {
                throw BmsException.NoOperationResponseSet()
            }
            if (!isCrcValid(operation.response!!)) {
                Log.i(TAG, "ERROR CRC")
                throw BmsException.WrongCrc()
            }

            val dati = estraiDatiRisposta(operation.protocol, Request.CHANGE_TRANSPORT, operation.response!!)
            // Success only when the first extracted byte is INDICATORE_STRINGA_RESPONSE_OK (0x21);
            // any other value returns false instead of throwing. Empty extracted data throws an
            // index exception.
            return dati[0] == BmsProtocol.INDICATORE_STRINGA_RESPONSE_OK.toByte()
        }

    }

    /**
     * Equality ignores response and the three addresses. An operation that holds a reply therefore
     * equals one without a reply, as long as protocol, type, payload bytes and reply length match.
     * The payload is compared by content, because ByteArray equality alone would compare
     * references.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BmsOperation

        if (protocol != other.protocol) return false
        if (type != other.type) return false
        if (!payload.contentEquals(other.payload)) return false
        if (responseLength != other.responseLength) return false

        return true
    }

    /**
     * The hash uses the same four fields as equals and a content hash for payload, so equal
     * operations always hash alike in hashed collections.
     */
    override fun hashCode(): Int {
        var result = protocol.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + payload.contentHashCode()
        result = 31 * result + responseLength
        return result
    }

}
