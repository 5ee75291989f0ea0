/*
 * Builds checksummed request frames in three byte layouts and takes apart the matching response
 * frames. Each getRichiesta* method picks a layout from Protocol and passes fixed lengths, data
 * addresses and word counts from the constants below into one of the creaArrayRichiesta builders.
 * Each builder writes a header, an optional payload, then one CRC byte from
 * BytesUtils.calculateCRC computed over everything before it. On the receiving side, isCrcValid
 * recomputes that CRC over all but the last byte, and estraiDatiRisposta strips the layout's
 * header and trailing byte according to Request. The object holds only constants, so calls share
 * no state.
 */
package eu.talvazo.blelibrary.bms

import eu.talvazo.blelibrary.utils.BytesUtils

object BmsProtocol {

    /**
     * Selects which extraction branch estraiDatiRisposta takes for a response.
     */
    enum class Request{
        DOWNLOAD,
        CHECK_TRANSPORT,
        CHANGE_TRANSPORT
    }

    /**
     * Selects the frame layout: V1 has a 6-byte header, V2 an 8-byte header and V3 an 11-byte
     * header, each followed by the payload and one CRC byte.
     */
    enum class Protocol{
        PROTOCOL_1,
        PROTOCOL_2,
        PROTOCOL_3
    }

    private const val TAG = "BLE_BMS_PROTOCOL"

    const val FLAG_MISURE_NON_PRONTE = 1

    /**
     * Written as byte 1 of every request frame built here.
     */
    const val INDICATORE_STRINGA_REQUEST = 63

    //indirizzo del dato contenente il transport flag (Protocollo 1)
    const val INDIRIZZO_DATO_TRANSPORT_FLAG_V1 = 80
    /**
     * The "+ 1" in every length is the trailing CRC byte; here 6 header bytes plus 2 payload bytes
     * give 8, so the change request carries exactly one 2-byte word.
     */
    const val LUNGHEZZA_FRASE_REQUEST_CHANGE_TRANSPORT_FLAG_V1 = 8 + 1

    //indirizzo del dato contenente il transport flag (Protocollo 2/3)
    const val INDIRIZZO_DATO_TRANSPORT_FLAG_V2 = 103
    const val INDIRIZZO_DATO_TRANSPORT_FLAG_V3 = 103
    /**
     * V2 is 8 header + 2 payload = 10, and V3 is 11 + 2 = 13, before the CRC byte.
     */
    const val LUNGHEZZA_FRASE_REQUEST_CHANGE_TRANSPORT_FLAG_V2 = 10 + 1
    const val LUNGHEZZA_FRASE_REQUEST_CHANGE_TRANSPORT_FLAG_V3 = 13 + 1

    /**
     * Header only plus CRC: 6 + 1 for V1, 8 + 1 for V2, 11 + 1 for V3, since a read request
     * carries no payload.
     */
    const val LUNGHEZZA_FRASE_REQUEST_CHECK_TRANSPORT_FLAG_V1 = 6 + 1
    const val NUMERO_WORD_REQUEST_CHECK_TRANSPORT_FLAG = 1
    const val LUNGHEZZA_FRASE_REQUEST_CHECK_TRANSPORT_FLAG_V2 = 8 + 1
    const val LUNGHEZZA_FRASE_REQUEST_CHECK_TRANSPORT_FLAG_V3 = 11 + 1

    const val LUNGHEZZA_FRASE_RESPONSE_CHECK_TRANSPORT_FLAG_V1 = 8 + 1
    const val LUNGHEZZA_FRASE_RESPONSE_CHECK_TRANSPORT_FLAG_V2 = 10 + 1
    const val LUNGHEZZA_FRASE_RESPONSE_CHECK_TRANSPORT_FLAG_V3 = 13 + 1

    const val NUMERO_WORD_RESPONSE_CHECK_TRANSPORT_FLAG_V1 = 1
    const val NUMERO_WORD_RESPONSE_CHECK_TRANSPORT_FLAG_V2 = 2
    const val NUMERO_WORD_RESPONSE_CHECK_TRANSPORT_FLAG_V3 = 2

    //indirizzo del dato da scaricare (con dati da scaricare) (Protocollo 1)
    const val INDIRIZZO_DATO_DOWNLOAD_DATA_V1 = 250
    const val NUMERO_WORD_REQUEST_DOWNLOAD_DATA_V1 = 0x31
    const val NUMERO_WORD_RESPONSE_DOWNLOAD_DATA_V1 = NUMERO_WORD_REQUEST_DOWNLOAD_DATA_V1
    const val LUNGHEZZA_FRASE_REQUEST_DOWNLOAD_DATA_V1 = 6 + 1
    /**
     * 6 header bytes + 0x31 (49) words × 2 bytes = 104, then 1 CRC byte gives 105.
     */
    const val LUNGHEZZA_FRASE_RESPONSE_DOWNLOAD_DATA_V1 = 104 + 1

    //indirizzo del dato da scaricare (con dati da scaricare) (Protocollo 2/3)
    const val INDIRIZZO_DATO_DOWNLOAD_DATA_V2 = 361
    const val INDIRIZZO_DATO_DOWNLOAD_DATA_V3 = INDIRIZZO_DATO_DOWNLOAD_DATA_V2
    const val NUMERO_WORD_REQUEST_DOWNLOAD_DATA_V2 = 0x40
    const val NUMERO_WORD_REQUEST_DOWNLOAD_DATA_V3 = NUMERO_WORD_REQUEST_DOWNLOAD_DATA_V2
    /**
     * 0x41 (65) words × 2 = 130 data bytes, so V2 is 8 + 130 = 138 and V3 is 11 + 130 = 141, each
     * plus the CRC byte.
     */
    const val NUMERO_WORD_RESPONSE_DOWNLOAD_DATA_V2 = NUMERO_WORD_REQUEST_DOWNLOAD_DATA_V2 + 1
    const val NUMERO_WORD_RESPONSE_DOWNLOAD_DATA_V3 = NUMERO_WORD_RESPONSE_DOWNLOAD_DATA_V2

    const val LUNGHEZZA_FRASE_REQUEST_DOWNLOAD_DATA_V2 = 8 + 1
    const val LUNGHEZZA_FRASE_REQUEST_DOWNLOAD_DATA_V3 = 11 + 1
    const val LUNGHEZZA_FRASE_RESPONSE_DOWNLOAD_DATA_V2 = 138 + 1
    const val LUNGHEZZA_FRASE_RESPONSE_DOWNLOAD_DATA_V3  = 141 +1

    const val LUNGHEZZA_FRASE_RESPONSE_CHANGE_TRANSPORT_FLAG_V1 = 4 + 1
    const val LUNGHEZZA_FRASE_RESPONSE_CHANGE_TRANSPORT_FLAG_V2 = 5 + 1
    const val LUNGHEZZA_FRASE_RESPONSE_CHANGE_TRANSPORT_FLAG_V3 = 5 + 1
    const val NUMERO_WORD_REQUEST_CHANGE_TRANSPORT_FLAG = 1
    const val CODICE_OPERAZIONE_LETTURA_WORD = 0x77
    const val CODICE_OPERAZIONE_SCRITTURA_WORD = 0x57
    const val INDICATORE_STRINGA_RESPONSE_OK = 0x21
    const val INDICATORE_STRINGA_RESPONSE_NOK = 0x23

    /**
     * Lays out the V1 frame as length, indicator, codCliente, operation, address, word count,
     * payload, CRC; lunghezzaFrase must equal 6 + payload size + 1, since a longer payload
     * overruns the array and a shorter one puts the CRC before the last slot.
     */
    fun creaArrayRichiestaV1(lunghezzaFrase : Int, indicatoreStringa: Int, codCliente: Int,
                                     tipoOperazione: Int, indirizzoDato: Int, numeroWord: Int,
                                     valoriWord: ByteArray? = null): ByteArray{
        val frase = ByteArray(lunghezzaFrase)
        var index = 0
        // Byte 0 is the total frame length, CRC included.
        frase[index++] = lunghezzaFrase.toByte()
        frase[index++] = indicatoreStringa.toByte()
        frase[index++] = codCliente.toByte()
        frase[index++] = tipoOperazione.toByte()
        // toByte keeps only the low 8 bits, so a V1 address must fit in one byte; 250 and 80 do.
        frase[index++] = indirizzoDato.toByte()
        frase[index++] = numeroWord.toByte()
        // Both branches copy frase[0 until index], so the CRC covers header plus payload but never
        // the still-empty CRC slot.
        val fraseUtenteCRC : ByteArray
        if(valoriWord != null){
            for (i in valoriWord)
                frase[index++] = i
            fraseUtenteCRC = ByteArray(index){
                frase[it]
            }
        }else{
            fraseUtenteCRC = ByteArray(index){
                frase[it]
            }
        }
        val crc = BytesUtils.calculateCRC(fraseUtenteCRC)
        frase[index] = crc.toByte()
        return frase
    }

    /**
     * Same pattern as V1, but codCliente and indirizzoDato take two bytes each (byteH then byteL),
     * giving an 8-byte header; for download this yields 9 bytes: length 9, 63, two code bytes,
     * operation, two address bytes, 0x40, CRC.
     */
    fun creaArrayRichiestaV2(lunghezzaFrase : Int, indicatoreStringa: Int, codCliente: Int,
                                     tipoOperazione: Int, indirizzoDato: Int, numeroWord: Int,
                                     valoriWord : ByteArray? = null) : ByteArray{
        val frase = ByteArray(lunghezzaFrase)
        var index = 0
        frase[index++] = lunghezzaFrase.toByte()
        frase[index++] = indicatoreStringa.toByte()
        // The !! throws NullPointerException if getIntAsWord returns null for this value.
        val wordCodCli = BytesUtils.getIntAsWord(codCliente)!!
        frase[index++] = wordCodCli.byteH
        frase[index++] = wordCodCli.byteL
        frase[index++] = tipoOperazione.toByte()
        val wordIndicatoreDato = BytesUtils.getIntAsWord(indirizzoDato)!!
        frase[index++] = wordIndicatoreDato.byteH
        frase[index++] = wordIndicatoreDato.byteL
        frase[index++] = numeroWord.toByte()
        val fraseUtenteCRC : ByteArray
        if(valoriWord != null){
            for (i in valoriWord)
                frase[index++] = i
            fraseUtenteCRC = ByteArray(index){
                frase[it]
            }
        }else{
            fraseUtenteCRC = ByteArray(index){
                frase[it]
            }
        }
        val crc = BytesUtils.calculateCRC(fraseUtenteCRC)
        frase[index] = crc.toByte()
        return frase
    }

    /**
     * Adds cod2 as a two-byte word and a one-byte indirizzoSlave after codCliente, for an 11-byte
     * header.
     */
    fun creaArrayRichiestaV3(lunghezzaFrase : Int, indicatoreStringa: Int, codCliente: Int,
                                     cod2: Int, indirizzoSlave: Int, tipoOperazione: Int,
                                     indirizzoDato: Int, numeroWord: Int,
                                     valoriWord : ByteArray? = null) : ByteArray{
        val frase = ByteArray(lunghezzaFrase)
        var index = 0
        frase[index++] = lunghezzaFrase.toByte()
        frase[index++] = indicatoreStringa.toByte()
        val wordCodCli = BytesUtils.getIntAsWord(codCliente)!!
        frase[index++] = wordCodCli.byteH
        frase[index++] = wordCodCli.byteL
        val wordCod2 = BytesUtils.getIntAsWord(cod2)!!
        frase[index++] = wordCod2.byteH
        frase[index++] = wordCod2.byteL
        // With the default -1 from callers, toByte gives 0xFF.
        frase[index++] = indirizzoSlave.toByte()
        frase[index++] = tipoOperazione.toByte()
        val wordIndicatoreDato = BytesUtils.getIntAsWord(indirizzoDato)!!
        frase[index++] = wordIndicatoreDato.byteH
        frase[index++] = wordIndicatoreDato.byteL
        frase[index++] = numeroWord.toByte()
        val fraseUtenteCRC : ByteArray
        if(valoriWord != null){
            for (i in valoriWord)
                frase[index++] = i
            fraseUtenteCRC = ByteArray(index){
                frase[it]
            }
        }else{
            fraseUtenteCRC = ByteArray(index){
                frase[it]
            }
        }
        val crc = BytesUtils.calculateCRC(fraseUtenteCRC)
        frase[index] = crc.toByte()
        return frase
    }

    /**
     * Only PROTOCOL_3 uses indirizzoStazioneLv2 and indirizzoSlave; their -1 defaults reach the
     * frame unchanged if a caller omits them for that protocol.
     */
    fun getRichiestaDownload(protocollo: Protocol,
                             indirizzoStazioneLv1 : Int,
                             indirizzoStazioneLv2 : Int = -1,
                             indirizzoSlave : Int = -1) : ByteArray {
        return when(protocollo){
            /*Protocollo 1*/Protocol.PROTOCOL_1 -> creaArrayRichiestaV1(LUNGHEZZA_FRASE_REQUEST_DOWNLOAD_DATA_V1,
                INDICATORE_STRINGA_REQUEST, indirizzoStazioneLv1, CODICE_OPERAZIONE_LETTURA_WORD,
                INDIRIZZO_DATO_DOWNLOAD_DATA_V1, NUMERO_WORD_REQUEST_DOWNLOAD_DATA_V1)
            /*Protocollo 2*/Protocol.PROTOCOL_2 -> creaArrayRichiestaV2(LUNGHEZZA_FRASE_REQUEST_DOWNLOAD_DATA_V2,
                INDICATORE_STRINGA_REQUEST, indirizzoStazioneLv1, CODICE_OPERAZIONE_LETTURA_WORD,
                INDIRIZZO_DATO_DOWNLOAD_DATA_V2, NUMERO_WORD_REQUEST_DOWNLOAD_DATA_V2)
            /*Protocollo 3*/Protocol.PROTOCOL_3 -> creaArrayRichiestaV3(LUNGHEZZA_FRASE_REQUEST_DOWNLOAD_DATA_V3,
                INDICATORE_STRINGA_REQUEST, indirizzoStazioneLv1, indirizzoStazioneLv2,
                indirizzoSlave, CODICE_OPERAZIONE_LETTURA_WORD, INDIRIZZO_DATO_DOWNLOAD_DATA_V3,
                NUMERO_WORD_REQUEST_DOWNLOAD_DATA_V3)
        }
    }

    /**
     * Builds a read request for a single word at the transport-flag address, with no payload.
     */
    fun getRichiestaCheckTransportFlag(protocollo: Protocol,
                                       indirizzoStazioneLv1 : Int,
                                       indirizzoStazioneLv2 : Int = -1,
                                       indirizzoSlave : Int = -1) : ByteArray {
        return when(protocollo){
            /*Protocollo 1*/Protocol.PROTOCOL_1 -> creaArrayRichiestaV1(LUNGHEZZA_FRASE_REQUEST_CHECK_TRANSPORT_FLAG_V1,
                INDICATORE_STRINGA_REQUEST, indirizzoStazioneLv1, CODICE_OPERAZIONE_LETTURA_WORD,
                INDIRIZZO_DATO_TRANSPORT_FLAG_V1, NUMERO_WORD_REQUEST_CHECK_TRANSPORT_FLAG)
            /*Protocollo 2*/Protocol.PROTOCOL_2 -> creaArrayRichiestaV2(LUNGHEZZA_FRASE_REQUEST_CHECK_TRANSPORT_FLAG_V2,
                INDICATORE_STRINGA_REQUEST, indirizzoStazioneLv1, CODICE_OPERAZIONE_LETTURA_WORD,
                INDIRIZZO_DATO_TRANSPORT_FLAG_V2, NUMERO_WORD_REQUEST_CHECK_TRANSPORT_FLAG)
            /*Protocollo 3*/Protocol.PROTOCOL_3 -> creaArrayRichiestaV3(LUNGHEZZA_FRASE_REQUEST_CHECK_TRANSPORT_FLAG_V3,
                INDICATORE_STRINGA_REQUEST, indirizzoStazioneLv1, indirizzoStazioneLv2,
                indirizzoSlave, CODICE_OPERAZIONE_LETTURA_WORD, INDIRIZZO_DATO_TRANSPORT_FLAG_V2,
                NUMERO_WORD_REQUEST_CHECK_TRANSPORT_FLAG)
        }
    }

    /**
     * valoriChangeTransportFlag becomes the payload and must hold exactly 2 bytes to match the
     * fixed frame lengths, for example 6 + 2 + 1 = 9 for V1.
     */
    fun getRichiestaChangeTransportFlag(protocollo: Protocol,
                                        indirizzoStazioneLv1 : Int,
                                        valoriChangeTransportFlag : ByteArray,
                                        indirizzoStazioneLv2 : Int = -1,
                                        indirizzoSlave : Int = -1) : ByteArray{
        return when(protocollo){
            /*Protocollo 1*/Protocol.PROTOCOL_1 -> creaArrayRichiestaV1(LUNGHEZZA_FRASE_REQUEST_CHANGE_TRANSPORT_FLAG_V1,
                INDICATORE_STRINGA_REQUEST, indirizzoStazioneLv1, CODICE_OPERAZIONE_SCRITTURA_WORD,
                INDIRIZZO_DATO_TRANSPORT_FLAG_V1, NUMERO_WORD_REQUEST_CHANGE_TRANSPORT_FLAG, valoriChangeTransportFlag)
            /*Protocollo 2*/Protocol.PROTOCOL_2 -> creaArrayRichiestaV2(LUNGHEZZA_FRASE_REQUEST_CHANGE_TRANSPORT_FLAG_V2,
                INDICATORE_STRINGA_REQUEST, indirizzoStazioneLv1, CODICE_OPERAZIONE_SCRITTURA_WORD,
                INDIRIZZO_DATO_TRANSPORT_FLAG_V2, NUMERO_WORD_REQUEST_CHANGE_TRANSPORT_FLAG, valoriChangeTransportFlag)
            /*Protocollo 3*/Protocol.PROTOCOL_3 -> creaArrayRichiestaV3(LUNGHEZZA_FRASE_REQUEST_CHANGE_TRANSPORT_FLAG_V3,
                INDICATORE_STRINGA_REQUEST, indirizzoStazioneLv1, indirizzoStazioneLv2, indirizzoSlave,
                CODICE_OPERAZIONE_SCRITTURA_WORD, INDIRIZZO_DATO_TRANSPORT_FLAG_V2,
                NUMERO_WORD_REQUEST_CHANGE_TRANSPORT_FLAG, valoriChangeTransportFlag)
        }
    }

    /**
     * Treats the last byte as the CRC of all bytes before it, the way the builders above append
     * it; an empty array makes the copy size -1 and throws.
     */
    fun isCrcValid(bytes: ByteArray) : Boolean{
        val crcArray = ByteArray(bytes.size - 1){ bytes[it] }
        val crcEstratto = bytes[bytes.size - 1]
        val crcCalcolato = BytesUtils.calculateCRC(crcArray)
        return crcCalcolato == crcEstratto.toInt()
    }

    /**
     * Keeps only the bytes between the layout's header and the final byte; for a V1 download of
     * 105 bytes, 105 - 7 = 98 bytes starting at index 6, which is 49 two-byte words.
     */
    fun estraiDatiRisposta(protocol: Protocol, request: Request, bytesRisposta: ByteArray) : ByteArray{
        return when(request){
            Request.DOWNLOAD -> when(protocol){
                Protocol.PROTOCOL_1 -> ByteArray(bytesRisposta.size - 7){
                    bytesRisposta[it + 6]
                }
                // V2 skips 8 header bytes and drops the last one: 139 - 9 = 130 bytes for a
                // download.
                Protocol.PROTOCOL_2 -> ByteArray(bytesRisposta.size - 9){
                    bytesRisposta[it + 8]
                }
                // V3 skips 11 header bytes: 142 - 12 = 130 bytes for a download.
                Protocol.PROTOCOL_3 ->  ByteArray(bytesRisposta.size - 12){
                    bytesRisposta[it + 11]
                }
            }
            // A 9-, 11- or 14-byte check response leaves 2 data bytes in every layout.
            Request.CHECK_TRANSPORT -> when(protocol){
                Protocol.PROTOCOL_1 -> ByteArray(bytesRisposta.size - 7){
                    bytesRisposta[it + 6]
                }
                Protocol.PROTOCOL_2 -> ByteArray(bytesRisposta.size - 9){
                    bytesRisposta[it + 8]
                }
                Protocol.PROTOCOL_3 ->  ByteArray(bytesRisposta.size - 12){
                    bytesRisposta[it + 11]
                }
            }
            // Returns only the byte at index 1, the same position where request frames carry their
            // indicator byte, regardless of layout.
            Request.CHANGE_TRANSPORT -> when(protocol){
                Protocol.PROTOCOL_1 -> byteArrayOf(bytesRisposta[1])
                Protocol.PROTOCOL_2 -> byteArrayOf(bytesRisposta[1])
                Protocol.PROTOCOL_3 -> byteArrayOf(bytesRisposta[1])
            }
        }
    }

}
